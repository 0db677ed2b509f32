/*
 * Holds a detached copy of the plugin's configuration entity. The entity constructor reads each
 * setting once into a plain field, and every getter afterwards returns that field without going
 * back to the entity. There are no setters, so a value changes only when a new instance is built.
 * Built from a null entity or with the no-argument constructor, the object reports Java defaults:
 * false for flags, 0 for the two limits and null for every string. All fields are primitives or
 * strings, which fits the Serializable contract of the interface.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;

import java.io.Serializable;

public class CSUMCachedConfig implements ICSUMCachedConfig, Serializable {

	/**
	 * The flag and its message are copied independently, so the message is kept even when the flag
	 * is false.
	 */
	private boolean	fPluginDown;
	private String fPluginDownMsg;
	
	private boolean fGroupActionsPermitted;
	private boolean fGroupAddRemovePermitted;
	private boolean fGroupRenamePermitted;
	private boolean fRenameGlobalPermitted;
	private String fCleanSpacePermsSelected;
	private String fCleanPagePermsSelected;
	private boolean fRemoveUserFromPermGrpPerm;
	private boolean fDlgGrpActPerm;
	private boolean fShowGroupInformation;
	private String fGroupPrefixPattern;
	private String fGroupSuffixPattern;
	private String fGroupNameRegexp;
	private boolean fUserSearchEnabled;
	private boolean fPersonalSpaceAllowed;
	private String fProviderType;
	/**
	 * Copied as a plain int and not checked here; a snapshot built without an entity reports 0 for
	 * this limit and the group limit.
	 */
	private int fMaxUserIDsLimit;
	private int fMaxGroupIDsLimit;
	private String fJiraRestUrl;
	private String fJiraRestUsername;
	private String fJiraRestPassword;
	private String fUserManagerLocation;
	private String fAutoJoinGroups;
	private boolean fIsSelectDirectories;
	/**
	 * Filled from the entity's getUserDirectories and returned by getUserDirectories despite the
	 * Csv name; the text is stored as is and never split here.
	 */
	private String fUserDirectoryIdCsv;
	private String fExtLdapDirectories;
	private boolean fCreateUsersEnabled;
	private String fDisabledUserHandling;
	private String fBlocklistGroups;
	/**
	 * GroupUtil.getGroupFilteredLoz reads this as comma-separated group names; null, empty or
	 * "none" in any letter case turns that check off.
	 */
	private String fGroupFilter;
	/**
	 * Selects the mode of that check: true reports the first existing filter group the user lacks,
	 * false reports a user only when they are in none of them.
	 */
	private boolean fGroupFilterBehavior;
	private String fFullNameFormat;
	private boolean fHideUserOperations;
	private boolean fHideGroupOperations;
	private boolean fIsAllowAdminDeleteAudits;
	private boolean fGroupPageProcessing;
	private boolean fUserPageProcessing;
	private boolean fIgnorePermissionCheck;
	private boolean fDisableFileImport;
	private boolean fDisableFileExport;

	/**
	 * Leaves every field at its default, the same result as passing a null entity.
	 */
	public CSUMCachedConfig(){
		
	}
	
	/**
	 * Reads each entity accessor exactly once; if one throws, construction fails and no partly
	 * filled snapshot is returned.
	 */
	public CSUMCachedConfig(CSUMConfigEntity configEntity){
		
		// A null entity skips all copies instead of failing, so callers get a default snapshot.
		if (configEntity!=null){
			// No reference to the entity is kept, so later changes to it are seen only after a new
			// snapshot is built.
			fPluginDown = configEntity.isPluginDown();
			fPluginDownMsg = configEntity.getPluginDownMsg();
			fGroupActionsPermitted = configEntity.isGroupActionsPermitted();
			fGroupAddRemovePermitted = configEntity.isGroupAddRemovePermitted();
			fGroupRenamePermitted = configEntity.isGroupRenamePermitted();
			fRenameGlobalPermitted = configEntity.isRenameGlobalPermitted();
			fCleanSpacePermsSelected = configEntity.getCleanSpacePermsSelected();
			fCleanPagePermsSelected = configEntity.getCleanPagePermsSelected();
			fRemoveUserFromPermGrpPerm = configEntity.isRemoveUserFromPermGrpPerm();
			fDlgGrpActPerm = configEntity.isDlgGrpActPerm();
			fShowGroupInformation = 	configEntity.getShowGroupInformation();		
			fGroupPrefixPattern = configEntity.getGroupPrefixPattern();
			fGroupSuffixPattern = configEntity.getGroupSuffixPattern();
			fGroupNameRegexp = configEntity.getGroupNameRegexp();
			fUserSearchEnabled = configEntity.isUserSearchEnabled();
			fPersonalSpaceAllowed = configEntity.isPersonalSpaceAllowed();
			fProviderType = configEntity.getProviderType();
			fMaxUserIDsLimit = configEntity.getMaxUserIDsLimit();
			fMaxGroupIDsLimit = configEntity.getMaxGroupIDsLimit();
			fJiraRestUrl = configEntity.getJiraRestUrl();
			fJiraRestUsername = configEntity.getJiraRestUsername();
			fJiraRestPassword = configEntity.getJiraRestPassword();
			fUserManagerLocation = configEntity.getUserManagerLocation();
			fAutoJoinGroups = configEntity.getAutoJoinGroups();
			fIsSelectDirectories = configEntity.isSelectDirectories();
			fUserDirectoryIdCsv = configEntity.getUserDirectories();
			fExtLdapDirectories = configEntity.getExtLdapDirectories();
			fCreateUsersEnabled = configEntity.isCreateUsersEnabled();
			fDisabledUserHandling = configEntity.getDisabledUserHandling();
			fBlocklistGroups = configEntity.getBlocklistGroups();
			fGroupFilter = configEntity.getGroupFilter();
			fGroupFilterBehavior = configEntity.getGroupFilterBehavior();
			fFullNameFormat = configEntity.getFullNameFormat();
			fHideUserOperations = configEntity.isHideUserOperations();
			fHideGroupOperations = configEntity.isHideGroupOperations();
			fIsAllowAdminDeleteAudits = configEntity.isAllowAdminDeleteAudits();
			fGroupPageProcessing = configEntity.isGroupPageProcessing();
			fUserPageProcessing = configEntity.isUserPageProcessing();
			fIgnorePermissionCheck = configEntity.isIgnorePermissionCheck();
			fDisableFileImport = configEntity.getDisableFileImport();
			fDisableFileExport = configEntity.getDisableFileExport();
			
		}
	}
	/**
	 * Every getter below is a plain field read, so it returns the same value for the whole life of
	 * the object.
	 */
	@Override
	public boolean isPluginDown() {
		return fPluginDown;
	}
	@Override
	public String getPluginDownMsg() {
		return fPluginDownMsg;
	}
	@Override
	public boolean isGroupActionsPermitted() {
		return fGroupActionsPermitted;
	}
	@Override
	public boolean isGroupAddRemovePermitted() {
		return fGroupAddRemovePermitted;
	}
	@Override
	public boolean isGroupRenamePermitted() {
		return fGroupRenamePermitted;
	}
	@Override
	public boolean isRenameGlobalPermitted() {
		return fRenameGlobalPermitted;
	}
	@Override
	public String getCleanSpacePermsSelected() {
		return fCleanSpacePermsSelected;
	}
	@Override
	public String getCleanPagePermsSelected() {
		return fCleanPagePermsSelected;
	}
	@Override
	public boolean isRemoveUserFromPermGrpPerm() {
		return fRemoveUserFromPermGrpPerm;
	}
	@Override
	public boolean isDlgGrpActPerm() {
		return fDlgGrpActPerm;
	}
	@Override
	public boolean getShowGroupInformation() {
		return fShowGroupInformation;
	}
	@Override
	public String getGroupPrefixPattern() {
		return fGroupPrefixPattern;
	}
	@Override
	public String getGroupSuffixPattern() {
		return fGroupSuffixPattern;
	}
	@Override
	public String getGroupNameRegexp() {
		return fGroupNameRegexp;
	}
	@Override
	public boolean isUserSearchEnabled() {
		return fUserSearchEnabled;
	}
	@Override
	public boolean isPersonalSpaceAllowed() {
		return fPersonalSpaceAllowed;
	}
	@Override
	public String getProviderType() {
		return fProviderType;
	}
	@Override
	public int getMaxUserIDsLimit() {
		return fMaxUserIDsLimit;
	}
	@Override
	public int getMaxGroupIDsLimit() {
		return fMaxGroupIDsLimit;
	}
	@Override
	public String getJiraRestUrl() {
		return fJiraRestUrl;
	}
	@Override
	public String getJiraRestUsername() {
		return fJiraRestUsername;
	}
	@Override
	public String getJiraRestPassword() {
		return fJiraRestPassword;
	}
	@Override
	public String getUserManagerLocation() {
		return fUserManagerLocation;
	}
	@Override
	public String getAutoJoinGroups() {
		return fAutoJoinGroups;
	}
	@Override
	public String getDisabledUserHandling() {
		return fDisabledUserHandling;
	}
	@Override
	public String getBlocklistGroups() {
		return fBlocklistGroups;
	}
	@Override
	public String getGroupFilter() {
		return fGroupFilter;
	}
	@Override
	public boolean getGroupFilterBehavior() {
		return fGroupFilterBehavior;
	}

	@Override
	public boolean isSelectDirectories() {
		return fIsSelectDirectories;
	}
	@Override
	public String getUserDirectories() {
		return fUserDirectoryIdCsv;
	}
	@Override
	public String getExtLdapDirectories() {
		return fExtLdapDirectories;
	}
	@Override
	public boolean isCreateUsersEnabled() {
		return fCreateUsersEnabled;
	}
	@Override
	public String getFullNameFormat() {
		return fFullNameFormat;
	}

	@Override
	public boolean isHideGroupOperations() {
		return fHideGroupOperations;
	}
	
	@Override
	public boolean isAllowAdminDeleteAudits() {
		return fIsAllowAdminDeleteAudits;
	}

	@Override
	public boolean isHideUserOperations() {
		return fHideUserOperations;
	}
	
	@Override
	public boolean isGroupPageProcessing() {
		return fGroupPageProcessing;
	}

	@Override
	public boolean isUserPageProcessing() {
		return fUserPageProcessing;
	}
	
	@Override
	public boolean isIgnorePermissionCheck() {
		return fIgnorePermissionCheck;
	}

	/**
	 * Returns the import switch as copied at construction; false when the snapshot was built
	 * without an entity.
	 */
	@Override
	public boolean getDisableFileImport() {
		return fDisableFileImport;
	}

	@Override
	public boolean getDisableFileExport() {
		return fDisableFileExport;
	}
}
