package com.jalvevik.confluence.csum.ldap;

/**
 * Prepares a user's free-text search term for {@link LDAPLookupUtil#searchWildcarded(String)}.
 * <p>
 * It does <strong>not</strong> escape LDAP filter characters (<code>* ( ) \</code> and NUL):
 * <code>searchWildcarded</code> escapes the value itself (<code>escapeFilterValue</code>), so
 * escaping here as well would escape them twice and the search would look for the escape
 * sequences literally. It only normalises the term: a null term becomes the empty string,
 * control characters (CR, LF, tab, ...) are removed and surrounding white space is trimmed.
 */
public final class LDAPQueryEncoder {

    private LDAPQueryEncoder() {
    }

    /**
     * @param query raw search term from the request, may be null
     * @return the trimmed term without control characters, never null
     */
    public static String encode(String query) {
        if (query == null) {
            return "";
        }
        return query.replaceAll("\\p{Cntrl}", "").trim();
    }
}
