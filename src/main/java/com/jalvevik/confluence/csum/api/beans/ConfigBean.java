/*
 * Holds configuration settings of the add-on as private fields, each paired with a getter and a
 * setter that store and return the value unchanged. Nothing here validates or converts a value, or
 * relates one field to another, so a caller that needs a consistent configuration must set each
 * field itself. Any field never set keeps its Java default: false for booleans, 0 for the two
 * limits and null for every String. Strings such as the patterns, group lists and full name format
 * are held as raw text, and this class never interprets them.
 */
package com.jalvevik.confluence.csum.api.beans;

/**
 * Contains the current configuration settings of the PP-CSUM
 * addon, for example if group add/remove/rename operations are permitted etc.
 * 
 * This class does NOT write the current configuration settings to 
 * external systems, it only stores the values that are set on it.
 */
public class ConfigBean {

  /**
   * The down flag and its message are independent, since setting one leaves the other as it was.
   * The message may be null while the flag is true, and old text stays after the flag is cleared.
   */
  private boolean fPluginDown;
  private String fPluginDownMsg;
  private boolean fGroupActionsPermitted;
  private boolean fGroupAddRemovePermitted; 
  private boolean fGroupRenamePermitted;
  private boolean fRenameGlobalPermitted;       
  /**
   * The two ...Selected settings are Strings rather than booleans, so they carry whatever text the
   * caller stores and are null until set.
   */
  private String fCleanSpacePermsSelected;      
  private String fCleanPagePermsSelected;       
  private boolean fRemoveUserFromPermGrpPerm;// = removeUserFromPermissionGrpPermitted.
  private boolean fDlgGrpActPerm;             
  private boolean fShowGroupInformation;
  private String fGroupPrefixPattern;
  private String fGroupSuffixPattern;
  /**
   * Stored as plain text and not compiled here, so a malformed regular expression is not rejected
   * when it is set.
   */
  private String fGroupNameRegexp;
  private boolean fUserSearchEnabled;
  private boolean fPersonalSpaceAllowed;
  private String fProviderType;
  /**
   * Both limits accept any int, including zero or negative values, and read as 0 if never set; no
   * bound is enforced in this class.
   */
  private int fMaxUserIDsLimit;
  private int fMaxGroupIDsLimit;
  
  private String fJiraRestUrl;
  private String fJiraRestUsername;
  /**
   * Held as a plain String and returned by its getter exactly as it was set.
   */
  private String fJiraRestPassword;
  private String fUserManagerLocation;
  private String fAutoJoinGroups;
  
  private String fUserDirectories;
  private String fExtLdapDirectories;
  private String fDisabledUserHandling;
  
  /**
   * The group names are kept as one String, and this class defines no separator for several names.
   */
  private String fBlocklistGroups;
  private String fGroupFilter;
  /**
   * A boolean switch kept beside fGroupFilter: setting it does not change the filter text, and
   * setting the filter text does not change it.
   */
  private boolean fGroupFilterBehavior;
  private boolean fCreateUsersEnabled;
  /**
   * Kept as a String rather than a FULL_NAME_FORMAT value. Converting it with
   * FULL_NAME_FORMAT.valueOf is case-sensitive, so "none" maps to none, "None" throws
   * IllegalArgumentException and null throws NullPointerException.
   */
  private String fFullNameFormat;
  private boolean fHideUserOperations;
  private boolean fHideGroupOperations;
  private boolean fAllowAdminDeleteAudits;
  private boolean fGroupPageProcessing;
  private boolean fUserPageProcessing;
  private boolean fDisableFileImport;
  private boolean fDisableFileExport;
  private boolean fIgnorePermissionCheck;
  
  public boolean isPluginDown() {
    return fPluginDown;
  }
  
  public void setPluginDown(boolean down) {
    fPluginDown = down;
  }
  
  public String getPluginDownMsg() {
    return fPluginDownMsg;
  }
  
  public void setPluginDownMsg(String msg) {
    fPluginDownMsg = msg;
  }

  public boolean isGroupActionsPermitted() {
    return fGroupActionsPermitted;
  }

  public void setGroupActionsPermitted(boolean permitted) {
    fGroupActionsPermitted = permitted;
  }

  public boolean isGroupAddRemovePermitted() {
    return fGroupAddRemovePermitted;
  }

  public void setGroupAddRemovePermitted(boolean isGroupAddRemovePermitted) {
    fGroupAddRemovePermitted = isGroupAddRemovePermitted;
  }

  public boolean isGroupRenamePermitted() {
    return fGroupRenamePermitted;
  }

  public void setGroupRenamePermitted(boolean isGroupRenamePermitted) {
    fGroupRenamePermitted = isGroupRenamePermitted;
  }

  public boolean isRenameGlobalPermitted() {
    return fRenameGlobalPermitted;
  }

  public void setRenameGlobalPermitted(boolean isRenameGlobalPermitted) {
    fRenameGlobalPermitted = isRenameGlobalPermitted;
  }

  public String getCleanSpacePermsSelected() {
    return fCleanSpacePermsSelected;
  }

  public void setCleanSpacePermsSelected(String cleanSpacePermsSelected) {
    fCleanSpacePermsSelected = cleanSpacePermsSelected;
  }

  public String getCleanPagePermsSelected() {
    return fCleanPagePermsSelected;
  }

  public void setCleanPagePermsSelected(String cleanPagePermsSelected) {
    fCleanPagePermsSelected = cleanPagePermsSelected;
  }

  public boolean isRemoveUserFromPermGrpPerm() {
    return fRemoveUserFromPermGrpPerm;
  }

  public void setRemoveUserFromPermGrpPerm(boolean removeUserFromPermGrpPerm) {
    fRemoveUserFromPermGrpPerm = removeUserFromPermGrpPerm;
  }

  public boolean isDlgGrpActPerm() {
    return fDlgGrpActPerm;
  }

  public void setDlgGrpActPerm(boolean permitted) {
    fDlgGrpActPerm = permitted;
  }

  /**
   * Returns a boolean under a get prefix rather than is. The same holds for
   * getGroupFilterBehavior, getDisableFileImport and getDisableFileExport, so callers must use
   * these names as written.
   */
  public boolean getShowGroupInformation() {
    return fShowGroupInformation;
  }

  public void setShowGroupInformation(boolean showGroupInformation) {
    fShowGroupInformation = showGroupInformation;
  }
  
  public String getGroupPrefixPattern() {
    return fGroupPrefixPattern;
  }
  
  public void setGroupPrefixPattern(String prefix) {
    fGroupPrefixPattern = prefix;
  }
  
  public String getGroupSuffixPattern() {
    return fGroupSuffixPattern;
  }
  
  public void setGroupSuffixPattern(String suffix) {
    fGroupSuffixPattern = suffix;
  }
  
  public String getGroupNameRegexp() {
    return fGroupNameRegexp;
  }
  
  public void setGroupNameRegexp(String regExp) {
    fGroupNameRegexp = regExp;
  }
  
  public boolean isUserSearchEnabled() {
    return fUserSearchEnabled;
  }
  
  public void setUserSearchEnabled(boolean enabled) {
    fUserSearchEnabled = enabled;
  }
  
  public boolean isPersonalSpaceAllowed() {
    return fPersonalSpaceAllowed;
  }
  
  public void setPersonalSpaceAllowed(boolean allowed) {
    fPersonalSpaceAllowed = allowed;
  }

  public String getProviderType() {
    return fProviderType;
  }

  public void setProviderType(String type) {
    fProviderType = type;
  }
  
  public int getMaxUserIDsLimit() {
    return fMaxUserIDsLimit;
  }
  
  public void setMaxUserIDsLimit(int limit) {
    fMaxUserIDsLimit = limit;
  }
  
  public int getMaxGroupIDsLimit() {
    return fMaxGroupIDsLimit;
  }
  
  public void setMaxGroupIDsLimit(int limit) {
    fMaxGroupIDsLimit = limit;
  }

  public String getJiraRestUrl() {
    return fJiraRestUrl;
  }

  public void setJiraRestUrl(String url) {
    fJiraRestUrl = url;
  }

  public String getJiraRestUsername() {
    return fJiraRestUsername;
  }

  public void setJiraRestUsername(String username) {
    fJiraRestUsername = username;
  }

  public String getJiraRestPassword() {
    return fJiraRestPassword;
  }

  public void setJiraRestPassword(String pwd) {
    fJiraRestPassword = pwd;
  }  
  
  public String getUserManagerLocation() {
    return fUserManagerLocation;
  }
  
  public void setUserManagerLocation(String location) {
    fUserManagerLocation = location;
  }
  
  public String getAutoJoinGroups() {
    return fAutoJoinGroups;
  }

  public void setAutoJoinGroups(String groups) {
    fAutoJoinGroups = groups;
  }
  
  public void setUserDirectories(String userDirectories) {
    fUserDirectories = userDirectories;
  }
  
  public String getUserDirectories() {
    return fUserDirectories;
  }
  
  public void setExtLdapDirectories(String extLdapDirectories) {
    fExtLdapDirectories = extLdapDirectories;
  }
  
  public String getExtLdapDirectories() {
    return fExtLdapDirectories;
  }
  
  /**
   * Stores any String; no set of allowed values is checked here.
   */
  public void setDisabledUserHandling(String status) {
    fDisabledUserHandling = status;
  }
  
  public String getDisabledUserHandling() {
    return fDisabledUserHandling;
  }
   
  public String getBlocklistGroups() {
    return fBlocklistGroups;
  }

  public void setBlocklistGroups(String groupNames) {
    fBlocklistGroups = groupNames;
  }
  
  public void setGroupFilter(String groupFilter) {
    fGroupFilter = groupFilter;
  }
  
  public String getGroupFilter() {
    return fGroupFilter;
  }
  
  public void setGroupFilterBehavior(boolean groupFilterBehavior) {
    fGroupFilterBehavior = groupFilterBehavior;
  }
  
  public boolean getGroupFilterBehavior() {
    return fGroupFilterBehavior;
  }
  
  public void setCreateUsersEnabled(boolean enabled) {
    fCreateUsersEnabled = enabled;
  }
  
  public boolean isCreateUsersEnabled() {
    return fCreateUsersEnabled;
  }
  
  
  /**
   * Format of the full name to compose.
   *
   */
  public enum FULL_NAME_FORMAT {
    /**
     * Constant names are lower case with underscores, and name() returns them exactly as spelled
     * here. A stored full name format string must match one of them character for character to
     * convert.
     */
    none, 
    lastname_firstnoun, 
    lastname_lastnoun, 
    lastname_exludes_firstnoun
  }
  
  public String getFullNameFormat() {
    return fFullNameFormat;
  }
  
  public void setFullNameFormat(String fullNameFormat) {
    fFullNameFormat = fullNameFormat;
  }
  
  public boolean isHideUserOperations() {
    return fHideUserOperations;
  }
  
  public void setHideUserOperations(boolean shouldHide) {
    fHideUserOperations = shouldHide;
  }
  
  public boolean isHideGroupOperations() {
    return fHideGroupOperations;
  }
  
  public void setHideGroupOperations(boolean shouldHide) {
    fHideGroupOperations = shouldHide;
  }
  
  
  public boolean isAllowAdminDeleteAudits() {
    return fAllowAdminDeleteAudits;
  }
  
  public void setAllowAdminDeleteAudits(boolean allowPermission) {
    fAllowAdminDeleteAudits = allowPermission;
  }
  
  public void setUserPageProcessing(boolean enabled) {
    fUserPageProcessing = enabled;
  }

  public boolean isUserPageProcessing() {
    return fUserPageProcessing;
  }
  
  public void setGroupPageProcessing(boolean enabled) {
    fGroupPageProcessing = enabled;
  }

  public boolean isGroupPageProcessing() {
    return fGroupPageProcessing;
  }

  /**
   * The file import and export switches are separate booleans, and each stays false until its own
   * setter is called.
   */
  public boolean getDisableFileImport() {
    return fDisableFileImport;
  }

  public void setDisableFileImport(boolean disableFileImport) {
    this.fDisableFileImport = disableFileImport;
  }

  public boolean getDisableFileExport() {
    return fDisableFileExport;
  }

  public void setDisableFileExport(boolean disableFileExport) {
    this.fDisableFileExport = disableFileExport;
  }

  public boolean isIgnorePermissionCheck() {
    return fIgnorePermissionCheck;
  }

  /**
   * Only records the value; nothing in this class reads it to skip or change any check.
   */
  public void setIgnorePermissionCheck(boolean ignore) {
    fIgnorePermissionCheck = ignore;
  }
}
