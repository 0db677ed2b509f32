package com.jalvevik.confluence.csum.ldap;

public final class LDAPQueryEncoder {

    private LDAPQueryEncoder() {
    }

    /** Normalises a search term for {@link LDAPLookupUtil#searchWildcarded(String)}, which escapes it itself. */
    public static String encode(String query) {
        if (query == null) {
            return "";
        }
        // Removes control characters anywhere in the term, then trims; null gives "".
        return query.replaceAll("\\p{Cntrl}", "").trim();
    }
}
