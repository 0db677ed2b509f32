/*
 * Holds a fixed, serializable snapshot of the plugin configuration, copied field by field from a
 * CSUMConfigEntity when the object is built. Each getter returns the value copied at construction.
 * Each setter that ICSUMCachedConfig requires here ignores its argument, so the object cannot be
 * changed through the interface. When the entity is null, which includes the no-argument
 * constructor, every boolean becomes false, every String null and every int 0. Only primitives and
 * Strings are stored, never the entity itself, so an instance can be serialized and kept in a
 * cache without touching the entity again.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;

import java.io.Serializable;

/**
 * Every field is a boolean, int or String, so Java serialization of an instance writes only plain
 * values and needs no serializable entity type.
 */
public class CSUMCachedConfig implements ICSUMCachedConfig, Serializable {

	private final boolean fPluginDown;
	/**
	 * Read together with fPluginDown; it is null when no entity was given, even though fPluginDown
	 * is then false.
	 */
	private final String fPluginDownMsg;
	private final boolean fGroupActionsPermitted;
	private final boolean fGroupAddRemovePermitted;
	private final boolean fGroupRenamePermitted;
	private final boolean fRenameGlobalPermitted;
	/**
	 * These selection strings are copied exactly as the entity returns them and are not parsed or
	 * checked here, so their format is whatever the entity stores.
	 */
	private final String fCleanSpacePermsSelected;
	private final String fCleanPagePermsSelected;
	private final boolean fRemoveUserFromPermGrpPerm;
	private final boolean fDlgGrpActPerm;
	private final boolean fShowGroupInformation;
	/**
	 * The prefix, suffix and regexp strings are copied as given; no pattern is compiled here, so
	 * an invalid regexp is not detected by this class.
	 */
	private final String fGroupPrefixPattern;
	private final String fGroupSuffixPattern;
	private final String fGroupNameRegexp;
	private final boolean fUserSearchEnabled;
	private final boolean fPersonalSpaceAllowed;
	/**
	 * Both limits are 0 when no entity was given; callers that treat the value as a maximum would
	 * then see a limit of zero rather than "no limit".
	 */
	private final int fMaxUserIDsLimit;
	private final int fMaxGroupIDsLimit;
	private final String fAutoJoinGroups;
	private final boolean fIsSelectDirectories;
	/**
	 * Named as a CSV of directory ids, but filled from the entity's getUserDirectories() and
	 * returned by getUserDirectories(), so both sides of the mapping must change together.
	 */
	private final String fUserDirectoryIdCsv;
	private final String fExtLdapDirectories;
	private final boolean fCreateUsersEnabled;
	private final String fDisabledUserHandling;
	private final String fBlocklistGroups;
	private final String fGroupFilter;
	private final boolean fGroupFilterBehavior;
	private final String fFullNameFormat;
	private final boolean fHideUserOperations;
	private final boolean fHideGroupOperations;
	private final boolean fIsAllowAdminDeleteAudits;
	private final boolean fGroupPageProcessing;
	private final boolean fUserPageProcessing;
	private final boolean fIgnorePermissionCheck;
	private final boolean fDisableFileImport;
	private final boolean fDisableFileExport;

	/**
	 * Delegates with a null entity so the same default rules apply: false for booleans, null for
	 * Strings, 0 for ints.
	 */
	public CSUMCachedConfig() {
		this(null);
	}

	/**
	 * Because every field is final and every setter ignores its input, the only way to get
	 * different values is to build a new instance from an updated entity.
	 */
	public CSUMCachedConfig(final CSUMConfigEntity configEntity) {
		// This null check is done once and every assignment below tests it, so a null entity is
		// never dereferenced. For example, new CSUMCachedConfig(null) sets fMaxUserIDsLimit to 0
		// and fPluginDownMsg to null.
		final boolean isUseConfig = (configEntity != null);
		fPluginDown = isUseConfig ? configEntity.isPluginDown() : false;
		fPluginDownMsg = isUseConfig ? configEntity.getPluginDownMsg() : null;
		fGroupActionsPermitted = isUseConfig ? configEntity.isGroupActionsPermitted() : false;
		fGroupAddRemovePermitted = isUseConfig ? configEntity.isGroupAddRemovePermitted() : false;
		fGroupRenamePermitted = isUseConfig ? configEntity.isGroupRenamePermitted() : false;
		fRenameGlobalPermitted = isUseConfig ? configEntity.isRenameGlobalPermitted() : false;
		fCleanSpacePermsSelected = isUseConfig ? configEntity.getCleanSpacePermsSelected() : null;
		fCleanPagePermsSelected = isUseConfig ? configEntity.getCleanPagePermsSelected() : null;
		fRemoveUserFromPermGrpPerm = isUseConfig ? configEntity.isRemoveUserFromPermGrpPerm() : false;
		fDlgGrpActPerm = isUseConfig ? configEntity.isDlgGrpActPerm() : false;
		// The entity exposes this flag through a get-style accessor, as it does for the group
		// filter behavior and the file import and export flags, and the value is copied unchanged.
		fShowGroupInformation = isUseConfig ? configEntity.getShowGroupInformation() : false;
		fGroupPrefixPattern = isUseConfig ? configEntity.getGroupPrefixPattern() : null;
		fGroupSuffixPattern = isUseConfig ? configEntity.getGroupSuffixPattern() : null;
		fGroupNameRegexp = isUseConfig ? configEntity.getGroupNameRegexp() : null;
		fUserSearchEnabled = isUseConfig ? configEntity.isUserSearchEnabled() : false;
		fPersonalSpaceAllowed = isUseConfig ? configEntity.isPersonalSpaceAllowed() : false;
		fMaxUserIDsLimit = isUseConfig ? configEntity.getMaxUserIDsLimit() : 0;
		fMaxGroupIDsLimit = isUseConfig ? configEntity.getMaxGroupIDsLimit() : 0;
		fAutoJoinGroups = isUseConfig ? configEntity.getAutoJoinGroups() : null;
		fIsSelectDirectories = isUseConfig ? configEntity.isSelectDirectories() : false;
		// The value comes from getUserDirectories() on the entity, not from a method named after
		// the field.
		fUserDirectoryIdCsv = isUseConfig ? configEntity.getUserDirectories() : null;
		fExtLdapDirectories = isUseConfig ? configEntity.getExtLdapDirectories() : null;
		fCreateUsersEnabled = isUseConfig ? configEntity.isCreateUsersEnabled() : false;
		fDisabledUserHandling = isUseConfig ? configEntity.getDisabledUserHandling() : null;
		fBlocklistGroups = isUseConfig ? configEntity.getBlocklistGroups() : null;
		fGroupFilter = isUseConfig ? configEntity.getGroupFilter() : null;
		fGroupFilterBehavior = isUseConfig ? configEntity.getGroupFilterBehavior() : false;
		fFullNameFormat = isUseConfig ? configEntity.getFullNameFormat() : null;
		fHideUserOperations = isUseConfig ? configEntity.isHideUserOperations() : false;
		fHideGroupOperations = isUseConfig ? configEntity.isHideGroupOperations() : false;
		fIsAllowAdminDeleteAudits = isUseConfig ? configEntity.isAllowAdminDeleteAudits() : false;
		fGroupPageProcessing = isUseConfig ? configEntity.isGroupPageProcessing() : false;
		fUserPageProcessing = isUseConfig ? configEntity.isUserPageProcessing() : false;
		fIgnorePermissionCheck = isUseConfig ? configEntity.isIgnorePermissionCheck() : false;
		fDisableFileImport = isUseConfig ? configEntity.getDisableFileImport() : false;
		fDisableFileExport = isUseConfig ? configEntity.getDisableFileExport() : false;
	}

	@Override
	public boolean isPluginDown() {
		return fPluginDown;
	}

	@Override
	public void setPluginDown(final boolean isDown) {
		// NOP
	}

	/**
	 * Returns null both when the instance was built without an entity and when the entity's own
	 * message was null.
	 */
	@Override
	public String getPluginDownMsg() {
		return fPluginDownMsg;
	}

	@Override
	public void setPluginDownMsg(final String msg) {
		// NOP
	}

	@Override
	public boolean isGroupActionsPermitted() {
		return fGroupActionsPermitted;
	}

	@Override
	public void setGroupActionsPermitted(final boolean isGroupActionsPermitted) {
		// NOP
	}

	@Override
	public boolean isGroupAddRemovePermitted() {
		return fGroupAddRemovePermitted;
	}

	@Override
	public void setGroupAddRemovePermitted(final boolean isGroupAddRemovePermitted) {
		// NOP
	}

	@Override
	public boolean isGroupRenamePermitted() {
		return fGroupRenamePermitted;
	}

	@Override
	public void setGroupRenamePermitted(final boolean isGroupRenamePermitted) {
		// NOP
	}

	@Override
	public boolean isRenameGlobalPermitted() {
		return fRenameGlobalPermitted;
	}

	@Override
	public void setRenameGlobalPermitted(final boolean isRenameGlobalPermitted) {
		// NOP
	}

	@Override
	public String getCleanSpacePermsSelected() {
		return fCleanSpacePermsSelected;
	}

	@Override
	public void setCleanSpacePermsSelected(final String cleanSpacePermsSelected) {
		// NOP
	}

	@Override
	public String getCleanPagePermsSelected() {
		return fCleanPagePermsSelected;
	}

	@Override
	public void setCleanPagePermsSelected(final String cleanPagePermsSelected) {
		// NOP
	}

	@Override
	public boolean isRemoveUserFromPermGrpPerm() {
		return fRemoveUserFromPermGrpPerm;
	}

	@Override
	public void setRemoveUserFromPermGrpPerm(final boolean isRemoveUserFromPermGrpPerm) {
		// NOP
	}

	@Override
	public boolean isDlgGrpActPerm() {
		return fDlgGrpActPerm;
	}

	@Override
	public void setDlgGrpActPerm(final boolean isDlgGrpActPerm) {
		// NOP
	}

	@Override
	public boolean getShowGroupInformation() {
		return fShowGroupInformation;
	}

	@Override
	public void setShowGroupInformation(final boolean displayGroupInformation) {
		// NOP
	}

	@Override
	public String getGroupPrefixPattern() {
		return fGroupPrefixPattern;
	}

	@Override
	public void setGroupPrefixPattern(final String newGroupNameCreationPrefixPattern) {
		// NOP
	}

	@Override
	public String getGroupSuffixPattern() {
		return fGroupSuffixPattern;
	}

	@Override
	public void setGroupSuffixPattern(final String newGroupNameCreationSuffixPattern) {
		// NOP
	}

	@Override
	public String getGroupNameRegexp() {
		return fGroupNameRegexp;
	}

	@Override
	public void setGroupNameRegexp(final String newGroupNameRegexp) {
		// NOP
	}

	@Override
	public boolean isUserSearchEnabled() {
		return fUserSearchEnabled;
	}

	@Override
	public void setUserSearchEnabled(final boolean userSearchEnabled) {
		// NOP
	}

	@Override
	public boolean isPersonalSpaceAllowed() {
		return fPersonalSpaceAllowed;
	}

	@Override
	public void setPersonalSpaceAllowed(final boolean allowed) {
		// NOP
	}

	@Override
	public int getMaxUserIDsLimit() {
		// Returns 0 when the instance was built without an entity.
		return fMaxUserIDsLimit;
	}

	@Override
	public void setMaxUserIDsLimit(final int maxUserIDsLimit) {
		// NOP
	}

	@Override
	public int getMaxGroupIDsLimit() {
		return fMaxGroupIDsLimit;
	}

	@Override
	public void setMaxGroupIDsLimit(final int maxGroupIDsLimit) {
		// NOP
	}

	@Override
	public String getAutoJoinGroups() {
		return fAutoJoinGroups;
	}

	@Override
	public void setAutoJoinGroups(final String groups) {
		// NOP
	}

	@Override
	public String getDisabledUserHandling() {
		return fDisabledUserHandling;
	}

	@Override
	public void setDisabledUserHandling(final String status) {
		// NOP
	}

	@Override
	public String getBlocklistGroups() {
		return fBlocklistGroups;
	}

	@Override
	public void setBlocklistGroups(final String groupNames) {
		// NOP
	}

	@Override
	public String getGroupFilter() {
		return fGroupFilter;
	}

	@Override
	public void setGroupFilter(final String groupName) {
		// NOP
	}

	@Override
	public boolean getGroupFilterBehavior() {
		return fGroupFilterBehavior;
	}

	@Override
	public void setGroupFilterBehavior(final boolean groupFilterBehavior) {
		// NOP
	}

	@Override
	public boolean isSelectDirectories() {
		return fIsSelectDirectories;
	}

	@Override
	public void setSelectDirectories(final boolean isSet) {
		// NOP
	}

	@Override
	public String getUserDirectories() {
		// Returns the string copied from the entity's getUserDirectories(), or null when there was
		// no entity.
		return fUserDirectoryIdCsv;
	}

	@Override
	public void setUserDirectories(final String csvIds) {
		// NOP
	}

	@Override
	public String getExtLdapDirectories() {
		return fExtLdapDirectories;
	}

	@Override
	public void setExtLdapDirectories(final String csvIds) {
		// NOP
	}

	@Override
	public boolean isCreateUsersEnabled() {
		return fCreateUsersEnabled;
	}

	@Override
	public void setCreateUsersEnabled(final boolean userSearchEnabled) {
		// NOP
	}

	@Override
	public String getFullNameFormat() {
		return fFullNameFormat;
	}

	@Override
	public void setFullNameFormat(final String fullNameFormat) {
		// NOP
	}

	@Override
	public boolean isHideGroupOperations() {
		return fHideGroupOperations;
	}

	@Override
	public void setHideGroupOperations(final boolean shouldHide) {
		// NOP
	}

	@Override
	public boolean isAllowAdminDeleteAudits() {
		return fIsAllowAdminDeleteAudits;
	}

	@Override
	public void setAllowAdminDeleteAudits(final boolean allowPermission) {
		// NOP
	}

	@Override
	public boolean isHideUserOperations() {
		return fHideUserOperations;
	}

	@Override
	public void setHideUserOperations(final boolean shouldHide) {
		// NOP
	}

	@Override
	public boolean isGroupPageProcessing() {
		return fGroupPageProcessing;
	}

	@Override
	public void setGroupPageProcessing(final boolean groupPageProcessing) {
		// NOP
	}

	@Override
	public boolean isUserPageProcessing() {
		return fUserPageProcessing;
	}

	@Override
	public void setUserPageProcessing(final boolean userPageProcessing) {
		// NOP
	}

	@Override
	public boolean isIgnorePermissionCheck() {
		return fIgnorePermissionCheck;
	}

	@Override
	public void setIgnorePermissionCheck(final boolean ignorePermissionCheck) {
		// NOP
	}

	@Override
	public boolean getDisableFileImport() {
		return fDisableFileImport;
	}

	@Override
	public void setDisableFileImport(final boolean disableFileImport) {
		// NOP
	}

	@Override
	public boolean getDisableFileExport() {
		return fDisableFileExport;
	}

	@Override
	public void setDisableFileExport(final boolean disableFileExport) {
		// NOP
	}
}
