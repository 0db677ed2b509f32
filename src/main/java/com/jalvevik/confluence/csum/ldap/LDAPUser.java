/*
 * Carries one directory user's identity, names, mail addresses, enabled state and object classes
 * as a mutable value object implementing ICSUMUser. An instance is built empty, from a Confluence
 * User, or from an id, full name, email and optional alias list, and is then filled in through
 * setters. getFullName is the only derived value. It composes a name from the first and last names
 * according to the chosen format, falling back to the stored full name or the login id.
 */
package com.jalvevik.confluence.csum.ldap;

import com.atlassian.user.User;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple data object representing a user that we're curious about in LDAP.
 *
 * NOTE: the 'userId' should be the login name, not the displayed user name.
 */
public class LDAPUser implements ICSUMUser {
    private static final Log LOG = LogFactory.getLog(LDAPUser.class);
    /** The name that confluence refers to the user as...  this should be the login name/no spaces */
    private String fUserId;
    /** portion of the users name that's all together, independent of what they put in the other fields */
    private String fFullName;
    private String fEmail;
    private String fFirstName;
    private String fLastName;
    private String[] fProxyAddresses;
    /**
     * Defaults to last-name-comma-first-name, so getFullName gives "Last, First" unless another
     * format is set.
     */
    private JemhUserNameFormat fFullNameFormat = JemhUserNameFormat.LAST_NAME_COMMA_FIRST_NAME;
    private String fDisplayName;
    private User fUser;
    /**
     * Reads false until setUserEnabled is called.
     */
    private boolean fIsEnabled;
    // raw object classes stored as attribute of user record
    private String[] fObjectClasses;

    public LDAPUser() {
    }

    /**
     * Creates from existing user
     */
    public LDAPUser(User u) {
        fUser = u;
        setEmail(u.getEmail());
        setDisplayName(u.getFullName());
        setUserId(u.getName());
    }

    public LDAPUser(String userid, String fullName, String email) {
        fUserId = userid;
        fFullName = fullName;
        fEmail = email;
    }

    public LDAPUser(String userid, String fullName, String email, String[] mailAliases) {
        fUserId = userid;
        fFullName = fullName;
        fEmail = email;
        // The alias array is kept as given, so later changes to the caller's array show through
        // getProxyAddresses.
        fProxyAddresses = mailAliases;
    }

    public String getUserId() {
        return fUserId;
    }

    public void setUserId(String userId) {
        fUserId = userId;
    }

    private boolean isEmpty(String s) {
        // Treats null and whitespace-only strings alike, so a name made only of spaces counts as
        // missing.
        return (s==null || s.trim().length()==0);
    }

    public String getFullName() {
        String name=fFullName;
        // With first "Ada" and last "Lovelace", the default format gives "Lovelace, Ada" and the
        // other listed format gives "Ada Lovelace". If only one part is non-blank, that part is
        // returned untrimmed. If both are blank, the stored fFullName is kept, which may be null.
        // A null format throws here, because equals is called on it.
        if ((fFullNameFormat.equals(JemhUserNameFormat.LAST_NAME_COMMA_FIRST_NAME)) || (fFullNameFormat.equals(JemhUserNameFormat.FIRST_NAME_SPACE_LAST_NAME))) {
            if (!isEmpty(fFirstName) && !isEmpty(fLastName))
                if (fFullNameFormat.equals(JemhUserNameFormat.LAST_NAME_COMMA_FIRST_NAME))
                    name = fLastName + ", " + fFirstName;
                else
                    name = fFirstName + " " + fLastName;
            else if (!isEmpty(fFirstName) && isEmpty(fLastName))
                name = fFirstName;
            else if (isEmpty(fFirstName) && !isEmpty(fLastName))
                name = fLastName;
        } else {
            // Any format other than the two checked above ignores every name field and returns the
            // login id.
            name = fUserId;
        }
        return name;
    }

    public String getEmail() {
        return fEmail;
    }

    public void setEmail(String email) {
        fEmail = email;
    }

    public String getFirstName() {
        return fFirstName;
    }

    public void setFirstName(String firstName) {
        fFirstName = firstName;
    }

    public String getLastName() {
        return fLastName;
    }

    public void setLastName(String lastName) {
        fLastName = lastName;
    }

    public JemhUserNameFormat getFullNameFormat() {
        return fFullNameFormat;
    }

    public void setFullNameFormat(JemhUserNameFormat fullNameFormat) {
        fFullNameFormat = fullNameFormat;
    }

    public String[] getProxyAddresses() {
        return fProxyAddresses;
    }

    public void setProxyAddresses(String[] proxyAliases) {
        fProxyAddresses = proxyAliases;
    }

    public String getDisplayName() {
        return fDisplayName;
    }

    @Override
    public void setDisplayName(String value) {
        fDisplayName = value;
    }

    public boolean isUserEnabled() { return fIsEnabled; }
    @Override
    public void setUserEnabled(boolean isEnabled) { this.fIsEnabled = isEnabled; }

    public User getUser() {
        return fUser;
    }

    @Override
    public String[] getObjectClasses() {
        return fObjectClasses;
    }

    @Override
    public void setObjectClasses(String[] split) {
        fObjectClasses = split;
    }
}
