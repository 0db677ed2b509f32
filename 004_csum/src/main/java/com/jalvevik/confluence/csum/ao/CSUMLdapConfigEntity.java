/*
 * Active Objects entity mapped to the "ldapconf" table, with one row per named LDAP connection
 * setup: host, port, SSL flag, bind credentials, base and extra user/group DNs, object class and
 * filter, the attribute names read for each user field, paging, timeouts and extra parameters.
 * Active Objects builds the concrete class from this interface, and each getter/setter pair
 * becomes one column. ICSUMActiveObjectService creates, copies, updates, looks up by id and
 * deletes these rows, and turns one into an LdapDetailsDTO.
 */
package com.jalvevik.confluence.csum.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("ldapconf")
public interface CSUMLdapConfigEntity extends Entity {

    int getSortOrder();
    void setSortOrder(int o);

    String getLdapConfigName();
    void setLdapConfigName(String s);

    String getHostname();
    void setHostname(String s);

    int getPort();
    void setPort(int p);

    boolean isUseSSL();
    void setUseSSL(boolean s);

    String getUsername();
    void setUsername(String s);

    String getPassword();
    void setPassword(String s);

    String getTestLookupUsername();
    void setTestLookupUsername(String s);

    String getBaseDN();
    void setBaseDN(String s);

    String getAdditionalUserDN();
    void setAdditionalUserDN(String s);

    String getAdditionalGroupDN();
    void setAdditionalGroupDN(String s);

    String getObjectClass();
    void setObjectClass(String s);

    String getObjectFilter();
    /**
     * UNLIMITED lifts the default string column length, so long LDAP filter expressions are not
     * cut off.
     */
    @StringLength(StringLength.UNLIMITED)
    void setObjectFilter(String s);

    String getUsernameAttr();
    void setUsernameAttr(String s);

    String getUserRDNAttr();
    void setUserRDNAttr(String s);

    String getUserFirstNameAttr();
    void setUserFirstNameAttr(String s);

    String getUserLastNameAttr();
    void setUserLastNameAttr(String s);

    String getUserDisplayNameAttr();
    void setUserDisplayNameAttr(String s);

    String getUserEmailAttr();
    void setUserEmailAttr(String s);

    String getUserPasswordAttr();
    void setUserPasswordAttr(String s);

    /**
     * This column holds at most 16 characters, so longer values will not fit.
     */
    @StringLength(16)
    String getPreferredUserDir();
    void setPreferredUserDir(String s);

    boolean getUsePagedResults();
    void setUsePagedResults(boolean b);

    int getResultsPerPage();
    void setResultsPerPage(int i);

    int getSearchTimeout();
    void setSearchTimeout(int i);

    int getConnectionTimeout();
    void setConnectionTimeout(int i);

    /**
     * UNLIMITED lets the free-form extra parameters exceed the default column length.
     */
    String getAdditionalParams();
    @StringLength(StringLength.UNLIMITED)
    void setAdditionalParams(String s);

    String getGroupMembershipAttr();
    void setGroupMembershipAttr(String s);

    boolean getValidateOnSave();
    void setValidateOnSave(boolean b);
}
