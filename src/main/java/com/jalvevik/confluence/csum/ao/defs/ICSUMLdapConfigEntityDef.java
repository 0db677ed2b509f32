package com.jalvevik.confluence.csum.ao.defs;

/**
 * Property contract that the ldapconf entity implements. It has no schema annotations, so column
 * sizes are set on the entity interface. Active Objects derives each column name from the accessor
 * names, so renaming a getter and setter pair renames the stored column rather than moving
 * existing data.
 */
public interface ICSUMLdapConfigEntityDef {

    public abstract int getSortOrder();

    /**
     * A plain int with no uniqueness rule here, so two configurations may share the same sort
     * position.
     */
    public abstract void setSortOrder(int newOrder);

    public abstract String getLdapConfigName();

    public abstract void setLdapConfigName(String newNm);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The hostname or IP address of the LDAP server
     */
    public abstract String getHostname();

    public abstract void setHostname(String hostname);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The port number for the LDAP server
     */
    public abstract int getPort();

    /**
     * Port, sort order, page size and both timeouts are primitives, so they can never be null. An
     * unset value reads as 0, or false for the booleans, and callers cannot tell it apart from a
     * value that was saved that way.
     */
    public abstract void setPort(int port);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return If true, connect to LDAP using SSL
     */
    public abstract boolean isUseSSL();

    public abstract void setUseSSL(boolean useSSL);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The username to connect to the LDAP server with
     */
    public abstract String getUsername();

    public abstract void setUsername(String username);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The password to connect to the LDAP server with
     */
    public abstract String getPassword();

    public abstract void setPassword(String password);

    /**
     *
     * @return The test lookup username is for finding a user to test lookup successful
     */
    public abstract String getTestLookupUsername();

    public abstract void setTestLookupUsername(String testLookupUsername);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The base DN for your search
     */
    public abstract String getBaseDN();

    public abstract void setBaseDN(String baseDN);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The DN for your user search
     */
    public abstract String getAdditionalUserDN();

    public abstract void setAdditionalUserDN(String additionalUserDN);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The DN for your group search
     */
    public abstract String getAdditionalGroupDN();

    public abstract void setAdditionalGroupDN(String additionalGroupDN);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The LDAP Object Class.
     */
    public abstract String getObjectClass();

    public abstract void setObjectClass(String objectClass);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The object filter as read (and interpreted) for inclusion in the ldap profile
     */
    public abstract String getObjectFilter();

    public abstract void setObjectFilter(String objectFilter);

    /**
     *
     * @return The LDAP attribute corresponding to the user's login name
     */
    public abstract String getUsernameAttr();

    public abstract void setUsernameAttr(String usernameAttr);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The configured user RDN attribute
     */
    public abstract String getUserRDNAttr();

    public abstract void setUserRDNAttr(String userRDNAttr);

    /**
     *
     * @return The LDAP attribute corresponding to the user's first name
     */
    public abstract String getUserFirstNameAttr();

    public abstract void setUserFirstNameAttr(String userFirstNameAttr);

    /**
     *
     * @return The LDAP attribute corresponding to the user's last name
     */
    public abstract String getUserLastNameAttr();

    public abstract void setUserLastNameAttr(String userLastNameAttr);

    /**
     *
     * @return The LDAP attribute corresponding to the user's display name
     */
    public abstract String getUserDisplayNameAttr();

    public abstract void setUserDisplayNameAttr(String userDisplayNameAttr);

    /**
     *
     * @return The LDAP attribute corresponding to the user's email
     */
    public abstract String getUserEmailAttr();

    public abstract void setUserEmailAttr(String userEmailAttr);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The configured user password attribute
     */
    public abstract String getUserPasswordAttr();

    public abstract void setUserPasswordAttr(String userPasswordAttr);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The user directory id CSUM selected
     */
    public abstract String getPreferredUserDir();

    /**
     * Only the method names define the property, so the differing parameter name has no effect on
     * the column.
     */
    public abstract void setPreferredUserDir(String dirId);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return If true, use paged LDAP results
     */
    public abstract boolean getUsePagedResults();

    /**
     * This boolean uses a get prefix, while SSL uses is. Either form works for Active Objects as
     * long as the getter and setter name the same property.
     */
    public abstract void setUsePagedResults(boolean usePagedResults);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The number of results per page
     */
    public abstract int getResultsPerPage();

    public abstract void setResultsPerPage(int resultsPerPage);

    /**
     *
     * @return The LDAP search timeout
     */
    public abstract int getSearchTimeout();

    public abstract void setSearchTimeout(int searchTimeout);

    /**
     *
     * @return The LDAP connection timeout
     */
    public abstract int getConnectionTimeout();

    public abstract void setConnectionTimeout(int connectionTimeout);

    /**
     *
     * @return Any additional LDAP parameters not supported through csum
     */
    public abstract String getAdditionalParams();

    public abstract void setAdditionalParams(String additionalParams);

    /**
     * Primary, for ILdapProfileService.
     *
     * @return The LDAP attribute used to read group membership info
     */
    public abstract String getGroupMembershipAttr();

    public abstract void setGroupMembershipAttr(String groupMembershipAttr);

    /**
     * Before creating ldap profiles test the configuration works. If false then just save ldapConfig to the DB
     *
     * @return
     */
    public abstract boolean getValidateOnSave();

    /**
     * When false the configuration is saved without the connection test, so a broken setup can
     * still be stored.
     */
    public abstract void setValidateOnSave(boolean validateOnSave);

}
