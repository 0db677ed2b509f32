/*
 * Carries the group-related admin settings as one flat bean of twenty-one properties: thirteen
 * booleans that switch group features on or off, two int limits and six strings. Binding goes
 * through the public getter/setter pairs, so each property's name comes from its accessors, which
 * here match the field names. Callers either fill it setting by setting after the empty
 * constructor or pass every value at once to the full constructor, whose parameter order mirrors
 * the field order.
 */
package com.jalvevik.confluence.csum.rest.beans.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "adminConfigGroupBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AdminConfigGroupBean {

    /**
     * Each boolean defaults to false when its element is absent from input, since the empty
     * constructor leaves fields at their Java defaults.
     */
    private boolean allowSpaceGroupActions;
    private boolean allowSpaceGroupAddRemoveUsers;
    private boolean allowDelegatedGroupActions;
    private boolean showGroupInformation;
    /**
     * Prefix and suffix are kept as two separate strings; nothing here joins them or checks them
     * against groupNameAllowedCharsRegexp.
     */
    private String spaceGroupPatternPrefix;
    private String spaceGroupPatternSuffix;
    /**
     * Stored as plain text; it is not compiled or validated here, so a malformed pattern passes
     * through unchanged.
     */
    private String groupNameAllowedCharsRegexp;
    private boolean ignoreViewSpacePermissionCheck;
    /**
     * The two limits are plain ints with no range check, so zero or negative values are kept as
     * given.
     */
    private int maximumUsersToProcessAtATime;
    private int maximumGroupsToProcessAtATime;
    private boolean hideOperationsGroupSelect;
    private boolean hideOperationsUserSelect;
    private boolean serverSideGroupTablePagination;
    /**
     * Held as one string, not a list, so its entries are not separated here.
     */
    private String groupBlocklist;
    private boolean allowSpaceAdminsToDeleteAuditData;
    private boolean allowSpaceGroupRename;
    private boolean allowGlobalScopedSpaceGroupRename;
    /**
     * Both cleanup scopes are free strings with no fixed set of allowed values enforced here.
     */
    private String maximumCleanupSpacePermissionsScope;
    private String maximumCleanupPagePermissionsScope;
    private boolean disableFileImport;
    private boolean disableFileExport;

    /**
     * Needed for binding, which creates the bean empty and then fills it through the setters.
     */
    public AdminConfigGroupBean() { }

    /**
     * Twenty-one positional parameters, many sharing a type, so two swapped booleans or strings
     * still compile and silently land in the wrong property; keep call sites in the same order as
     * the fields.
     */
    public AdminConfigGroupBean(boolean allowSpaceGroupActions, boolean allowSpaceGroupAddRemoveUsers,
            boolean allowDelegatedGroupActions, boolean showGroupInformation, String spaceGroupPatternPrefix,
            String spaceGroupPatternSuffix, String groupNameAllowedCharsRegexp,
            boolean ignoreViewSpacePermissionCheck, int maximumUsersToProcessAtATime,
            int maximumGroupsToProcessAtATime, boolean hideOperationsGroupSelect,
            boolean hideOperationsUserSelect, boolean serverSideGroupTablePagination,
            String groupBlocklist, boolean allowSpaceAdminsToDeleteAuditData,
            boolean allowSpaceGroupRename, boolean allowGlobalScopedSpaceGroupRename,
            String maximumCleanupSpacePermissionsScope, String maximumCleanupPagePermissionsScope,
            boolean disableFileImport, boolean disableFileExport) {
        // Every argument is copied into the matching field with no checks, so nulls and
        // out-of-range numbers are stored as given.
        this.allowSpaceGroupActions = allowSpaceGroupActions;
        this.allowSpaceGroupAddRemoveUsers = allowSpaceGroupAddRemoveUsers;
        this.allowDelegatedGroupActions = allowDelegatedGroupActions;
        this.showGroupInformation = showGroupInformation;
        this.spaceGroupPatternPrefix = spaceGroupPatternPrefix;
        this.spaceGroupPatternSuffix = spaceGroupPatternSuffix;
        this.groupNameAllowedCharsRegexp = groupNameAllowedCharsRegexp;
        this.ignoreViewSpacePermissionCheck = ignoreViewSpacePermissionCheck;
        this.maximumUsersToProcessAtATime = maximumUsersToProcessAtATime;
        this.maximumGroupsToProcessAtATime = maximumGroupsToProcessAtATime;
        this.hideOperationsGroupSelect = hideOperationsGroupSelect;
        this.hideOperationsUserSelect = hideOperationsUserSelect;
        this.serverSideGroupTablePagination = serverSideGroupTablePagination;
        this.groupBlocklist = groupBlocklist;
        this.allowSpaceAdminsToDeleteAuditData = allowSpaceAdminsToDeleteAuditData;
        this.allowSpaceGroupRename = allowSpaceGroupRename;
        this.allowGlobalScopedSpaceGroupRename = allowGlobalScopedSpaceGroupRename;
        this.maximumCleanupSpacePermissionsScope = maximumCleanupSpacePermissionsScope;
        this.maximumCleanupPagePermissionsScope = maximumCleanupPagePermissionsScope;
        this.disableFileImport = disableFileImport;
        this.disableFileExport = disableFileExport;
    }

    /**
     * Boolean accessors use the get prefix, which JavaBeans accepts, so allowSpaceGroupActions is
     * the bound property name.
     */
    public boolean getAllowSpaceGroupActions() { return allowSpaceGroupActions; }
    /**
     * Setters replace the value with no validation or side effects, so calling them in any order
     * gives the same bean.
     */
    public void setAllowSpaceGroupActions(boolean allowSpaceGroupActions) {
        this.allowSpaceGroupActions = allowSpaceGroupActions;
    }

    public boolean getAllowSpaceGroupAddRemoveUsers() { return allowSpaceGroupAddRemoveUsers; }
    public void setAllowSpaceGroupAddRemoveUsers(boolean allowSpaceGroupAddRemoveUsers) {
        this.allowSpaceGroupAddRemoveUsers = allowSpaceGroupAddRemoveUsers;
    }
    
    public boolean getAllowDelegatedGroupActions() { return allowDelegatedGroupActions; }
    public void setAllowDelegatedGroupActions(boolean allowDelegatedGroupActions) {
        this.allowDelegatedGroupActions = allowDelegatedGroupActions;
    }
    
    public boolean getShowGroupInformation() { return showGroupInformation; }
    public void setShowGroupInformation(boolean showGroupInformation) {
        this.showGroupInformation = showGroupInformation;
    }
    
    /**
     * Returns null if never set, both after the empty constructor and when input omits it.
     */
    public String getSpaceGroupPatternPrefix() { return spaceGroupPatternPrefix; }
    public void setSpaceGroupPatternPrefix(String spaceGroupPatternPrefix) {
        this.spaceGroupPatternPrefix = spaceGroupPatternPrefix;
    }

    public String getSpaceGroupPatternSuffix() { return spaceGroupPatternSuffix; }
    public void setSpaceGroupPatternSuffix(String spaceGroupPatternSuffix) {
        this.spaceGroupPatternSuffix = spaceGroupPatternSuffix;
    }

    /**
     * Returned exactly as stored; no Pattern is built from it here.
     */
    public String getGroupNameAllowedCharsRegexp() { return groupNameAllowedCharsRegexp; }
    public void setGroupNameAllowedCharsRegexp(String groupNameAllowedCharsRegexp) {
        this.groupNameAllowedCharsRegexp = groupNameAllowedCharsRegexp;
    }
    
    public boolean getIgnoreViewSpacePermissionCheck() { return ignoreViewSpacePermissionCheck; }
    public void setIgnoreViewSpacePermissionCheck(boolean ignoreViewSpacePermissionCheck) {
        this.ignoreViewSpacePermissionCheck = ignoreViewSpacePermissionCheck;
    }
    
    /**
     * Returns 0 when never set after the empty constructor.
     */
    public int getMaximumUsersToProcessAtATime() { return maximumUsersToProcessAtATime; }
    public void setMaximumUsersToProcessAtATime(int maximumUsersToProcessAtATime) {
        this.maximumUsersToProcessAtATime = maximumUsersToProcessAtATime;
    }
    
    /**
     * Groups have their own limit, separate from the user limit above.
     */
    public int getMaximumGroupsToProcessAtATime() { return maximumGroupsToProcessAtATime; }
    public void setMaximumGroupsToProcessAtATime(int maximumGroupsToProcessAtATime) {
        this.maximumGroupsToProcessAtATime = maximumGroupsToProcessAtATime;
    }
    
    /**
     * The group and user select flags are separate properties and can differ.
     */
    public boolean getHideOperationsGroupSelect() { return hideOperationsGroupSelect; }
    public void setHideOperationsGroupSelect(boolean hideOperationsGroupSelect) {
        this.hideOperationsGroupSelect = hideOperationsGroupSelect;
    }
    
    public boolean getHideOperationsUserSelect() { return hideOperationsUserSelect; }
    public void setHideOperationsUserSelect(boolean hideOperationsUserSelect) {
        this.hideOperationsUserSelect = hideOperationsUserSelect;
    }
    
    public boolean getServerSideGroupTablePagination() { return serverSideGroupTablePagination; }
    public void setServerSideGroupTablePagination(boolean serverSideGroupTablePagination) {
        this.serverSideGroupTablePagination = serverSideGroupTablePagination;
    }

    /**
     * Returns the whole string as stored, or null if unset.
     */
    public String getGroupBlocklist() { return groupBlocklist; }
    public void setGroupBlocklist(String groupBlocklist) {
        this.groupBlocklist = groupBlocklist;
    }
    
    /**
     * Carries the flag only; the bean itself performs no deletion.
     */
    public boolean getAllowSpaceAdminsToDeleteAuditData() { return allowSpaceAdminsToDeleteAuditData; }
    public void setAllowSpaceAdminsToDeleteAuditData(boolean allowSpaceAdminsToDeleteAuditData) {
        this.allowSpaceAdminsToDeleteAuditData = allowSpaceAdminsToDeleteAuditData;
    }
    
    public boolean getAllowSpaceGroupRename() { return allowSpaceGroupRename; }
    public void setAllowSpaceGroupRename(boolean allowSpaceGroupRename) {
        this.allowSpaceGroupRename = allowSpaceGroupRename;
    }
    
    /**
     * Kept independent of allowSpaceGroupRename; nothing here forces one to follow the other.
     */
    public boolean getAllowGlobalScopedSpaceGroupRename() { return allowGlobalScopedSpaceGroupRename; }
    public void setAllowGlobalScopedSpaceGroupRename(boolean allowGlobalScopedSpaceGroupRename) {
        this.allowGlobalScopedSpaceGroupRename = allowGlobalScopedSpaceGroupRename;
    }

    /**
     * Space and page scopes are separate properties with separate accessors, so setting one leaves
     * the other unchanged.
     */
    public String getMaximumCleanupSpacePermissionsScope() { return maximumCleanupSpacePermissionsScope; }
    public void setMaximumCleanupSpacePermissionsScope(String maximumCleanupSpacePermissionsScope) {
        this.maximumCleanupSpacePermissionsScope = maximumCleanupSpacePermissionsScope;
    }
    
    public String getMaximumCleanupPagePermissionsScope() { return maximumCleanupPagePermissionsScope; }
    public void setMaximumCleanupPagePermissionsScope(String maximumCleanupPagePermissionsScope) {
        this.maximumCleanupPagePermissionsScope = maximumCleanupPagePermissionsScope;
    }
    
    /**
     * Import and export switches are independent; both may be true at once.
     */
    public boolean getDisableFileImport() { return disableFileImport; }
    public void setDisableFileImport(boolean disableFileImport) {
        this.disableFileImport = disableFileImport;
    }
    
    public boolean getDisableFileExport() { return disableFileExport; }
    public void setDisableFileExport(boolean disableFileExport) {
        this.disableFileExport = disableFileExport;
    }
}
