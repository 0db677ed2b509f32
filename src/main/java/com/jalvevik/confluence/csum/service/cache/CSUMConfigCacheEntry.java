/*
 * Holds one snapshot of the plugin's configuration as a serializable bean behind ICachedConfig,
 * with one field per setting and a plain getter and setter for each. The setters store values
 * exactly as given, with no validation, trimming or cross-checks between related settings. Fields
 * that were never set keep Java defaults: false for booleans, 0 for the two limits and null for
 * strings. So a caller reading an entry that was only partly filled gets those defaults rather
 * than an error.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

/**
 * No explicit serialVersionUID is declared, so Java serialization derives one from the class
 * shape; adding, removing or retyping a field changes it, and entries serialized before the change
 * no longer deserialize.
 */
public class CSUMConfigCacheEntry
  implements ICachedConfig, Serializable
{
  /**
   * When true, getPluginDownMsg carries the accompanying text; the two are set independently, so
   * the message may be null even while this flag is true.
   */
  private boolean fPluginDown;
  private String fPluginDownMsg;
  private boolean fGroupActionsPermitted;
  private boolean fGroupAddRemovePermitted;
  private boolean fRemoveUserFromPermGrpPerm;
  private boolean fDlgGrpActPerm;
  /**
   * The prefix and suffix patterns are held as raw strings; nothing here interprets or checks them
   * as patterns.
   */
  private String fGroupPrefixPattern;
  private String fGroupSuffixPattern;
  private boolean fUserSearchEnabled;
  private boolean fPersonalSpaceAllowed;
  private String fProviderType;
  /**
   * Both ID limits accept any int, including zero or negative values, because the setters do not
   * check the range.
   */
  private int fMaxUserIDsLimit;
  private int fMaxGroupIDsLimit;
  private String fJiraRestUrl;
  private String fJiraRestUsername;
  /**
   * Kept as a plain String field, so it is written out with the rest of the object whenever the
   * entry is serialized.
   */
  private String fJiraRestPassword;
  private String fUserManagerLocation;
  /**
   * Stored as a single string, not a parsed list; any splitting into group names happens in the
   * code that reads it.
   */
  private String fAutoJoinGroups;
  /**
   * Read through isSelectDirectories, while the directory ID list in fUserDirectoryIdCsv is
   * reached through getUserDirectories and setUserDirectories, not through accessors named after
   * the field.
   */
  private boolean fIsSelectDirectories;
  /**
   * Holds the IDs as one comma-separated string; splitting and parsing are left to callers.
   */
  private String fUserDirectoryIdCsv;
  private String fExtLdapDirectories;
  private boolean fCreateUsersEnabled;
  /**
   * Stored as a free-form string with no fixed set of allowed values enforced here.
   */
  private String fDisabledUserHandling;
  private String fGroupFilter;
  /**
   * Exposed through getGroupFilterBehavior rather than an is-prefixed getter, so tools that expect
   * the usual boolean naming will not find it as isGroupFilterBehavior.
   */
  private boolean fGroupFilterBehavior;
  private String fFullNameFormat;
  private boolean fHideUserOperations;
  private boolean fHideGroupOperations;
  private boolean fGroupPageProcessing;
  private boolean fUserPageProcessing;
  private boolean fIgnorePermissionCheck;

  public boolean isPluginDown()
  {
    return this.fPluginDown;
  }

  public void setPluginDown(boolean isDown) {
    this.fPluginDown = isDown;
  }

  public String getPluginDownMsg() {
    return this.fPluginDownMsg;
  }

  public void setPluginDownMsg(String msg) {
    this.fPluginDownMsg = msg;
  }

  public boolean isGroupActionsPermitted()
  {
    return this.fGroupActionsPermitted;
  }

  public void setGroupActionsPermitted(boolean isGroupActionsPermitted)
  {
    this.fGroupActionsPermitted = isGroupActionsPermitted;
  }

  public boolean isGroupAddRemovePermitted()
  {
    return this.fGroupAddRemovePermitted;
  }

  public void setGroupAddRemovePermitted(boolean isGroupAddRemovePermitted)
  {
    this.fGroupAddRemovePermitted = isGroupAddRemovePermitted;
  }

  public boolean isRemoveUserFromPermGrpPerm()
  {
    return this.fRemoveUserFromPermGrpPerm;
  }

  public void setRemoveUserFromPermGrpPerm(boolean isRemoveUserFromPermGrpPerm)
  {
    this.fRemoveUserFromPermGrpPerm = isRemoveUserFromPermGrpPerm;
  }

  public boolean isDlgGrpActPerm()
  {
    return this.fDlgGrpActPerm;
  }

  public void setDlgGrpActPerm(boolean isDlgGrpActPerm)
  {
    this.fDlgGrpActPerm = isDlgGrpActPerm;
  }

  public String getGroupPrefixPattern()
  {
    return this.fGroupPrefixPattern;
  }

  public void setGroupPrefixPattern(String newGroupNameCreationPrefixPattern) {
    this.fGroupPrefixPattern = newGroupNameCreationPrefixPattern;
  }

  public String getGroupSuffixPattern() {
    return this.fGroupSuffixPattern;
  }

  public void setGroupSuffixPattern(String newGroupNameCreationSuffixPattern) {
    this.fGroupSuffixPattern = newGroupNameCreationSuffixPattern;
  }

  public boolean isUserSearchEnabled() {
    return this.fUserSearchEnabled;
  }

  public void setUserSearchEnabled(boolean userSearchEnabled) {
    this.fUserSearchEnabled = userSearchEnabled;
  }

  public boolean isPersonalSpaceAllowed() {
    return this.fPersonalSpaceAllowed;
  }

  public void setPersonalSpaceAllowed(boolean allowed) {
    this.fPersonalSpaceAllowed = allowed;
  }

  public String getProviderType() {
    return this.fProviderType;
  }

  public void setProviderType(String providerType) {
    this.fProviderType = providerType;
  }

  public int getMaxUserIDsLimit() {
    return this.fMaxUserIDsLimit;
  }

  public void setMaxUserIDsLimit(int maxUserIDsLimit) {
    this.fMaxUserIDsLimit = maxUserIDsLimit;
  }

  public int getMaxGroupIDsLimit() {
    return this.fMaxGroupIDsLimit;
  }

  public void setMaxGroupIDsLimit(int maxGroupIDsLimit) {
    this.fMaxGroupIDsLimit = maxGroupIDsLimit;
  }

  public String getJiraRestUrl() {
    return this.fJiraRestUrl;
  }

  public void setJiraRestUrl(String jiraRestUrl) {
    this.fJiraRestUrl = jiraRestUrl;
  }

  public String getJiraRestUsername() {
    return this.fJiraRestUsername;
  }

  public void setJiraRestUsername(String jiraRestUsername) {
    this.fJiraRestUsername = jiraRestUsername;
  }

  public String getJiraRestPassword() {
    return this.fJiraRestPassword;
  }

  public void setJiraRestPassword(String jiraRestPassword) {
    this.fJiraRestPassword = jiraRestPassword;
  }

  public String getUserManagerLocation() {
    return this.fUserManagerLocation;
  }

  public void setUserManagerLocation(String userManagerLocation) {
    this.fUserManagerLocation = userManagerLocation;
  }

  public String getAutoJoinGroups() {
    return this.fAutoJoinGroups;
  }

  public void setAutoJoinGroups(String groups) {
    this.fAutoJoinGroups = groups;
  }

  public String getDisabledUserHandling() {
    return this.fDisabledUserHandling;
  }

  public void setDisabledUserHandling(String status) {
    this.fDisabledUserHandling = status;
  }

  public String getGroupFilter() {
    return this.fGroupFilter;
  }

  public void setGroupFilter(String groupNames) {
    this.fGroupFilter = groupNames;
  }

  public boolean getGroupFilterBehavior() {
    return this.fGroupFilterBehavior;
  }

  public void setGroupFilterBehavior(boolean groupFilterBehavior) {
    this.fGroupFilterBehavior = groupFilterBehavior;
  }

  public boolean isSelectDirectories()
  {
    return this.fIsSelectDirectories;
  }

  public void setSelectDirectories(boolean isSet) {
    this.fIsSelectDirectories = isSet;
  }

  public String getUserDirectories() {
    return this.fUserDirectoryIdCsv;
  }

  public void setUserDirectories(String csvIds) {
    this.fUserDirectoryIdCsv = csvIds;
  }

  public String getExtLdapDirectories() {
    return this.fExtLdapDirectories;
  }

  public void setExtLdapDirectories(String csvIds) {
    this.fExtLdapDirectories = csvIds;
  }

  public boolean isCreateUsersEnabled()
  {
    return this.fCreateUsersEnabled;
  }

  public void setCreateUsersEnabled(boolean createUsers) {
    this.fCreateUsersEnabled = createUsers;
  }

  public String getFullNameFormat()
  {
    return this.fFullNameFormat;
  }

  public void setFullNameFormat(String fullNameFormat) {
    this.fFullNameFormat = fullNameFormat;
  }

  public boolean isHideGroupOperations() {
    return this.fHideGroupOperations;
  }

  public void setHideGroupOperations(boolean shouldHide) {
    this.fHideGroupOperations = shouldHide;
  }

  public boolean isHideUserOperations() {
    return this.fHideUserOperations;
  }

  public void setHideUserOperations(boolean shouldHide)
  {
    this.fHideUserOperations = shouldHide;
  }

  public boolean isGroupPageProcessing() {
    return this.fGroupPageProcessing;
  }

  public void setGroupPageProcessing(boolean groupPageProcessing) {
    this.fGroupPageProcessing = groupPageProcessing;
  }

  public boolean isUserPageProcessing() {
    return this.fUserPageProcessing;
  }

  public void setUserPageProcessing(boolean userPageProcessing) {
    this.fUserPageProcessing = userPageProcessing;
  }

  public boolean isIgnorePermissionCheck() {
    return this.fIgnorePermissionCheck;
  }

  public void setIgnorePermissionCheck(boolean ignorePermissionCheck) {
    this.fIgnorePermissionCheck = ignorePermissionCheck;
  }
}
