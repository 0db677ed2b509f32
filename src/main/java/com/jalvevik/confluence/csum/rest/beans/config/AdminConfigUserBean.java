/*
 * Carries the user-related admin settings as eleven properties, six strings and five booleans,
 * read and written by binding through the public getter/setter pairs. It is filled either through
 * the setters after the empty constructor or all at once through the full constructor, whose
 * parameter order follows the field order.
 */
package com.jalvevik.confluence.csum.rest.beans.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "adminConfigGroupBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AdminConfigUserBean {

    /**
     * Booleans start false and strings null until set, which is also what an input without that
     * element leaves.
     */
    private boolean allowRemoveCurrentUserFromGlobalPermissionGroup;
    private String disabledUserVisibility;
    private String userGroupFilter;
    /**
     * A boolean paired with the userGroupFilter string; the bean stores them separately and never
     * checks one against the other.
     */
    private boolean userGroupFilterBehaviour;
    private String autoJoinGroups;
    private boolean userSearchEnabled;
    /**
     * Held as one string, unlike the List of names in UserDirectorySearchResult.
     */
    private String userDirectories;
    private boolean createUsersEnabled;
    /**
     * Held as one string; its contents are not parsed here.
     */
    private String activeLDAPConfigurations;
    private String userLastnameExtractionStrategy;
    private boolean serverSideUserTablePagination;
    
    /**
     * Lets binding build an empty bean and fill it through the setters.
     */
    public AdminConfigUserBean() { }

    /**
     * Eleven positional parameters with repeated types; swapping two strings or two booleans
     * compiles and silently misassigns, so keep calls in field order.
     */
    public AdminConfigUserBean(boolean allowRemoveCurrentUserFromGlobalPermissionGroup, 
            String disabledUserVisibility, String userGroupFilter, boolean userGroupFilterBehaviour, 
            String autoJoinGroups, boolean userSearchEnabled, String userDirectories,
            boolean createUsersEnabled, String activeLDAPConfigurations,
            String userLastnameExtractionStrategy, boolean serverSideUserTablePagination) {
        
        // Arguments are stored as given, nulls included, with no checks.
        this.allowRemoveCurrentUserFromGlobalPermissionGroup = allowRemoveCurrentUserFromGlobalPermissionGroup;
        this.disabledUserVisibility = disabledUserVisibility;
        this.userGroupFilter = userGroupFilter;
        this.userGroupFilterBehaviour = userGroupFilterBehaviour;
        this.autoJoinGroups = autoJoinGroups;
        this.userSearchEnabled = userSearchEnabled;
        this.userDirectories = userDirectories;
        this.createUsersEnabled = createUsersEnabled;
        this.activeLDAPConfigurations = activeLDAPConfigurations;
        this.userLastnameExtractionStrategy = userLastnameExtractionStrategy;
        this.serverSideUserTablePagination = serverSideUserTablePagination;
    }
 
    /**
     * Uses the get prefix for a boolean, which JavaBeans allows, so the property is named
     * allowRemoveCurrentUserFromGlobalPermissionGroup.
     */
    public boolean getAllowRemoveCurrentUserFromGlobalPermissionGroup() { return allowRemoveCurrentUserFromGlobalPermissionGroup; }
    public void setAllowRemoveCurrentUserFromGlobalPermissionGroup(boolean allowRemoveCurrentUserFromGlobalPermissionGroup) {
        this.allowRemoveCurrentUserFromGlobalPermissionGroup = allowRemoveCurrentUserFromGlobalPermissionGroup;
    }

    public String getDisabledUserVisibility() { return disabledUserVisibility; }
    public void setDisabledUserVisibility(String disabledUserVisibility) {
        this.disabledUserVisibility = disabledUserVisibility;
    }

    public String getUserGroupFilter() { return userGroupFilter; }
    public void setUserGroupFilter(String userGroupFilter) {
        this.userGroupFilter = userGroupFilter;
    }

    public boolean getUserGroupFilterBehaviour() { return userGroupFilterBehaviour; }
    public void setUserGroupFilterBehaviour(boolean userGroupFilterBehaviour) {
        this.userGroupFilterBehaviour = userGroupFilterBehaviour;
    }

    public String getAutoJoinGroups() { return autoJoinGroups; }
    public void setAutoJoinGroups(String autoJoinGroups) {
        this.autoJoinGroups = autoJoinGroups;
    }

    public boolean getUserSearchEnabled() { return userSearchEnabled; }
    public void setUserSearchEnabled(boolean userSearchEnabled) {
        this.userSearchEnabled = userSearchEnabled;
    }

    public String getUserDirectories() { return userDirectories; }
    public void setUserDirectories(String userDirectories) {
        this.userDirectories = userDirectories;
    }

    public boolean getCreateUsersEnabled() { return createUsersEnabled; }
    public void setCreateUsersEnabled(boolean createUsersEnabled) {
        this.createUsersEnabled = createUsersEnabled;
    }

    /**
     * The setter's parameter name differs, but the bound property name comes from the accessor
     * names, not from the parameter.
     */
    public String getActiveLDAPConfigurations() { return activeLDAPConfigurations; }
    public void setActiveLDAPConfigurations(String activeLdapCsv) { this.activeLDAPConfigurations = activeLdapCsv; }      
    
    /**
     * Returned as stored; nothing here limits it to a fixed set of values.
     */
    public String getUserLastnameExtractionStrategy() { return userLastnameExtractionStrategy; }
    public void setUserLastnameExtractionStrategy(String userLastnameExtractionStrategy) {
        this.userLastnameExtractionStrategy = userLastnameExtractionStrategy;
    }    
    
    public boolean getServerSideUserTablePagination() { return serverSideUserTablePagination; }
    public void setServerSideUserTablePagination(boolean serverSideUserTablePagination) {
        this.serverSideUserTablePagination = serverSideUserTablePagination;
    }    
}
