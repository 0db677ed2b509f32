/*
 * Freezes a configuration entity into a read-only, serializable snapshot. The constructor copies
 * the entity's values into final fields once, each getter returns its copy, and each setter has an
 * empty body, so a changed setting reaches readers only through a new instance built from the
 * updated entity. Building without an entity gives false, null and 0 throughout. All fields are
 * booleans, ints or Strings, so the whole object serializes.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;

import java.io.Serializable;

public class CSUMCachedConfig implements ICSUMCachedConfig, Serializable {
    /**
     * Availability flag and message; false and null when built without an entity.
     */
    private final boolean fPluginDown;
    private final String fPluginDownMsg;
    /**
     * Group permission flags copied from the entity; each is false without one.
     */
    private final boolean fGroupActionsPermitted;
    private final boolean fGroupAddRemovePermitted;
    private final boolean fGroupRenamePermitted;
    private final boolean fRenameGlobalPermitted;
    /**
     * Copied verbatim from the entity's two clean-perms getters, null by default; nothing here
     * parses them.
     */
    private final String fCleanSpacePermsSelected;
    private final String fCleanPagePermsSelected;
    private final boolean fRemoveUserFromPermGrpPerm;
    private final boolean fDlgGrpActPerm;
    private final boolean fShowGroupInformation;
    /**
     * Group name patterns and regular expression kept as raw strings; nothing in this class
     * compiles or validates them.
     */
    private final String fGroupPrefixPattern;
    private final String fGroupSuffixPattern;
    private final String fGroupNameRegexp;
    /**
     * Search and personal-space flags, false unless the entity reports true.
     */
    private final boolean fUserSearchEnabled;
    private final boolean fPersonalSpaceAllowed;
    private final String fProviderType;
    /**
     * Two limits that fall back to 0, the int default, without an entity; no range check is
     * applied when copying.
     */
    private final int fMaxUserIDsLimit;
    private final int fMaxGroupIDsLimit;
    /**
     * Jira REST settings copied as plain strings, null without an entity.
     */
    private final String fJiraRestUrl;
    private final String fJiraRestUsername;
    private final String fJiraRestPassword;
    private final String fUserManagerLocation;
    /**
     * Auto-join group names held as the entity's single string, null by default.
     */
    private final String fAutoJoinGroups;
    private final boolean fIsSelectDirectories;
    /**
     * Filled from and returned through getUserDirectories, the entity and interface name for this
     * CSV.
     */
    private final String fUserDirectoryIdCsv;
    private final String fExtLdapDirectories;
    private final boolean fCreateUsersEnabled;
    /**
     * Disabled-user handling string; null without an entity, otherwise whatever the entity
     * returns.
     */
    private final String fDisabledUserHandling;
    private final String fBlocklistGroups;
    private final String fGroupFilter;
    /**
     * Paired with fGroupFilter; it defaults to false while the filter defaults to null.
     */
    private final boolean fGroupFilterBehavior;
    private final String fFullNameFormat;
    private final boolean fHideUserOperations;
    private final boolean fHideGroupOperations;
    /**
     * Admin audit deletion flag; false without an entity, like every boolean here.
     */
    private final boolean fIsAllowAdminDeleteAudits;
    private final boolean fGroupPageProcessing;
    private final boolean fUserPageProcessing;
    private final boolean fIgnorePermissionCheck;
    private final boolean fDisableFileImport;
    private final boolean fDisableFileExport;

    /**
     * Delegates to the entity constructor with null, so every field gets its default: a new
     * CSUMCachedConfig() returns 0 from getMaxGroupIDsLimit, false from isPluginDown and null from
     * getGroupFilter.
     */
    public CSUMCachedConfig() {
        this(null);
    }

    /**
     * Reads each entity value once and keeps no reference to the entity, so later changes to it
     * never reach this snapshot.
     */
    public CSUMCachedConfig(CSUMConfigEntity configEntity) {
        // A single check chooses the source for every field; only a null entity yields defaults,
        // so a non-null entity's own null strings or zero limits pass through unchanged.
        boolean isUseConfig = configEntity != null;
        
        fPluginDown = isUseConfig ? configEntity.isPluginDown() : false;
        fPluginDownMsg = isUseConfig ? configEntity.getPluginDownMsg() : null;
        fGroupActionsPermitted = isUseConfig ? configEntity.isGroupActionsPermitted() : false;
        fGroupAddRemovePermitted = isUseConfig ? configEntity.isGroupAddRemovePermitted() : false;
        fGroupRenamePermitted = isUseConfig ? configEntity.isGroupRenamePermitted() : false;
        fRenameGlobalPermitted = isUseConfig ? configEntity.isRenameGlobalPermitted() : false;
        fCleanSpacePermsSelected = isUseConfig ? configEntity.getCleanSpacePermsSelected() : null;
        fCleanPagePermsSelected = isUseConfig ? configEntity.getCleanPagePermsSelected() : null;
        fRemoveUserFromPermGrpPerm = isUseConfig ? configEntity.isRemoveUserFromPermGrpPerm() : false;
        fDlgGrpActPerm = isUseConfig ? configEntity.isDlgGrpActPerm() : false;;
        fShowGroupInformation = isUseConfig ? configEntity.getShowGroupInformation() : false;
        fGroupPrefixPattern = isUseConfig ? configEntity.getGroupPrefixPattern() : null;
        fGroupSuffixPattern = isUseConfig ? configEntity.getGroupSuffixPattern() : null;
        fGroupNameRegexp    = isUseConfig ? configEntity.getGroupNameRegexp() : null;
        fUserSearchEnabled  = isUseConfig ? configEntity.isUserSearchEnabled() : false;
        fPersonalSpaceAllowed  = isUseConfig ? configEntity.isPersonalSpaceAllowed() : false;
        fProviderType       = isUseConfig ? configEntity.getProviderType() : null;
        // If the entity returns, say, 500 here, the field holds 500 for this object's whole life;
        // without an entity it is 0.
        fMaxUserIDsLimit     = isUseConfig ? configEntity.getMaxUserIDsLimit() : 0;
        fMaxGroupIDsLimit    = isUseConfig ? configEntity.getMaxGroupIDsLimit() : 0;
        fJiraRestUrl        = isUseConfig ? configEntity.getJiraRestUrl() : null;
        fJiraRestUsername   = isUseConfig ? configEntity.getJiraRestUsername() : null;
        fJiraRestPassword   = isUseConfig ? configEntity.getJiraRestPassword() : null;
        fUserManagerLocation= isUseConfig ? configEntity.getUserManagerLocation() : null;
        fAutoJoinGroups     = isUseConfig ? configEntity.getAutoJoinGroups() : null;
        fIsSelectDirectories = isUseConfig ? configEntity.isSelectDirectories() : false;
        fUserDirectoryIdCsv = isUseConfig ? configEntity.getUserDirectories() : null;
        fExtLdapDirectories = isUseConfig ? configEntity.getExtLdapDirectories() : null;
        fCreateUsersEnabled  = isUseConfig ? configEntity.isCreateUsersEnabled() : false;
        fDisabledUserHandling  = isUseConfig ? configEntity.getDisabledUserHandling() : null;
        fBlocklistGroups = isUseConfig ? configEntity.getBlocklistGroups() : null;
        fGroupFilter = isUseConfig ? configEntity.getGroupFilter() : null;
        // This boolean is read through a get-prefixed accessor, as are the show-group-information
        // flag and the file import and export flags.
        fGroupFilterBehavior = isUseConfig ? configEntity.getGroupFilterBehavior() : false;
        fFullNameFormat = isUseConfig ? configEntity.getFullNameFormat() : null;
        fHideUserOperations  = isUseConfig ? configEntity.isHideUserOperations() : false;
        fHideGroupOperations  = isUseConfig ? configEntity.isHideGroupOperations() : false;
        fIsAllowAdminDeleteAudits = isUseConfig ? configEntity.isAllowAdminDeleteAudits() : false;
        fGroupPageProcessing = isUseConfig ? configEntity.isGroupPageProcessing() : false;
        fUserPageProcessing  = isUseConfig ? configEntity.isUserPageProcessing() : false;
        fIgnorePermissionCheck = isUseConfig ? configEntity.isIgnorePermissionCheck() : false;
        fDisableFileImport   = isUseConfig ? configEntity.getDisableFileImport() : false;
        fDisableFileExport   = isUseConfig ? configEntity.getDisableFileExport() : false;
    }

    /**
     * Returns the flag as frozen at construction, not the entity's current value.
     */
    @Override
    public boolean isPluginDown() {
        return fPluginDown;
    }

    /**
     * Empty body: the final field cannot change after construction, so the call is silently
     * dropped and isPluginDown keeps returning the copied value.
     */
    @Override
    public void setPluginDown(boolean isDown) {
    }

    @Override
    public String getPluginDownMsg() {
        return fPluginDownMsg;
    }

    /**
     * Dropped like every setter here; the message stays as copied, possibly null.
     */
    @Override
    public void setPluginDownMsg(String msg) {
    }


    @Override
    public boolean isGroupActionsPermitted() {
        return fGroupActionsPermitted;
    }

    @Override
    public void setGroupActionsPermitted(boolean isGroupActionsPermitted) {
    }

    @Override
    public boolean isGroupAddRemovePermitted() {
        return fGroupAddRemovePermitted;
    }

    @Override
    public void setGroupAddRemovePermitted(boolean isGroupAddRemovePermitted) {
    }

    @Override
    public boolean isGroupRenamePermitted() {
        return fGroupRenamePermitted;
    }

    @Override
    public void setGroupRenamePermitted(boolean isGroupRenamePermitted) {
    }

    @Override
    public boolean isRenameGlobalPermitted() {
        return fRenameGlobalPermitted;
    }

    @Override
    public void setRenameGlobalPermitted(boolean isRenameGlobalPermitted) {
    }

    @Override
    public String getCleanSpacePermsSelected() {
        return fCleanSpacePermsSelected;
    }

    @Override
    public void setCleanSpacePermsSelected(String cleanSpacePermsSelected) {
    }

    @Override
    public String getCleanPagePermsSelected() {
        return fCleanPagePermsSelected;
    }

    @Override
    public void setCleanPagePermsSelected(String cleanPagePermsSelected) {
    }

    @Override
    public boolean isRemoveUserFromPermGrpPerm() {
        return fRemoveUserFromPermGrpPerm;
    }

    @Override
    public void setRemoveUserFromPermGrpPerm(boolean isRemoveUserFromPermGrpPerm) {
    }

    @Override
    public boolean isDlgGrpActPerm() {
        return fDlgGrpActPerm;
    }

    @Override
    public void setDlgGrpActPerm(boolean isDlgGrpActPerm) {
    }

    /**
     * Boolean getter with a get prefix to fit the interface; the same frozen-value rule applies as
     * for the is-prefixed ones.
     */
    @Override
    public boolean getShowGroupInformation() {
        return fShowGroupInformation;
    }

    @Override
    public void setShowGroupInformation(boolean displayGroupInformation) {
    }

    @Override
    public String getGroupPrefixPattern() {
        return fGroupPrefixPattern;
    }

    @Override
    public void setGroupPrefixPattern(String newGroupNameCreationPrefixPattern) {
    }

    @Override
    public String getGroupSuffixPattern() {
        return fGroupSuffixPattern;
    }

    @Override
    public void setGroupSuffixPattern(String newGroupNameCreationSuffixPattern) {
    }

    @Override
    public String getGroupNameRegexp() {
        return fGroupNameRegexp;
    }

    @Override
    public void setGroupNameRegexp(String newGroupNameRegexp) {
    }

    @Override
    public boolean isUserSearchEnabled() {
        return fUserSearchEnabled;
    }

    @Override
    public void setUserSearchEnabled(boolean userSearchEnabled) {
    }

    @Override
    public boolean isPersonalSpaceAllowed() {
		return fPersonalSpaceAllowed;
	}

	@Override
	public void setPersonalSpaceAllowed(boolean allowed) {
	}

    /**
     * Null when built without an entity; otherwise the provider type string as the entity held it.
     */
    public String getProviderType() {
        return fProviderType;
    }

    public void setProviderType(String providerType) {
    }

    /**
     * Gives 0 for a default-built snapshot, so callers see a zero limit rather than an absent one.
     */
    public int getMaxUserIDsLimit() {
        return fMaxUserIDsLimit;
    }

    public void setMaxUserIDsLimit(int maxUserIDsLimit) {
    }

    public int getMaxGroupIDsLimit() {
        return fMaxGroupIDsLimit;
    }

    /**
     * Dropped; a different limit needs a new snapshot built from an updated entity.
     */
    public void setMaxGroupIDsLimit(int maxGroupIDsLimit) {
    }

    @Override
    public String getJiraRestUrl() {
        return fJiraRestUrl;
    }

    @Override
    public void setJiraRestUrl(String jiraRestUrl) {
    }

    @Override
    public String getJiraRestUsername() {
        return fJiraRestUsername;
    }

    @Override
    public void setJiraRestUsername(String jiraRestUsername) {
    }

    /**
     * Returns the stored string exactly as copied; no decoding or lookup happens here.
     */
    @Override
    public String getJiraRestPassword() {
        return fJiraRestPassword;
    }

    @Override
    public void setJiraRestPassword(String jiraRestPassword) {
    }

    @Override
    public String getUserManagerLocation() {
        return fUserManagerLocation;
    }

    @Override
    public void setUserManagerLocation(String userManagerLocation) {
    }

    @Override
    public String getAutoJoinGroups() {
        return fAutoJoinGroups;
    }

    @Override
    public void setAutoJoinGroups(String groups) {
    }

    @Override
    public String getDisabledUserHandling() {
        return fDisabledUserHandling;
    }

    @Override
    public void setDisabledUserHandling(String status) {
    }

    @Override
    public String getBlocklistGroups() {
        return fBlocklistGroups;
    }

    @Override
    public void setBlocklistGroups(String groupNames) {
    }

    /**
     * Returns the filter string as copied; getGroupFilterBehavior supplies the paired flag.
     */
    @Override
    public String getGroupFilter() {
        return fGroupFilter;
    }

    @Override
    public void setGroupFilter(String groupName) {
    }

    @Override
    public boolean getGroupFilterBehavior() {
        return fGroupFilterBehavior;
    }

    @Override
    public void setGroupFilterBehavior(boolean groupFilterBehavior) {
    }
    

    
    /**
     * True only if the entity reported true at construction.
     */
    @Override
    public boolean isSelectDirectories() {
        return fIsSelectDirectories;
    }

    @Override
    public void setSelectDirectories(boolean isSet) {
    }

    /**
     * Returns the directory ID CSV unparsed; no splitting happens in this class.
     */
    @Override
    public String getUserDirectories() {
        return fUserDirectoryIdCsv;
    }

    @Override
    public void setUserDirectories(String csvIds) {
    }



    /**
     * The external LDAP directory string, also returned unparsed and null by default.
     */
    @Override
    public String getExtLdapDirectories() {
        return fExtLdapDirectories;
    }

    @Override
    public void setExtLdapDirectories(String csvIds) {
    }

    
    /**
     * Snapshot of the create-users flag; false when built without an entity.
     */
    @Override
    public boolean isCreateUsersEnabled() {
        return fCreateUsersEnabled;
    }

    @Override
    public void setCreateUsersEnabled(boolean userSearchEnabled) {
    }
    
    /**
     * Format string returned as copied; nothing here applies it to any name.
     */
    @Override
    public String getFullNameFormat() {
        return fFullNameFormat;
    }
    
    @Override 
    public void setFullNameFormat(String fullNameFormat) {
    }

    @Override
    public boolean isHideGroupOperations() {
        return fHideGroupOperations;
    }

    @Override
    public void setHideGroupOperations(boolean shouldHide) {
    }

    @Override
    public boolean isAllowAdminDeleteAudits() {
        return fIsAllowAdminDeleteAudits;
    }

    @Override
    public void setAllowAdminDeleteAudits(boolean allowPermission) {
    }

    @Override
    public boolean isHideUserOperations() {
        return fHideUserOperations;
    }

    @Override
    public void setHideUserOperations(boolean shouldHide) {
    }

    /**
     * Page-processing flags default to false and, like all flags here, stay fixed once built.
     */
    @Override
    public boolean isGroupPageProcessing() {
        return fGroupPageProcessing;
    }

    @Override
    public void setGroupPageProcessing(boolean groupPageProcessing) {
    }

    @Override
    public boolean isUserPageProcessing() {
        return fUserPageProcessing;
    }

    @Override
    public void setUserPageProcessing(boolean userPageProcessing) {
    }

    @Override
    public boolean isIgnorePermissionCheck() {
        return fIgnorePermissionCheck;
    }

    @Override
    public void setIgnorePermissionCheck(boolean ignorePermissionCheck) {
    }

    /**
     * Import and export flags come from get-prefixed entity accessors and default to false.
     */
    @Override
    public boolean getDisableFileImport() {
        return fDisableFileImport;
    }

    /**
     * One-line empty setter, ignored like the rest.
     */
    @Override
    public void setDisableFileImport(boolean disableFileImport) {}

    @Override
    public boolean getDisableFileExport() {
      return fDisableFileExport;
    }

    @Override
    public void setDisableFileExport(boolean disableFileExport) {}
}
