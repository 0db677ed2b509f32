/*
 * Looks up users and groups in an LDAP directory through JNDI, with every setting taken from an
 * LdapDetailsDTO. init builds the environment, which also fixes the attributes to fetch, along
 * with the shared search controls and a fresh InitialDirContext. getUserDetails and
 * getUserDetailsByEmailAddress call init before every search, while resetConnection reopens the
 * context from the cached environment. searchFor(String) turns hits into LDAPUser objects using
 * the shared controls, and searchWithAdditionalDN builds its own controls and returns a sorted map
 * of attribute values per entry. The group-expansion and unique-user methods turn that map into
 * LDAPQueryResult trees, follow member attributes down to MAX_DEPTH levels, and log or flatten the
 * trees.
 */
package com.jalvevik.confluence.csum.ldap;

import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.LDAPQueryResult;
import com.jalvevik.confluence.csum.api.beans.LDAPQueryResultList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.mail.internet.InternetAddress;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPLookupUtil {

    /**
     * Depth given to root results; expandResults gives each level of sub results one more, so the
     * direct members of a root group get depth 1.
     */
    public static final int INITIAL_DEPTH = 0;
    /**
     * Bound on expandResults recursion: a call at depth 49 still adds children at depth 50, while
     * a call at depth 50 adds nothing, so no sub result is deeper than 50.
     */
    public static final int MAX_DEPTH = 50;
    public static final String
            ATLASSIAN_REFERRAL_KEY="atlassian.java.naming.referral";
    private static final Log LOG = LogFactory.getLog(LDAPLookupUtil.class);
    /**
     * Count limit that init puts on the shared controls and that searchWildcarded restores; it is
     * also the default limit of the two-argument searchFor, so by default a search yields at most
     * one entry.
     */
    private static final int MAX_RESULTS = 1;
    /**
     * Attribute names read back from results by the logging and expansion code; ROOT prefixes the
     * top line of each logged result tree.
     */
    public static final String
            DISTINGUISHED_NAME = "distinguishedName",
            ROOT = "[root] ",
            OBJECT_CLASS = "objectClass";
    /**
     * Frame each logged result tree so it stands apart from surrounding log lines.
     */
    private static final String
            LDAP_RESULT = "\n-------------------------------\nLDAP result:\n-------------------------------\n",
            DIVIDER = "\n-------------------------------\n";

    /**
     * Open directory connection shared by all searches; init and resetConnection close it and
     * replace it with a new one.
     */
    private InitialDirContext fContext;

    /**
     * Controls used only by searchFor(String): subtree scope, the required attributes plus
     * objectClass, and a count limit of MAX_RESULTS unless searchWildcarded has lifted it.
     */
    private SearchControls fControl;

    /**
     * Filled as a side effect of getEnvironmentForDto, so it stays null until init has run;
     * searchWildcarded tests that null to decide whether it must call init.
     */
    private String[] fRequiredAttributes;

    /**
     * Configure the search - a search for the entire search depth.
     */
    private static final int F_SEARCH_SCOPE = SearchControls.SUBTREE_SCOPE;

    /**
     * Source of every connection, filter and attribute setting; it is read again each time an
     * environment or a filter is built.
     */
    private final LdapDetailsDTO fLdapDto;

    /**
     * Environment from the last init, kept so resetConnection can reopen the context without
     * reading the DTO again; null until init first runs.
     */
    private Hashtable<String, String> fCurrentEnv;

    /**
     * Only stores the settings; no connection is opened until init runs through one of the lookup
     * or reset methods.
     */
    public LDAPLookupUtil(LdapDetailsDTO aDTO) {
        fLdapDto = aDTO;
    }

    /**
     * Rebuilds the environment, the shared controls and the connection. getEnvironmentForDto must
     * run first because it fills fRequiredAttributes, which the copy below reads.
     */
    private void init() throws LDAPException {
        fCurrentEnv = (Hashtable) getEnvironmentForDto(fLdapDto);

        fControl = new SearchControls();
        // The array gets one extra slot for objectClass, e.g. required [uid, mail] gives [uid,
        // mail, objectClass], so createLDAPUser can always read the object classes.
        String[] returningAttributes = Arrays.copyOf(fRequiredAttributes, fRequiredAttributes.length + 1);
        returningAttributes[fRequiredAttributes.length] = OBJECT_CLASS;
        fControl.setReturningAttributes(returningAttributes);
        fControl.setSearchScope(F_SEARCH_SCOPE);
        fControl.setCountLimit(MAX_RESULTS);
        // The old context is closed before being replaced; a failure to close is only logged, so
        // the reconnect still goes ahead.
        if (fContext != null) {
            try {
                fContext.close();
            } catch (NamingException e) {
                LOG.error("NamingException closing previous context: " + e.getLocalizedMessage(), e);
            }
        }
        fContext = createInitialContext(fCurrentEnv);
    }

    /**
     * Merges the DTO's free-text extra settings into the environment, then collects the attribute
     * names that searches must return.
     */
    private void setupAttributesForEnv(Hashtable<String, String> anEnv)
            throws LDAPException {
        if (fLdapDto.getLdapAdditionalParams() != null) {
            try {
                Properties p = new Properties();
                // The text is parsed in Properties format, one key=value per line; because this
                // runs after getEnvironmentForDto has put its own entries, a key given here
                // replaces that default.
                p.load(IOUtils.toInputStream((CharSequence) fLdapDto.getLdapAdditionalParams(), StandardCharsets.UTF_8));
                if (! p.isEmpty()) {
                    Set<Object> keys = p.keySet();
                    for (Object key : keys) {
                        String aKey = (String) key;
                        String aValue = (String) p.get(aKey);
                        anEnv.put(aKey, aValue);
                    }
                }
            } catch (IOException e) {
                throw new LDAPException("LDAP problem loading additional properties.", e);
            }
        }
        // A set, so two settings that name the same attribute after trimming give one entry, e.g.
        // " mail" for both email and display name gives just "mail"; the set's order, and so the
        // array order, is unspecified.
        Set<String> requiredAttributes = new HashSet<String>();
        // Settings left null add nothing, so the array can be empty when no attribute names are
        // configured.
        if (fLdapDto.getLdapUserAttr() != null) {
            requiredAttributes.add(fLdapDto.getLdapUserAttr().trim());
        }
        if (fLdapDto.getLdapUserFirstNameAttr() != null) {
            requiredAttributes.add(fLdapDto.getLdapUserFirstNameAttr().trim());
        }
        if (fLdapDto.getLdapUserLastNameAttr() != null) {
            requiredAttributes.add(fLdapDto.getLdapUserLastNameAttr().trim());
        }
        if (fLdapDto.getLdapUserEmailAttr() != null) {
            requiredAttributes.add(fLdapDto.getLdapUserEmailAttr().trim());
        }
        if (fLdapDto.getLdapUserDisplayNameAttr() != null) {
            requiredAttributes.add(fLdapDto.getLdapUserDisplayNameAttr().trim());
        }
        fRequiredAttributes = new String[requiredAttributes.size()];
        requiredAttributes.toArray(fRequiredAttributes);
    }

    /**
     * Opens a context from the environment and turns each kind of failure into an LDAPException
     * with its own message and log text.
     */
    private InitialDirContext createInitialContext(Hashtable env)  throws LDAPException {
        LDAPException ex = null;
        InitialDirContext context = null;
        try {
            LOG.debug("Creating InitialDirContext for LDAP server: " + env.get(Context.PROVIDER_URL) + "/" + fLdapDto.getLdapBaseDN());
            context = new InitialDirContext(env);
        } catch (NotContextException nce) {
            LOG.error("InitialDirContext could not be created: "
                            + nce.getLocalizedMessage()
            );

            // Writes every environment entry to the error log so the whole connection setup can be
            // inspected when the context cannot be created.
            for (Iterator iterator = env.keySet().iterator(); iterator.hasNext(); ) {
                String aKey = (String) iterator.next();
                // the bind password is never written to the log
                String aValue = Context.SECURITY_CREDENTIALS.equals(aKey) ? "********" : (String) env.get(aKey);
                LOG.error("[ldap env] " + aKey + " = " + aValue);
            }
            ex = new LDAPException("Unable to connect", nce);
        } catch (ServiceUnavailableException sue) {
            LOG.error("Service Unavailable.  Unable to configure initial context, connection failed ["
                    + env.get(Context.PROVIDER_URL) + "]");
            ex = new LDAPException("Service unavailable", sue);
        } catch (CommunicationException ce) {
            LOG.error("Service Unavailable, communication problem: connection failed ["
                    + env.get(Context.PROVIDER_URL) + "]");
            // The cause can be null; its class name and text are added to the message only when
            // present, e.g. ", cause: java.net.ConnectException:" followed by the cause's text.
            String additional = null;
            if (ce.getCause() != null) {
                additional = ce.getCause().getLocalizedMessage();
            }
            ex = new LDAPException("Comuniation Error, service unavailable:" 
                    + ce.getLocalizedMessage() 
                    + (additional != null ? 
                        ", cause: " + ce.getCause().getClass().getName() + ":" + additional :"" ), ce);
        } catch (NamingException ne) {
            LOG.error("Naming Problem.  Unable to configure initial context: " + ne.getLocalizedMessage());
            // The full stack trace goes to the debug log only when the message does not contain
            // "AcceptSecurityContext"; otherwise just the error line above is written.
            if (!ne.getLocalizedMessage().contains("AcceptSecurityContext")) {
                LOG.debug("LDAP directory [" + env.get(Context.PROVIDER_URL)
                        + "] connection (authentication) failed : " + ne.getLocalizedMessage(),
                        ne);
            }
            ex = new LDAPException("Naming problem", ne);
        } catch (Exception ce) {
            // Catches anything else, including NullPointerException, whose message is logged as
            // "NPE..."; the exception's class name goes into the thrown message.
            String msg = (ce.getClass() != NullPointerException.class)? ce.getLocalizedMessage() : "NPE...";
            LOG.debug("Unknown Exception : " + msg);
            ex = new LDAPException("Unhandled exception of type " + ce.getClass().getName(), ce);
        }
        // Each handler only records its exception, so every failure path leaves through this
        // single throw.
        if (ex != null) {
            throw ex;
        }
        return context;
    }

    /**
     * Reopens the connection for a new round of searches, used before each group query and each
     * expansion step.
     */
    public void resetConnection() throws LDAPException {
        // With a cached environment the DTO is not read again, so changed settings take effect
        // only after init runs.
        if (fCurrentEnv != null) {
            if (fContext != null) {
                try {
                    fContext.close();
                } catch (NamingException e) {
                    LOG.error("NamingException during resetConnection: " + e.getLocalizedMessage(), e);
                }
            }
            fContext = createInitialContext(fCurrentEnv);
        } else {
            // Without a cached environment init runs in full; a failure there is logged and
            // swallowed, so callers carry on and may later meet a null or unchanged context.
            try {
                init();
            } catch(LDAPException e) {
                LOG.error("LDAPException during resetConnection: " + e.getLocalizedMessage(), e);
            }
        }
    }
    
    /**
     * Delegates with no equivalent domains.
     */
    public LDAPUser getUserDetailsByEmailAddress(String emailAddress) 
            throws LDAPException {
        return getUserDetailsByEmailAddress(emailAddress, null );
    }

    public LDAPUser getUserDetailsByEmailAddress(String emailAddress, String[] equivalentDomains)
            throws LDAPException {
        LDAPUser theLdapUser = null;
        emailAddress = emailAddress.trim();
        init();

        if (fContext != null) {
            String searchFilter = "";
            String ldapAttribute = fLdapDto.getLdapUserEmailAttr();
            searchFilter = "(" + ldapAttribute + "=" + escapeFilterValue(emailAddress.trim()) + ")";
            if (fLdapDto.getLdapObjectFilter() != null) {
                searchFilter = "(&" + fLdapDto.getLdapObjectFilter() + searchFilter + ")";
            }
            // searchFor(String) searches with the shared controls, whose count limit is
            // MAX_RESULTS.
            List<LDAPUser> userList = searchFor(searchFilter);
            if (userList != null && (!userList.isEmpty())) {
                for (Iterator iterator = userList.iterator(); iterator.hasNext(); ) {
                    LDAPUser ldapUser = (LDAPUser) iterator.next();
                    if (ldapUser.getEmail().equalsIgnoreCase(emailAddress)) {
                        theLdapUser = ldapUser;
                        LOG.debug("Returning direct match for user: "
                                + theLdapUser.getUserId() + " / "
                                + theLdapUser.getEmail());
                        break;
                    } else {
                        if (ldapUser.getProxyAddresses() != null) {
                            String[] proxyAddresses = ldapUser.getProxyAddresses();
                            int len = ldapUser.getProxyAddresses().length;
                            for (int i = 0; i < len; i++) {
                                if (proxyAddresses[i].equalsIgnoreCase(emailAddress)) {
                                    theLdapUser = ldapUser;
                                    LOG.debug("Returning proxyAddress match ["
                                            + proxyAddresses[i]
                                            + "] for user: "
                                            + theLdapUser.getUserId()
                                            + " / "
                                            + theLdapUser.getEmail()
                                    );
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // A null return means no user matched, not an error; only a missing context throws.
            if (theLdapUser == null) {
                LOG.info("No user with either mailAttr[" + getVal(fLdapDto.getLdapUserEmailAttr()) + "] value: " + emailAddress);
            }
            return theLdapUser;
        } else {
            throw new LDAPException("No context.");
        }
    }

    /**
     * Null-safe text for log messages: gives the string "null" for a null value.
     */
    private String getVal(String val) {
        if (val != null) {
            return val;
        } else {
            return "null";
        }
    }

    /**
     * Looks up one user by the configured user attribute; a null or empty id is rejected before
     * any connection is made.
     */
    public LDAPUser getUserDetails(String userId) throws LDAPException {
        LOG.info("getUserDetails('" + userId + "')");
        if (userId != null && userId.length() != 0) {
            init();
            LDAPUser anLdapUser = null;
            if (fContext != null) {
                String searchFilter = createLdapFilter(userId);
                LOG.debug("Searching for user [" + userId + "] based on filter: " + searchFilter);
                List<LDAPUser> userList = searchFor(searchFilter);
                if (userList != null && (!userList.isEmpty())) {
                    // When several entries match, the first in the directory's order is returned
                    // and the rest are only noted in the debug log.
                    anLdapUser = userList.get(0);
                    if (userList.size() > 1) {
                        LOG.debug("userList contains multiple users, returning " + anLdapUser.getUserId());
                    }
                }
                return anLdapUser;
            } else {
                throw new LDAPException("No context.");
            }
        } else {
            throw new LDAPException("Empty name provided.");
        }
    }

    /**
     * Builds an AND filter; object class "person", no object filter, user attribute "uid" and id "
     * user1 " give "(&(objectClass=person)(uid=user1))". The object filter is inserted as given,
     * so it must already be a parenthesized filter.
     */
    private String createLdapFilter(String userId) {
        StringBuilder filterBuffer = new StringBuilder();
        filterBuffer.append("(&");
        if (fLdapDto.getLdapObjectClass() != null) {
            filterBuffer.append("(objectClass=").append(fLdapDto.getLdapObjectClass()).append(")");
        }
        if (fLdapDto.getLdapObjectFilter() != null) {
            filterBuffer.append(fLdapDto.getLdapObjectFilter());
        }
        filterBuffer.append("(" + fLdapDto.getLdapUserAttr() + "=" + escapeFilterValue(userId.trim()) + ")");
        filterBuffer.append(")");
        return filterBuffer.toString();
    }

    /**
     * Escapes the characters that have a special meaning inside an LDAP search filter value.
     */
    private static String escapeFilterValue(String value) {
        // Null passes through unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // Each character is handled once, so a backslash is never escaped twice: "a*(b)\" becomes
        // "a\2a\28b\29\5c"; every other character, including non-ASCII, is copied as is.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Primary search interface
     *
     * @param searchFilter
     * @param requiredReturnAtts
     * @return result tree
     * @throws LDAPException
     */
    public Map<String, Map<String, List<Object>>> searchFor(String searchFilter,
                                                            String[] requiredReturnAtts)
            throws LDAPException {
        // Uses MAX_RESULTS as the count limit, so this overload returns at most one entry.
        return searchFor(searchFilter, requiredReturnAtts, MAX_RESULTS);
    }

    /**
     * Primary search interface
     *
     * @param searchFilter
     * @param requiredReturnAtts is an optional list of the keys required in the result
     * @param maxResults is the maximum number of results to return
     * @return result tree
     * @throws LDAPException
     */
    public Map<String, Map<String, List<Object>>> searchFor(String searchFilter,
                                                            String[] requiredReturnAtts, 
                                                            long maxResults)
            throws LDAPException {
        // Searches under the additional user DN when one is configured, otherwise under the base
        // DN alone.
        return searchWithAdditionalDN(fLdapDto.getLdapAdditionalUserDN(), searchFilter, requiredReturnAtts, maxResults);
    }

    /**
     * Search below an optional relative DN; NamingExceptions are logged and the search is retried.
     *
     * @param additionalDN (nullable) is the relative DN used for the search of DN + "," + base
     * @param searchFilter
     * @param requiredReturnAtts is an optional list of the keys required in the result
     * @param maxResults
     * @return result tree
     * @throws LDAPException
     */
    private Map<String, Map<String, List<Object>>> searchWithAdditionalDN(
            String additionalDN,
            String searchFilter, String[] requiredReturnAtts, long maxResults)
            throws LDAPException {

        // Fresh controls on each call leave fControl untouched; the time limit comes from the
        // DTO's search timeout in milliseconds, and a count limit of 0 means no limit, as
        // expandResults passes.
        SearchControls newControl = new SearchControls();
        newControl.setReturningAttributes(requiredReturnAtts);
        newControl.setSearchScope(F_SEARCH_SCOPE);
        newControl.setCountLimit(maxResults);
        newControl.setTimeLimit(fLdapDto.getLdapSearchTimeout());

        // A relative DN is put in front of the base, e.g. "ou=Groups" and "dc=example,dc=org" give
        // "ou=Groups,dc=example,dc=org".
        String searchBase = (additionalDN == null  ? fLdapDto.getLdapBaseDN() : additionalDN + "," + fLdapDto.getLdapBaseDN());

        LOG.debug("Search Base will be: " + searchBase);

        NamingEnumeration matchingEnum = null;
        // TreeMap, so callers iterate the entries sorted by key.
        TreeMap<String, Map<String, List<Object>>> results = new TreeMap<String, Map<String, List<Object>>>();
        int count=0;
        NamingException lastError = null;
        do {
            try {
                // Cleared at the start of each attempt so that only a failure of the last attempt
                // is thrown.
                lastError = null;
                matchingEnum = fContext.search(searchBase, searchFilter,
                        null, newControl);
                // retaining only the results
                if (matchingEnum != null && matchingEnum.hasMore()) {
                    do {
                        SearchResult sr = (SearchResult) matchingEnum.nextElement();
                        Attributes searchResultAttributes = sr.getAttributes();
                        if (searchResultAttributes != null) {
                            // The map is stored in results before it is filled; values added below
                            // still appear because the result holds the same map.
                            Map<String, List<Object>> attributeEntries = new HashMap<String, List<Object>>();
                            // The entry's key is the first value of the first requested attribute,
                            // e.g. uid [user1] gives "user1"; an entry lacking that attribute is
                            // not added to results. With no requested list, the text of its cn
                            // attribute is used instead.
                            if (requiredReturnAtts != null && requiredReturnAtts.length > 0) {
                                Attribute attIfExists = searchResultAttributes.get(requiredReturnAtts[0]);
                                if (attIfExists != null) {
                                    String expectedSingleValue = (String) attIfExists.get(0);
                                    results.put(expectedSingleValue, attributeEntries);
                                }
                            } else {
                                Attribute cn = searchResultAttributes.get("cn");
                                if (cn != null) {
                                    results.put(cn.toString(), attributeEntries);
                                } else {
                                    results.put(attributeEntries.toString(), attributeEntries);
                                }
                            }
                            // Values are copied in the requested order or, when nothing was
                            // requested, for every returned attribute ID sorted by name.
                            String[] iterAttributes = null;
                            if (requiredReturnAtts != null) {
                                iterAttributes = requiredReturnAtts;
                            } else {
                                List<String> namesToAdd = new ArrayList<String>();
                                NamingEnumeration all = searchResultAttributes.getIDs();
                                while (all.hasMore()) {
                                    Object o = all.next();
                                    namesToAdd.add(o.toString());
                                }
                                Collections.sort(namesToAdd);
                                iterAttributes = namesToAdd.toArray(new String[namesToAdd.size()]);
                            }
                            for (int i = 0; i < iterAttributes.length; i++) {
                                String attrib = iterAttributes[i];
                                Attribute anAtt = null;
                                if (attrib != null) {
                                    anAtt = searchResultAttributes.get(attrib);
                                }
                                if (anAtt != null) {
                                    List<Object> attributeValues = new ArrayList<Object>();
                                    // Keyed by the attribute's own ID as returned, and each value
                                    // is stored as its toString text.
                                    attributeEntries.put(anAtt.getID(), attributeValues);
                                    NamingEnumeration ne = anAtt.getAll();
                                    if (ne != null) {
                                        while (ne.hasMore()) {
                                            Object o = ne.nextElement();
                                            attributeValues.add(o.toString());
                                        }
                                    }
                                } else {
                                    LOG.debug("wanted attribute ["
                                            + attrib
                                            + "] but it wasn't found in the returned set");
                                }
                            }
                        }
                    } while (matchingEnum.hasMoreElements());
                } else {
                    LOG.debug("User not found with filter: " + searchFilter);
                }
            } catch (NamingException ne) {
                LOG.info("failed lookup, possibly ldap connection needs renewing, retrying once more: \nException: "
                        + ne.getLocalizedMessage() 
                        + "\nExplanation: " 
                        + ne.getExplanation() 
                        + "\n");
                // A retry happens only when the search call itself failed and matchingEnum is
                // still null; an error while reading entries after a successful search ends the
                // loop with lastError null, and the entries read so far are returned.
                if (matchingEnum == null) {
                    lastError = ne;
                    // resetConnection can throw an LDAPException, which leaves this method at once
                    // without further attempts.
                    resetConnection();
                }
            }
        } while (matchingEnum == null && (count++ <= 1));
        // Thrown only when the last attempt failed; earlier failures that a later attempt
        // recovered from are only logged.
        if (lastError != null) {
            throw new LDAPException("Unable to execute search: " + lastError.getLocalizedMessage(), lastError);
        }
        return results;
    }

    /**
     * Wildcard search on partial value, in all the fields we return, matching implicitly on email fields and then "whatever" other fields we include.
     * <p>It's probably horribly inefficient...</p>
     *
     * @param partialValue
     * @return a list of LDAPUsers with any matches, or null when nothing was found
     * @throws LDAPException if {@link #init()} or the search throws it
     */
    public List<LDAPUser> searchWildcarded(String partialValue)
            throws LDAPException {
        String matchOnEmail = null;
        // init runs only on the first call; later calls reuse the existing connection and
        // attribute list.
        if (fRequiredAttributes == null) {
            init();
        }
        StringBuilder buff = new StringBuilder();
        if (fLdapDto.getLdapUserEmailAttr() != null) {
            matchOnEmail = fLdapDto.getLdapUserEmailAttr();
        }
        // ORs a substring match over every required attribute, e.g. [mail, cn] and "an" give
        // "(|(mail=*an*)(cn=*an*))"; the value is escaped, so a "*" typed by the caller matches
        // literally.
        buff.append("(|");
        for (int i = 0; i < fRequiredAttributes.length; i++) {
            String requiredAttribute = fRequiredAttributes[i];
            buff.append("(").append(requiredAttribute).append("=*")
                .append(escapeFilterValue(partialValue)).append("*)");
        }
        buff.append(")");
        List<LDAPUser> ret;
        // Count limit 0 lifts the one-result limit for this search; it is set back to MAX_RESULTS
        // afterwards for the single-user lookups that share fControl.
        fControl.setCountLimit(0);
        // With email attribute "mail" the filter becomes "(&(mail=*)(|...))", so only entries that
        // have an email value are returned.
        if (matchOnEmail != null) {
            ret = searchFor("(&("+matchOnEmail+"=*)" + buff.toString() + ")");
        } else {
            ret = searchFor(buff.toString());
        }
        fControl.setCountLimit(MAX_RESULTS);
        return ret;
    }

    /**
     * Convenience filter search returning the matching users.
     *
     * @param searchFilter (String)
     * @return list of LDAPUsers that match the provided filter, or null when nothing was found
     * @throws LDAPException wraps all NamingExceptions
     */
    public List<LDAPUser> searchFor(String searchFilter)
            throws LDAPException {
        LOG.debug("searchFor: " + searchFilter);
        List<LDAPUser> ldapUsers = null;
        // Connects on first use.
        if (fContext == null) {
            init();
        }
        NamingEnumeration matchingEnum = null;
        String searchBase = fLdapDto.getLdapBaseDN();
        // Same base rule as searchWithAdditionalDN: the additional user DN, when set, is put in
        // front of the base DN.
        if (fLdapDto.getLdapAdditionalUserDN() != null) {
            searchBase = fLdapDto.getLdapAdditionalUserDN() + "," + searchBase;
        }
        try {
            LOG.info("Search base: "+searchBase);
            matchingEnum = fContext.search(searchBase,
                    searchFilter, null, fControl);
            LOG.debug("matchingEnum!=null: " + (matchingEnum != null));
            // No hits leaves ldapUsers null, which is why callers test for both null and empty.
            if (matchingEnum != null && matchingEnum.hasMore()) {
                ldapUsers = processEnum(matchingEnum);
            } else {
                LOG.debug("User not found with filter: " + searchFilter);
            }
        } catch (CommunicationException ce) {

            // CommunicationException is caught before its superclass NamingException. init
            // rebuilds the environment from the DTO and reconnects, then the search is retried
            // once.
            LOG.debug("LDAP Session appears to have been timed out, trying to revalidate");

            init();
            LOG.info("reinit: after ldap time-out complete.");
            try {
                LOG.info("reinit: looking up search filter: "+searchFilter);
                matchingEnum = fContext.search(searchBase,
                        searchFilter, null, fControl);
                LOG.info("reinit: processing enum");
                // On the retry processEnum runs even when there are no hits, so this path returns
                // an empty list where the first attempt would return null.
                ldapUsers = processEnum(matchingEnum);
                LOG.info("reinit: founder users? "+(! (ldapUsers == null || ldapUsers.isEmpty()) ));

            } catch (NamingException ne) {

                String msg = "NamingException during resetConnection; Unable to execute search after attempted session timeout revalidation: "
                            + ne.getLocalizedMessage();
                LOG.error(msg, ne);
                throw new LDAPException(msg, ne);
            }
        } catch (NamingException ne) {

            // Any other NamingException fails at once with no retry.
            String msg = "NamingException during resetConnection; Unable to execute search, "
                    + ne.getLocalizedMessage();
            LOG.error(msg, ne);
            throw new LDAPException(msg, ne);
        }  

        // Count used only for the debug message below.
        int createdUsers = 0;
        if (ldapUsers != null) {
            createdUsers += ldapUsers.size();
        }
        LOG.debug("searchFor '" + searchFilter + "', returning matches: "
                + (createdUsers > 0 ? "" + createdUsers : 0 ));
        return ldapUsers;
    }

    /**
     * Converts every entry to an LDAPUser; returns an empty list, never null, when there are none
     * or en is null.
     */
    private List<LDAPUser> processEnum(NamingEnumeration en)
            throws LDAPException {
        LOG.debug("processEnum");
        List<LDAPUser> userList = new ArrayList<LDAPUser>();
        if (en != null) {
            while (en.hasMoreElements()) {
                SearchResult sr = (SearchResult) en.nextElement();
                LDAPUser user = createLDAPUser(sr);
                if (user != null) {
                    LOG.debug("adding user to matching user list: " + user.getFullName());
                    userList.add(user);
                }
            }
        }
        return userList;
    }

    /**
     * First value of the attribute cast to String, or null when the entry lacks the attribute; the
     * value must be a String.
     */
    private String getFirst(Attribute att)
            throws NamingException {
        String ret = null;
        if (att != null) {
            ret = (String) att.get(0);
        }
        return ret;
    }


    /**
     * All values as Strings; an absent attribute gives null, not an empty array.
     */
    @SuppressWarnings("unchecked")
    private String[] getAll(Attribute att)
            throws NamingException {
        String[] ret = null;
        if (att != null) {
            List<String> values = new ArrayList<String>();
            Enumeration<?> e = att.getAll();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                values.add((String) o);
            }
            ret = new String[values.size()];
            ret = values.toArray(ret);
        }
        return ret;
    }

    /**
     * True when any object class equals "group" ignoring case; a user with no object classes gives
     * false.
     */
    public boolean isGroupAddress(LDAPUser ldapUser) {
        String[] classes = ldapUser.getObjectClasses();
        boolean ret = false;
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].equalsIgnoreCase("group")) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    private LDAPUser createLDAPUser(SearchResult sr)
            throws LDAPException {
        LOG.debug("createLDAPUser()");
        LDAPUser user = new LDAPUser();

        Attributes attribs = sr.getAttributes();
        try {
            // Attribute names come from the DTO; any attribute missing from the entry leaves its
            // field null.
            String userid = getFirst(attribs.get(fLdapDto.getLdapUserAttr()));
            if (userid != null) {
                // fullNameFormat 0 lowercases the id ("User1" becomes "user1"), 1 uppercases it,
                // any other value keeps it as returned.
                if (fLdapDto.getFullNameFormat() == 0) {
                    user.setUserId(userid.toLowerCase());
                } else if (fLdapDto.getFullNameFormat() == 1) {
                    user.setUserId(userid.toUpperCase());
                } else {
                    user.setUserId(userid);
                }
            }
            user.setFirstName(getFirst(attribs.get(fLdapDto.getLdapUserFirstNameAttr())));
            user.setLastName(getFirst(attribs.get(fLdapDto.getLdapUserLastNameAttr())));
            user.setEmail(getFirst(attribs.get(fLdapDto.getLdapUserEmailAttr())));
            user.setDisplayName(getFirst(attribs.get(fLdapDto.getLdapUserDisplayNameAttr())));
            // objectClass is present because init always adds it to the returned attributes.
            user.setObjectClasses(getAll(attribs.get(OBJECT_CLASS)));
        } catch (NamingException ne) {

            LOG.error("Unable to retrieve attributes "
                    + ne.getExplanation() + ", "
                    + ne.getLocalizedMessage(), ne);
            throw new LDAPException("Unable to retrieve attributes " + ne.getExplanation(), ne);
        }

        return user;
    }

    /**
     * Builds the JNDI environment from the DTO. Though public, it also sets fRequiredAttributes
     * through setupAttributesForEnv.
     */
    public Map<String, String> getEnvironmentForDto(LdapDetailsDTO dto)throws LDAPException {

        Hashtable<String, String> ldapEnv = new Hashtable<String, String>();

        ldapEnv.put(
                Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory"
        );

        // Both timeouts are passed as strings, which the JDK LDAP provider reads as milliseconds.
        ldapEnv.put(
                "com.sun.jndi.ldap.read.timeout",
                "" + dto.getLdapSearchTimeout()
        );

        ldapEnv.put(
                "com.sun.jndi.ldap.connect.timeout",
                "" + dto.getLdapConnectionTimeout()
        );

        ldapEnv.put(
                Context.PROVIDER_URL,
                getConnectionUrl(dto)
        );

        ldapEnv.put(
                Context.SECURITY_AUTHENTICATION,
                "simple"
        );

        // Principal and credentials are set only when both username and password are present;
        // otherwise neither is set.
        if (dto.getLdapUsername() != null && dto.getLdapPassword() != null) {
            ldapEnv.put(
                    Context.SECURITY_PRINCIPAL,
                    dto.getLdapUsername()
            );

            ldapEnv.put(
                    Context.SECURITY_CREDENTIALS,
                    dto.getLdapPassword()
            );
        }

        // Runs last so that the DTO's extra settings can replace any entry put above.
        setupAttributesForEnv(ldapEnv);

        return ldapEnv;
    }

    public static String getConnectionUrl(LdapItemBean bean) {
        StringBuilder url = new StringBuilder();
        if (bean.isUseSSL()) {
            url.append("ldaps://");
        } else {
            url.append("ldap://");
        }
        url.append(bean.getHostname());
        url.append(":").append(bean.getPort());
        return url.toString();
    }

    /**
     * Same URL rule as the bean variant, read from the DTO's fields.
     */
    public static String getConnectionUrl(LdapDetailsDTO dto) {
        StringBuilder url = new StringBuilder();
        if (dto.isLdapUseSSL()) {
            url.append("ldaps://");
        } else {
            url.append("ldap://");
        }
        url.append(dto.getLdapHostname());
        url.append(":").append(dto.getLdapPort());
        return url.toString();
    }

    /**
     * Search for LDAP users and expand the results down to the groups identified by any keys in expandAttributes that appear in the results.
     * <p>Build an exception aware result tree and log it.
     * @param ldapFilter
     * @param requiredAttributes
     * @param expandAttributes
     * @param maxResults
     * @return the result list, carrying the error text if the query failed
     */
    public LDAPQueryResultList runGroupExpandionQuery(String ldapFilter, String[] requiredAttributes, String[] expandAttributes, long maxResults) {

        // Parameters are logged before searching so each logged result tree can be tied to its
        // query.
        LOG.info("LDAP filter: "+ldapFilter);
        LOG.info("max (root) results: "+maxResults);

        StringBuilder requiredAttsBuff;
        requiredAttsBuff = new StringBuilder("requiredAttributes: ");
        if (requiredAttributes != null) {
            for (int i = 0; i < requiredAttributes.length; i++) {
                requiredAttsBuff.append(requiredAttributes[i]);
                if (i + 1 < requiredAttributes.length) {
                    requiredAttsBuff.append(", ");
                }
            }
            LOG.info(requiredAttsBuff.toString());
        }

        StringBuilder expandAttsBuff;
        if (expandAttributes != null) {
            expandAttsBuff = new StringBuilder("expandAttributes: ");
            for (int i = 0; i < expandAttributes.length; i++) {
                expandAttsBuff.append(expandAttributes[i]);
                if (i + 1 < expandAttributes.length) {
                    expandAttsBuff.append(", ");
                }
            }
            LOG.info(expandAttsBuff.toString());
        }

        LDAPQueryResultList restResult;
        List<LDAPQueryResult> restResultListDto = new ArrayList<LDAPQueryResult>();
        restResult = new LDAPQueryResultList(restResultListDto);
        // Any exception is caught; roots already added stay in the list next to the error text,
        // e.g. "LDAPException: Naming problem".
        try {
            // Starts on a freshly opened context; the root search then runs under the additional
            // user DN with maxResults as its limit.
            resetConnection();
            Map<String, Map<String, List<Object>>> searchResult = searchFor(ldapFilter, requiredAttributes, maxResults);

            // Starts true; once a root lacks distinguishedName, logResultIfMAD returns false and
            // every later root is logged by uid through logResultNotMAD.
            boolean mAD=true;

            for (Iterator<String> iterator = searchResult.keySet().iterator(); iterator.hasNext(); ) {
                LDAPQueryResult aResult;
                String username = iterator.next();
                aResult = sortKeysAndSetAttr(restResultListDto, searchResult, username);
                if (expandAttributes != null) {
                    expandResults(aResult, requiredAttributes, expandAttributes, INITIAL_DEPTH);
                }
                if (mAD) {
                    mAD = logResultIfMAD(aResult);
                } else {
                    logResultNotMAD(aResult);
                }
            }
        } catch (Exception e) {
            restResult.setError(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
        }
        return restResult;
    }

    /**
     * Builds one result from an entry's attribute map, with the attribute names sorted and the
     * values as String arrays, appends it to the list and returns it so the caller can expand it.
     */
    private LDAPQueryResult sortKeysAndSetAttr(List<LDAPQueryResult> restResultListDto, Map<String, Map<String, List<Object>>> searchResult, String username) {
        Map<String, List<Object>> attributeMap;
        LDAPQueryResult aResult;
        attributeMap = searchResult.get(username);
        aResult = new LDAPQueryResult();
        List<String> keysToSort = new ArrayList<String>(attributeMap.keySet());
        Collections.sort(keysToSort);
        aResult.setAttributes(
                (keysToSort.toArray(new String[]{})));
        aResult.setValues(buildAttributeMapArray(attributeMap));
        restResultListDto.add(aResult);
        return aResult;
    }

    /**
     * Logs a result tree labelled by the root's first "mail" value, which must be present.
     */
    public void logDistListAddressResult(com.jalvevik.confluence.csum.ldap.LDAPQueryResult aResult) {
        StringBuilder resultTree;
        resultTree = new StringBuilder();
        resultTree.append(LDAP_RESULT);
        resultTree.append(ROOT).append(aResult.getValues().get("mail")[0]);
        appendChildren(resultTree, aResult.getSubResults());
        resultTree.append(DIVIDER);
        String result = resultTree.toString();
        LOG.info(result);
    }

    /**
     * Labels the root with its distinguishedName; when it has none, indexing the missing array
     * throws NullPointerException, which triggers the fallback to the first "uid" value and a
     * false return. A root without uid as well throws to the caller.
     */
    public boolean logResultIfMAD(LDAPQueryResult aResult) {
        boolean mAD=true;
        StringBuilder resultTree;
        resultTree = new StringBuilder();
        resultTree.append(LDAP_RESULT);
        try {
            resultTree.append(ROOT).append(aResult.getValues().get(DISTINGUISHED_NAME)[0]);
        } catch(NullPointerException e) {
            LOG.error("Cannot find \"" + DISTINGUISHED_NAME + "\": " + e.getClass().getSimpleName()
                    + ", falling back to \"uid\"");
            resultTree.append("[UID]  ").append(aResult.getValues().get("uid")[0]);
            mAD=false;
        }
        appendChildren(resultTree, aResult.getSubResults());
        resultTree.append(DIVIDER);
        String result = resultTree.toString();
        LOG.info(result);
        return mAD;
    }

    /**
     * Labels the root by its first "uid" value and always returns true.
     */
    public boolean logResultNotMAD(LDAPQueryResult aResult) {
        boolean mAD;
        StringBuilder resultTree;
        resultTree = new StringBuilder();
        mAD=true;
        resultTree.append(LDAP_RESULT);
        resultTree.append("[UID]  ").append(aResult.getValues().get("uid")[0]);
        appendChildren(resultTree, aResult.getSubResults());
        resultTree.append(DIVIDER);
        String result = resultTree.toString();
        LOG.info(result);
        return mAD;
    }

    /**
     * Puts each sub result on its own line, indented one tab per depth level and prefixed with the
     * depth, e.g. depth 2 gives two tabs then "[2] group: ..., mail: ...". Groups recurse into
     * their own children; entries that are neither group nor user get only the prefix. Each sub
     * result must carry objectClass.
     */
    private void appendChildren(StringBuilder resultTree, List<LDAPQueryResult> subResults) {
        if (subResults != null) {
            for (LDAPQueryResult ldapQueryResult : subResults) {
                resultTree.append("\n");
                for (int i = 0; i < ldapQueryResult.getDepth(); i++) {
                    resultTree.append("\t");
                }
                resultTree.append("[").append(ldapQueryResult.getDepth()).append("] ");
                String[] objectClasses = ldapQueryResult.getValues().get(OBJECT_CLASS);
                // Mail is read through the configured email attribute and shown as "not defined"
                // when missing.
                String[] mailAttr = ldapQueryResult.getValues().get(fLdapDto.getLdapUserEmailAttr());
                if (isGroup(objectClasses)) {
                    resultTree.append("group: ");
                    resultTree.append(ldapQueryResult.getValues().get(DISTINGUISHED_NAME)[0])
                            .append(", mail: ")
                            .append((mailAttr != null && mailAttr.length != 0) ? mailAttr[0] : "not defined");
                    appendChildren(resultTree, ldapQueryResult.getSubResults());
                } else if (isUser(objectClasses)) {
                    resultTree.append(" user: ");
                    resultTree.append(ldapQueryResult.getValues().get(DISTINGUISHED_NAME)[0])
                            .append(", mail: ")
                            .append((mailAttr != null && mailAttr.length != 0) ? mailAttr[0] : "not defined");
                }
            }
        }
    }

    /**
     * Replaces the parent's sub results with the entries named by its expand attributes and
     * recurses into each sub result that is a group.
     */
    public void expandResults(LDAPQueryResult parentResult, String[] requiredAttributes, String[] expandAttributes, int depth)
            throws LDAPException {
        if (depth < MAX_DEPTH) {
            if (expandAttributes != null) {
                List<LDAPQueryResult> subResultListDto = new ArrayList<LDAPQueryResult>();
                Map<String, String[]> values = parentResult.getValues();
                for (int i = 0; i < expandAttributes.length; i++) {
                    String expandAttribute = expandAttributes[i];
                    String[] dnList = values.get(expandAttribute);
                    // The attribute values are DNs, e.g. member values, and all of one attribute's
                    // DNs are fetched in a single OR search.
                    if (dnList != null && dnList.length > 0) {
                        String dnFilter = buildDnFilter(dnList);
                        // Reopens the context before every expansion search.
                        resetConnection();
                        // Searches under the additional group DN with count limit 0, so every
                        // named entry comes back.
                        Map<String, Map<String, List<Object>>> searchResult = searchWithAdditionalDN(fLdapDto.getLdapAdditionalGroupDN(), dnFilter, requiredAttributes, 0);
                        for (Map<String, List<Object>> attributeMap : searchResult.values()) {
                            LDAPQueryResult subResult = new LDAPQueryResult();
                            subResult.setDepth(depth + 1);
                            List<String> keysToSort = new ArrayList<String>(attributeMap.keySet());
                            Collections.sort(keysToSort);
                            subResult.setAttributes((keysToSort.toArray(new String[]{})));
                            Map<String, String[]> attributes = buildAttributeMapArray(attributeMap);
                            subResult.setValues(attributes);
                            subResultListDto.add(subResult);
                            String[] objectClasses = attributes.get(OBJECT_CLASS);
                            // Only groups are expanded further; a group reachable from itself is
                            // expanded again at each level until MAX_DEPTH stops it.
                            if (objectClasses != null && isGroup(objectClasses)) {
                                expandResults(subResult, requiredAttributes, expandAttributes, depth + 1);
                            }
                        }
                    }
                }
                // Sub results from all expand attributes share one list, which is set even when it
                // is empty.
                parentResult.setSubResults(subResultListDto);
            }
        }
    }

    /**
     * Case-insensitive test for a "user" object class; classes must not be null.
     */
    private boolean isUser(String[] classes) {
        boolean isUser = false;
        for (int i = 0; i < classes.length; i++) {
            String aClass = classes[i];
            if (aClass.equalsIgnoreCase("user")) {
                isUser = true;
                break;
            }
        }
        return isUser;
    }

    /**
     * Case-insensitive test for a "group" object class; classes must not be null.
     */
    private boolean isGroup(String[] classes) {
        boolean isGroup = false;
        for (int i = 0; i < classes.length; i++) {
            String aClass = classes[i];
            if (aClass.equalsIgnoreCase("group")) {
                isGroup = true;
                break;
            }
        }
        return isGroup;
    }

    /**
     * ORs one distinguishedName clause per DN, each passed through escapeDN; two DNs give
     * "(|(distinguishedName=X)(distinguishedName=Y))" with X and Y their escaped forms.
     */
    private String buildDnFilter(String[] dnList) {
        StringBuilder dnListBldr = new StringBuilder();
        dnListBldr.append("(|");
        for (int i = 0; i < dnList.length; i++) {
            String s = dnList[i];
            dnListBldr.append("(distinguishedName=").append(escapeDN(s)).append(")");
        }
        dnListBldr.append(")");
        return dnListBldr.toString();
    }

    /**
     * Turns each value list into a String array by toString; the HashMap keeps no key order, so
     * callers sort the attribute names separately.
     */
    private Map<String, String[]> buildAttributeMapArray(Map<String, List<Object>> attributeMap) {
        Map<String, String[]> attributes = new HashMap<String, String[]>();
        for (Iterator<String> iterator1 = attributeMap.keySet().iterator(); iterator1.hasNext(); ) {
            String anAttKey = iterator1.next();
            List<Object> attValues = attributeMap.get(anAttKey);
            List<String> attValueArr = new ArrayList<String>();
            for (Iterator<Object> iterator = attValues.iterator(); iterator.hasNext(); ) {

                Object object = iterator.next();
                String s = object.toString();
                attValueArr.add(s);
            }
            attributes.put(anAttKey, attValueArr.toArray(new String[]{}));
        }
        return attributes;
    }

    private Set<String> toText(Set<InternetAddress> uniqueAddressees) {
        Set<String> asTextAddresses;
        asTextAddresses = new HashSet<String>(uniqueAddressees.size());
        for (InternetAddress anAddress : uniqueAddressees) {
            asTextAddresses.add(anAddress.getAddress());
        }
        return asTextAddresses;
    }

    /**
     * Finds the entries whose mail matches any of the given addresses, expands their groups and
     * returns one result per member mail address. Errors are only logged, so it never throws and
     * may return a partial or empty map.
     */
    public Map<String, LDAPQueryResult> getUniqueUserList(String[] distListAddresses, String[] requireAttributes, String[] expandAttributes, int maxResults) {
        LOG.debug("getUniqueUserList()");
        long start = System.currentTimeMillis();

        List<LDAPQueryResult> restResultListDto = new ArrayList<LDAPQueryResult>();

        LDAPQueryResultList restResult;
        restResult = new LDAPQueryResultList(restResultListDto);

        String mailAttr = fLdapDto.getLdapUserEmailAttr();
        Map<String, LDAPQueryResult> uniqueUserSearchResults = new HashMap<String, LDAPQueryResult>();

        try {
            resetConnection();

            StringBuilder sb = new StringBuilder();
            sb.append("(&");
            sb.append("(|");
            for (int i = 0; i < distListAddresses.length; i++) {
                String distListAddress = distListAddresses[i];
                sb.append("(").append(mailAttr).append("=").append(escapeFilterValue(distListAddress)).append(")");
            }
            sb.append(")");
            sb.append(")");
            String ldapFilter = sb.toString();
            LOG.debug("LDAP user for users: " + ldapFilter);
            // maxResults limits only the root search; expansion searches have no limit.
            Map<String, Map<String, List<Object>>> searchResult = searchFor(ldapFilter, requireAttributes, maxResults);
            Iterator<String> keyIterator = searchResult.keySet().iterator();
            if (keyIterator.hasNext()) {
                do {
                    String username = keyIterator.next();
                    LDAPQueryResult aResult = sortKeysAndSetAttr(restResultListDto, searchResult, username);
                    if (expandAttributes != null) {
                        // Passing null required attributes makes every expansion search return all
                        // attributes, and those entries are keyed by their cn text.
                        expandResults(aResult, null, expandAttributes, INITIAL_DEPTH);
                    }
                    // The returned flag is not used; every root is logged by distinguishedName or
                    // uid on its own.
                    logResultIfMAD(aResult);
                } while (keyIterator.hasNext());
            } else {
                String msg = "No results found for filter: " + ldapFilter;
                LOG.debug(msg);
            }
            // restResult wraps the same list that sortKeysAndSetAttr filled above.
            List<LDAPQueryResult> results = restResult.getResults();
            for (Iterator<LDAPQueryResult> iterator = results.iterator(); iterator.hasNext(); ) {
                LDAPQueryResult ldapQueryResult = iterator.next();
                addResult(uniqueUserSearchResults, ldapQueryResult);
            }
        } catch (LDAPException e) {
            LOG.error("LDAP exception: " + e.getLocalizedMessage());
        } catch (Exception e) {
            LOG.error("Unhandled exception querying backend LDAP: " + e.getClass().getSimpleName() + " :" + e.getLocalizedMessage());
        }
        String duration = "" + (System.currentTimeMillis() - start) + " mS";
        LOG.debug("Query time: " + duration);
        return uniqueUserSearchResults;
    }

    /**
     * Users go into the map under their first "mail" value, read by that literal name and not the
     * configured attribute; the first result seen for an address is kept, so a member of two
     * groups appears once. Groups recurse into their sub results, and all other entries are
     * ignored.
     */
    private void addResult(Map<String, LDAPQueryResult> uniqueUsers, LDAPQueryResult ldapQueryResult) {
        Map<String, String[]> valueMap = ldapQueryResult.getValues();
        String[] objectClasses = valueMap.get(OBJECT_CLASS);
        if (isUser(objectClasses)) {
            String[] mailPossibilities = valueMap.get("mail");
            if (!uniqueUsers.containsKey(mailPossibilities[0])) {
                uniqueUsers.put(mailPossibilities[0], ldapQueryResult);
            }
        } else if (isGroup(objectClasses)){
            List<LDAPQueryResult> subResults = ldapQueryResult.getSubResults();
            for (Iterator<LDAPQueryResult> iterator1 = subResults.iterator(); iterator1.hasNext(); ) {
                LDAPQueryResult subResult = iterator1.next();
                addResult(uniqueUsers, subResult);
            }
        }
    }

    /**
     * Rdn.escapeValue escapes characters that are special in an RDN value, such as commas, plus
     * signs, quotes and backslashes.
     */
    public String escapeDN(String dnIn) {
        return Rdn.escapeValue(dnIn);
    }

    /**
     * Search for LDAP users and expand the results down to the groups identified by any keys in expandAttributes that appear in the results.
     * <p>Build an exception aware result tree and log it.
     * @param ldapFilter
     * @param requiredAttributes
     * @param expandAttributes
     * @param maxResults
     * @return the result list, carrying the error text if the query failed
     */
    public LDAPQueryResultList runGroupExpansionQuery(String ldapFilter, String[] requiredAttributes, String[] expandAttributes, long maxResults) {

        // Parameters are logged before searching so each logged result tree can be tied to its
        // query.
        LOG.info("LDAP filter: "+ldapFilter);
        LOG.info("max (root) results: "+maxResults);

        StringBuilder requiredAttsBuff;
        requiredAttsBuff = new StringBuilder("requiredAttributes: ");
        if (requiredAttributes != null) {
            for (int i = 0; i < requiredAttributes.length; i++) {
                requiredAttsBuff.append(requiredAttributes[i]);
                if (i + 1 < requiredAttributes.length) {
                    requiredAttsBuff.append(", ");
                }
            }
            LOG.info(requiredAttsBuff.toString());
        }

        StringBuilder expandAttsBuff;
        if (expandAttributes != null) {
            expandAttsBuff = new StringBuilder("expandAttributes: ");
            for (int i = 0; i < expandAttributes.length; i++) {
                expandAttsBuff.append(expandAttributes[i]);
                if (i + 1 < expandAttributes.length) {
                    expandAttsBuff.append(", ");
                }
            }
            LOG.info(expandAttsBuff.toString());
        }

        LDAPQueryResultList restResult;
        List<LDAPQueryResult> restResultListDto = new ArrayList<LDAPQueryResult>();
        restResult = new LDAPQueryResultList(restResultListDto);
        // Any exception is caught, and roots already added stay in the list beside the error text.
        try {
            resetConnection();
            // Root search runs under the additional user DN with maxResults as its limit, on the
            // context just reopened.
            Map<String, Map<String, List<Object>>> searchResult = searchFor(ldapFilter, requiredAttributes, maxResults);

            for (Iterator<String> iterator = searchResult.keySet().iterator(); iterator.hasNext(); ) {
                LDAPQueryResult aResult;
                String username = iterator.next();
                Map<String, List<Object>> attributeMap = searchResult.get(username);
                aResult = new LDAPQueryResult();
                List<String> keysToSort = new ArrayList<String>(attributeMap.keySet());
                Collections.sort(keysToSort);
                aResult.setAttributes(
                        (keysToSort.toArray(new String[]{})));
                aResult.setValues(buildAttributeMapArray(attributeMap));
                restResultListDto.add(aResult);
                if (expandAttributes != null) {
                    expandResults(aResult, requiredAttributes, expandAttributes, INITIAL_DEPTH);
                }

                // logResult needs distinguishedName; a root without one throws
                // NullPointerException, which the catch below turns into the error text, and later
                // roots are not processed.
                logResult(aResult);
            }
        } catch (Exception e) {
            restResult.setError(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
        }

        return restResult;
    }

    /**
     * Logs a result tree whose top line is the root's first distinguishedName value, followed by
     * its indented sub results.
     */
    public void logResult(LDAPQueryResult aResult) {
        StringBuilder resultTree;
        resultTree = new StringBuilder();
        resultTree.append(LDAP_RESULT);
        resultTree.append(ROOT).append(aResult.getValues().get(DISTINGUISHED_NAME)[0]);
        appendChildren(resultTree, aResult.getSubResults());
        resultTree.append(DIVIDER);
        String result = resultTree.toString();
        LOG.info(result);
    }

}
