/*
 * Holds one snapshot of the plugin's configuration as plain fields, so it can be put in a cache
 * and read back through the {@link ICachedConfig} interface. Every getter returns its field as
 * last set, and every setter stores its argument unchanged, with no validation, trimming or
 * parsing. Any range or format rule must therefore be applied by the code that fills the entry. No
 * constructor is declared, so a new entry starts with strings null, booleans false and ints 0
 * until callers set them. Every field is a String, boolean or int, which is what lets default Java
 * serialization write the whole entry.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

/**
 * Implementation of {@link ICachedConfig} interface. This is a POJO implementation.
 * <br/>
 * This implementation is directly stored in the Cache so it needs to be Serializable.
 *
 */
public class CSUMConfigCacheEntry implements ICachedConfig, Serializable {

    /**
     * No field has an initializer, so each one keeps the Java default (false, null or 0) until its
     * setter runs; readers see null for any string that was never set.
     */
    private boolean fPluginDown;
    private String fPluginDownMsg;
    /**
     * The group permission flags are independent booleans; setting one of them to false leaves the
     * add/remove and rename flags unchanged.
     */
    private boolean fGroupActionsPermitted;
    private boolean fGroupAddRemovePermitted;
    private boolean fGroupRenamePermitted;
    private boolean fRenameGlobalPermitted;
    /**
     * The selection is kept as a raw string; this class never splits or interprets it.
     */
    private String fCleanSpacePermsSelected;
    private String fCleanPagePermsSelected;
    private boolean fRemoveUserFromPermGrpPerm;
    private boolean fDlgGrpActPerm;
    private String fGroupPrefixPattern ;
    private String fGroupSuffixPattern ;
    private String fGroupNameRegexp ;
    private boolean fUserSearchEnabled;
    private boolean fPersonalSpaceAllowed;
    private String fProviderType;
    /**
     * Both limits accept any int, including zero or negative values, because no bound is enforced
     * here.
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
     * Backs getUserDirectories and setUserDirectories; the accessor names differ from the field
     * name, so search by accessor when tracing uses.
     */
    private String fUserDirectoryIdCsv;
    /**
     * Uses the same CSV-in-one-string storage as the directory id field; no separator parsing
     * happens in this class.
     */
    private String fExtLdapDirectories;
    private boolean fCreateUsersEnabled;
    private String fDisabledUserHandling;
    private String fBlocklistGroups;
    private String fGroupFilter;
    /**
     * Read through getGroupFilterBehavior, which uses a get prefix although the value is a
     * boolean.
     */
    private boolean fGroupFilterBehavior;
    private String fFullNameFormat;
    private boolean fHideUserOperations;
    private boolean fHideGroupOperations;
    /**
     * Unlike the other fields, this one has no f prefix; it backs isAllowAdminDeleteAudits and
     * setAllowAdminDeleteAudits.
     */
    private boolean isAllowAdminDeleteAudits;
    private boolean fGroupPageProcessing;
    private boolean fUserPageProcessing;
    private boolean fIgnorePermissionCheck;

    /**
     * Returns false for a fresh entry, since the flag only becomes true after setPluginDown(true).
     */
    @Override
    public boolean isPluginDown()
    {
        return fPluginDown;
    }

    @Override
    public void setPluginDown(boolean isDown)
    {
        this.fPluginDown = isDown;
    }

    @Override
    public String getPluginDownMsg()
    {
        return fPluginDownMsg;
    }

    /**
     * Stores the message as given, null included; it is independent of the down flag, so a message
     * can be present while isPluginDown returns false.
     */
    @Override
    public void setPluginDownMsg(String msg)
    {
        fPluginDownMsg = msg;
    }

    @Override
    public boolean isGroupActionsPermitted()
    {
        return fGroupActionsPermitted;
    }

    @Override
    public void setGroupActionsPermitted(boolean isGroupActionsPermitted)
    {
        this.fGroupActionsPermitted = isGroupActionsPermitted;
    }

    @Override
    public boolean isGroupAddRemovePermitted()
    {
        return fGroupAddRemovePermitted;
    }

    @Override
    public void setGroupAddRemovePermitted(boolean isGroupAddRemovePermitted)
    {
        this.fGroupAddRemovePermitted = isGroupAddRemovePermitted;
    }

    @Override
    public boolean isGroupRenamePermitted()
    {
        return fGroupRenamePermitted;
    }

    @Override
    public void setGroupRenamePermitted(boolean isGroupRenamePermitted)
    {
        this.fGroupRenamePermitted = isGroupRenamePermitted;
    }

    @Override
    public boolean isRenameGlobalPermitted()
    {
        return fRenameGlobalPermitted;
    }

    @Override
    public void setRenameGlobalPermitted(boolean isRenameGlobalPermitted)
    {
        this.fRenameGlobalPermitted = isRenameGlobalPermitted;
    }

    @Override
    public String getCleanSpacePermsSelected()
    {
        return fCleanSpacePermsSelected;
    }

    @Override
    public void setCleanSpacePermsSelected(String cleanSpacePermsSelected)
    {
        this.fCleanSpacePermsSelected = cleanSpacePermsSelected;
    }

    @Override
    public String getCleanPagePermsSelected()
    {
        return fCleanPagePermsSelected;
    }

    @Override
    public void setCleanPagePermsSelected(String cleanPagePermsSelected)
    {
        this.fCleanPagePermsSelected = cleanPagePermsSelected;
    }

    @Override
    public boolean isRemoveUserFromPermGrpPerm()
    {
        return fRemoveUserFromPermGrpPerm;
    }

    @Override
    public void setRemoveUserFromPermGrpPerm(boolean isRemoveUserFromPermGrpPerm)
    {
        this.fRemoveUserFromPermGrpPerm = isRemoveUserFromPermGrpPerm;
    }

    @Override
    public boolean isDlgGrpActPerm()
    {
        return fDlgGrpActPerm;
    }

    @Override
    public void setDlgGrpActPerm(boolean isDlgGrpActPerm)
    {
        this.fDlgGrpActPerm = isDlgGrpActPerm;
    }

    @Override
    public String getGroupPrefixPattern()
    {
        return fGroupPrefixPattern;
    }

    /**
     * The pattern is stored verbatim; nothing here checks that it agrees with the suffix pattern
     * or the name regexp.
     */
    @Override
    public void setGroupPrefixPattern(String newGroupNameCreationPrefixPattern)
    {
        this.fGroupPrefixPattern = newGroupNameCreationPrefixPattern;
    }


    @Override
    public String getGroupSuffixPattern()
    {
        return fGroupSuffixPattern;
    }

    @Override
    public void setGroupSuffixPattern(String newGroupNameCreationSuffixPattern)
    {
        this.fGroupSuffixPattern = newGroupNameCreationSuffixPattern;
    }


    @Override
    public String getGroupNameRegexp()
    {
        return fGroupNameRegexp;
    }

    /**
     * The expression is kept as a string and is not compiled, so this setter accepts an invalid
     * pattern without error.
     */
    @Override
    public void setGroupNameRegexp(String newGroupNameRegex)
    {
        this.fGroupNameRegexp = newGroupNameRegex;
    }

    @Override
    public boolean isUserSearchEnabled() {
        return fUserSearchEnabled;
    }

    @Override
    public void setUserSearchEnabled(boolean userSearchEnabled) {
        this.fUserSearchEnabled = userSearchEnabled;
    }

    @Override
    public boolean isPersonalSpaceAllowed() {
        return fPersonalSpaceAllowed;
    }

    @Override
    public void setPersonalSpaceAllowed(boolean allowed) {
        this.fPersonalSpaceAllowed = allowed;
    }

    /**
     * Returns the type as a free string; no set of allowed values is checked here.
     */
    @Override
    public String getProviderType()
    {
        return fProviderType;
    }

    @Override
    public void setProviderType(String providerType)
    {
        this.fProviderType = providerType;
    }

    @Override
    public int getMaxUserIDsLimit()
    {
        return fMaxUserIDsLimit;
    }

    /**
     * Example: setMaxUserIDsLimit(-5) stores -5, and getMaxUserIDsLimit then returns -5, because
     * nothing clamps the value.
     */
    @Override
    public void setMaxUserIDsLimit(int maxUserIDsLimit)
    {
        this.fMaxUserIDsLimit = maxUserIDsLimit;
    }

    @Override
    public int getMaxGroupIDsLimit()
    {
        return fMaxGroupIDsLimit;
    }

    @Override
    public void setMaxGroupIDsLimit(int maxGroupIDsLimit)
    {
        this.fMaxGroupIDsLimit = maxGroupIDsLimit;
    }

    /**
     * URL, username and password are three separate fields with separate setters, so an entry can
     * hold any subset of them.
     */
    @Override
    public String getJiraRestUrl()
    {
        return fJiraRestUrl;
    }

    @Override
    public void setJiraRestUrl(String jiraRestUrl)
    {
        this.fJiraRestUrl = jiraRestUrl;
    }

    @Override
    public String getJiraRestUsername()
    {
        return fJiraRestUsername;
    }

    @Override
    public void setJiraRestUsername(String jiraRestUsername)
    {
        this.fJiraRestUsername = jiraRestUsername;
    }

    @Override
    public String getJiraRestPassword()
    {
        return fJiraRestPassword;
    }

    @Override
    public void setJiraRestPassword(String jiraRestPassword)
    {
        this.fJiraRestPassword = jiraRestPassword;
    }

    @Override
    public String getUserManagerLocation()
    {
        return fUserManagerLocation;
    }

    @Override
    public void setUserManagerLocation(String userManagerLocation) {
        this.fUserManagerLocation = userManagerLocation;
    }

    @Override
    public String getAutoJoinGroups() {
        return fAutoJoinGroups;
    }

    /**
     * The group names are kept as one string, and splitting them into names is left to callers.
     */
    @Override
    public void setAutoJoinGroups(String groups) {
        this.fAutoJoinGroups = groups;
    }

    @Override
    public String getDisabledUserHandling() {
        return fDisabledUserHandling;
    }

    /**
     * Stores a free-form string rather than an enum, so any value, null included, is accepted.
     */
    @Override
    public void setDisabledUserHandling(String status) {
        this.fDisabledUserHandling = status;
    }

    @Override
    public String getBlocklistGroups() { return fBlocklistGroups; }

    @Override
    public void setBlocklistGroups(String groupNames) {
        this.fBlocklistGroups = groupNames;
    }

    @Override
    public String getGroupFilter() { return fGroupFilter; }

    /**
     * Kept apart from the blocklist string; both are raw strings, and this class does not relate
     * one to the other.
     */
    @Override
    public void setGroupFilter(String groupNames) {
        this.fGroupFilter = groupNames;
    }

    @Override
    public boolean getGroupFilterBehavior() { return fGroupFilterBehavior; }

    @Override
    public void setGroupFilterBehavior(boolean groupFilterBehavior) {
        this.fGroupFilterBehavior = groupFilterBehavior;
    }

    /**
     * The flag and the id list are stored separately, so setting the flag to false does not clear
     * the ids held by setUserDirectories.
     */
    @Override
    public boolean isSelectDirectories() { return fIsSelectDirectories; }

    @Override
    public void setSelectDirectories(boolean isSet) {
        this.fIsSelectDirectories = isSet;
    }

    @Override
    public String getUserDirectories() { return fUserDirectoryIdCsv; }

    /**
     * Replaces the whole CSV string in one step; there is no way to add or remove a single id.
     */
    @Override
    public void setUserDirectories(String csvIds) {
        this.fUserDirectoryIdCsv = csvIds;
    }

    @Override
    public String getExtLdapDirectories() {
        return fExtLdapDirectories;
    }

    @Override
    public void setExtLdapDirectories(String csvIds) {
        this.fExtLdapDirectories = csvIds;
    }

    @Override
    public boolean isCreateUsersEnabled()
    {
        return fCreateUsersEnabled;
    }

    @Override
    public void setCreateUsersEnabled(boolean createUsers)
    {
        this.fCreateUsersEnabled = createUsers;
    }

    @Override
    public String getFullNameFormat()
    {
        return fFullNameFormat;
    }

    /**
     * The format is stored as given; it is neither checked nor applied in this class.
     */
    @Override
    public void setFullNameFormat(String fullNameFormat)
    {
        this.fFullNameFormat = fullNameFormat;
    }



    /**
     * Independent of isHideUserOperations; each hide flag has its own field and setter.
     */
    @Override
    public boolean isHideGroupOperations()
    {
        return fHideGroupOperations;
    }

    @Override
    public void setHideGroupOperations(boolean shouldHide)
    {
        this.fHideGroupOperations = shouldHide;
    }

    @Override
    public boolean isAllowAdminDeleteAudits()
    {
        return isAllowAdminDeleteAudits;
    }

    @Override
    public void setAllowAdminDeleteAudits(boolean allowPermission)
    {
        this.isAllowAdminDeleteAudits = allowPermission;
    }

    @Override
    public boolean isHideUserOperations()
    {
        return fHideUserOperations;
    }

    @Override
    public void setHideUserOperations(boolean shouldHide)
    {
        this.fHideUserOperations = shouldHide;
    }

    /**
     * The group and user page-processing flags are separate fields, so either can be on while the
     * other is off.
     */
    @Override
    public boolean isGroupPageProcessing() {
        return fGroupPageProcessing;
    }

    @Override
    public void setGroupPageProcessing(boolean groupPageProcessing) {
        this.fGroupPageProcessing = groupPageProcessing;
    }

    @Override
    public boolean isUserPageProcessing() {
        return fUserPageProcessing;
    }

    @Override
    public void setUserPageProcessing(boolean userPageProcessing) {
        this.fUserPageProcessing = userPageProcessing;
    }

    /**
     * A plain stored flag with no link to the other permission fields; setting it changes none of
     * them.
     */
    @Override
    public boolean isIgnorePermissionCheck() {
        return fIgnorePermissionCheck;
    }

    @Override
    public void setIgnorePermissionCheck(boolean ignorePermissionCheck) {
        this.fIgnorePermissionCheck = ignorePermissionCheck;
    }
}
