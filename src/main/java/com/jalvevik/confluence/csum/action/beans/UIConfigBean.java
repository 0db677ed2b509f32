/*
 * Captures a configuration entity's values once, at construction, into final fields, so UI code
 * can read them through the same ICSUMConfigEntityDef interface the entity implements. The
 * constructor pulls each value through the source's getters. When the source is null, each boolean
 * field gets false, each string gets null and both numeric limits get 0. Getters return only these
 * captured fields, so later changes to the source entity do not show through. No state is shared
 * between instances, and no call order is required after construction.
 */
package com.jalvevik.confluence.csum.action.beans;

import com.jalvevik.confluence.csum.ao.defs.ICSUMConfigEntityDef;

/**
 * Read-only snapshot of a configuration entity; all setters are no-ops.
 */
public class UIConfigBean implements ICSUMConfigEntityDef {
  /**
   * With no source, both plugin-down fields take their defaults, so a bean built from null answers
   * false from isPluginDown() and null from getPluginDownMsg().
   */
  private final boolean fPluginDown;
  private final String fPluginDownMsg;
  
  private final boolean fGroupActionsPermitted;
  private final boolean fGroupAddRemovePermitted;
  private final boolean fGroupRenamePermitted;
  private final boolean fRenameGlobalPermitted;

  /**
   * String selections are held exactly as the source returns them; nothing here parses or
   * validates them, so callers see the entity's stored format, or null when the bean was built
   * from null.
   */
  private final String fCleanSpacePermsSelected;
  private final String fCleanPagePermsSelected;
  
  private final boolean fRemoveUserFromPermGrpPerm;
  private final boolean fDlgGrpActPerm;
  private final boolean fShowGroupInformation;

  /**
   * Patterns and the regexp are kept as plain strings; nothing here compiles or checks them, so an
   * invalid regexp surfaces only where some caller uses it.
   */
  private final String fGroupPrefixPattern;
  private final String fGroupSuffixPattern;
  private final String fGroupNameRegexp;

  private final boolean fUserSearchEnabled;

  private final boolean fPersonalSpaceAllowed;

  /**
   * The constructor copies these ints unchanged, negative values included, and uses 0 when the
   * source is null; any range rules belong to the source and to callers.
   */
  private final int fMaxUserIDsLimit;
  private final int fMaxGroupIDsLimit;

  private final String fAutoJoinGroups;

  private final boolean fIsSelectDirectories;
  /**
   * Filled from getUserDirectories() and returned by getUserDirectories(); the field name and the
   * accessor name differ but carry the same value.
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

  private final String fJiraRestUrl;
  private final String fJiraRestUsername;
  /**
   * Stored as the source returns it, with no masking, and handed out unchanged by
   * getJiraRestPassword().
   */
  private final String fJiraRestPassword;
  private final String fProviderType;
  private final String fUserManagerLocation;
  
  /**
   * Copies each value from aCfg, or uses defaults when aCfg is null. For example, new
   * UIConfigBean(null) gives isGroupActionsPermitted() false, getGroupFilter() null and
   * getMaxGroupIDsLimit() 0. With a non-null source, each getter of aCfg is called once, in field
   * order, so an exception from any one of them aborts construction.
   */
  public UIConfigBean(ICSUMConfigEntityDef aCfg) {
    // Computed once so that every assignment tests the same flag instead of dereferencing aCfg. A
    // newly added field needs its own ternary with a default, or a null source will throw
    // NullPointerException.
    boolean lDoUseDfltCfg = (aCfg == null);

    this.fPluginDown = lDoUseDfltCfg ? false : aCfg.isPluginDown();
    this.fPluginDownMsg = lDoUseDfltCfg ? null : aCfg.getPluginDownMsg();
    
    this.fGroupActionsPermitted = lDoUseDfltCfg ? false : aCfg.isGroupActionsPermitted();
    this.fGroupAddRemovePermitted = lDoUseDfltCfg ? false : aCfg.isGroupAddRemovePermitted();
    this.fGroupRenamePermitted = lDoUseDfltCfg ? false : aCfg.isGroupRenamePermitted();
    this.fRenameGlobalPermitted = lDoUseDfltCfg ? false : aCfg.isRenameGlobalPermitted();
    
    this.fCleanSpacePermsSelected = lDoUseDfltCfg ? null : aCfg.getCleanSpacePermsSelected();
    this.fCleanPagePermsSelected = lDoUseDfltCfg ? null : aCfg.getCleanPagePermsSelected();
    
    this.fRemoveUserFromPermGrpPerm = lDoUseDfltCfg ? false : aCfg.isRemoveUserFromPermGrpPerm();
    this.fDlgGrpActPerm = lDoUseDfltCfg ? false : aCfg.isDlgGrpActPerm();
    // The source exposes this boolean through a get-prefixed accessor, as it does for
    // getGroupFilterBehavior and the file import/export flags, so the names here mirror the
    // interface.
    this.fShowGroupInformation = lDoUseDfltCfg ? false : aCfg.getShowGroupInformation();

    this.fGroupPrefixPattern = lDoUseDfltCfg ? null : aCfg.getGroupPrefixPattern();
    this.fGroupSuffixPattern = lDoUseDfltCfg ? null : aCfg.getGroupSuffixPattern();
    this.fGroupNameRegexp = lDoUseDfltCfg ? null : aCfg.getGroupNameRegexp();

    this.fUserSearchEnabled = lDoUseDfltCfg ? false : aCfg.isUserSearchEnabled();

    this.fPersonalSpaceAllowed = lDoUseDfltCfg ? false : aCfg.isPersonalSpaceAllowed();

    this.fMaxUserIDsLimit = lDoUseDfltCfg ? 0 : aCfg.getMaxUserIDsLimit();
    this.fMaxGroupIDsLimit = lDoUseDfltCfg ? 0 : aCfg.getMaxGroupIDsLimit();

    this.fAutoJoinGroups = lDoUseDfltCfg ? null : aCfg.getAutoJoinGroups();

    this.fIsSelectDirectories = lDoUseDfltCfg ? false : aCfg.isSelectDirectories();
    this.fUserDirectoryIdCsv = lDoUseDfltCfg ? null : aCfg.getUserDirectories();
    this.fExtLdapDirectories = lDoUseDfltCfg ? null : aCfg.getExtLdapDirectories();
    
    this.fCreateUsersEnabled = lDoUseDfltCfg ? false : aCfg.isCreateUsersEnabled();

    this.fDisabledUserHandling = lDoUseDfltCfg ? null : aCfg.getDisabledUserHandling();
    this.fBlocklistGroups = lDoUseDfltCfg ? null : aCfg.getBlocklistGroups();
    
    this.fGroupFilter = lDoUseDfltCfg ? null : aCfg.getGroupFilter();
    this.fGroupFilterBehavior = lDoUseDfltCfg ? false : aCfg.getGroupFilterBehavior();
    
    this.fFullNameFormat = lDoUseDfltCfg ? null : aCfg.getFullNameFormat();
    
    this.fHideUserOperations = lDoUseDfltCfg ? false : aCfg.isHideUserOperations();
    this.fHideGroupOperations = lDoUseDfltCfg ? false : aCfg.isHideGroupOperations();
    
    // The getter drops the field's Is prefix: isAllowAdminDeleteAudits() returns
    // fIsAllowAdminDeleteAudits.
    this.fIsAllowAdminDeleteAudits = lDoUseDfltCfg ? false : aCfg.isAllowAdminDeleteAudits();
    
    this.fGroupPageProcessing = lDoUseDfltCfg ? false : aCfg.isGroupPageProcessing();
    this.fUserPageProcessing = lDoUseDfltCfg ? false : aCfg.isUserPageProcessing();
    this.fIgnorePermissionCheck = lDoUseDfltCfg ? false : aCfg.isIgnorePermissionCheck();
    
    this.fDisableFileImport = lDoUseDfltCfg ? false : aCfg.getDisableFileImport();
    this.fDisableFileExport = lDoUseDfltCfg ? false : aCfg.getDisableFileExport();

    this.fJiraRestUrl = lDoUseDfltCfg ? null : aCfg.getJiraRestUrl();
    this.fJiraRestUsername = lDoUseDfltCfg ? null : aCfg.getJiraRestUsername();
    this.fJiraRestPassword = lDoUseDfltCfg ? null : aCfg.getJiraRestPassword();
    this.fProviderType = lDoUseDfltCfg ? null : aCfg.getProviderType();
    this.fUserManagerLocation = lDoUseDfltCfg ? null : aCfg.getUserManagerLocation();
  }

  //---- Getters ----//

  public boolean isPluginDown() {
    // Each getter returns only the field captured by the constructor; none of them consults the
    // source entity again.
    return this.fPluginDown;
  }

  @Override
  public String getPluginDownMsg() {
    return this.fPluginDownMsg;
  }

  public boolean isGroupActionsPermitted() {
    return this.fGroupActionsPermitted;
  }

  @Override
  public boolean isGroupAddRemovePermitted() {
    return this.fGroupAddRemovePermitted;
  }

  @Override
  public boolean isGroupRenamePermitted() {
    return this.fGroupRenamePermitted;
  }

  public boolean isRenameGlobalPermitted() {
    return this.fRenameGlobalPermitted;
  }

  @Override
  public String getCleanSpacePermsSelected() {
    return fCleanSpacePermsSelected;
  }

  @Override
  public String getCleanPagePermsSelected() {
    return fCleanPagePermsSelected;
  }

  public boolean isRemoveUserFromPermGrpPerm() {
    return fRemoveUserFromPermGrpPerm;
  }

  public boolean isDlgGrpActPerm() {
    return fDlgGrpActPerm;
  }

  @Override
  public boolean getShowGroupInformation() {
    return fShowGroupInformation;
  }

  @Override
  public String getGroupPrefixPattern() {
    return this.fGroupPrefixPattern;
  }
  
  @Override
  public String getGroupSuffixPattern() {
    return this.fGroupSuffixPattern;
  }
  
  @Override
  public String getGroupNameRegexp() {
    return this.fGroupNameRegexp;
  }

  @Override
  public boolean isCreateUsersEnabled() {
    return this.fCreateUsersEnabled;
  }
  
  @Override
  public boolean isUserSearchEnabled() {
    return this.fUserSearchEnabled;
  }

  @Override
  public String getFullNameFormat() {
    return fFullNameFormat;
  }

  @Override
  public boolean isPersonalSpaceAllowed() {
  	return fPersonalSpaceAllowed;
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
  public boolean isHideUserOperations() {
    return fHideUserOperations;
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
  public boolean getDisableFileImport() {
    return fDisableFileImport;
  }

  @Override
  public boolean getDisableFileExport() {
    return fDisableFileExport;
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
  public String getProviderType() {
    return fProviderType;
  }

  @Override
  public String getUserManagerLocation() {
    return fUserManagerLocation;
  }

  //---Setters---//

  public void setPluginDown(boolean aPluginDown) {
  }

  /**
   * Setter bodies are empty, so writing then reading gives back the captured value. For example,
   * setMaxUserIDsLimit(50) on a bean built from null still leaves getMaxUserIDsLimit() at 0.
   */
  public void setPluginDownMsg(String aPluginDownMsg) {
  }

  public void setGroupActionsPermitted(boolean aGroupActionsPermitted) {
  }

  public void setGroupAddRemovePermitted(boolean aGroupAddRemovePermitted) {
  }

  public void setGroupRenamePermitted(boolean aGroupRenamePermitted) {
  }

  public void setRenameGlobalPermitted(boolean aRenameGlobalPermitted) {
  }

  public void setCleanSpacePermsSelected(String aCleanSpacePermsSelected) {
  }

  public void setCleanPagePermsSelected(String aCleanPagePermsSelected) {
  }

  public void setRemoveUserFromPermGrpPerm(boolean aRemoveUserFromPermGrpPerm) {
  }

  public void setDlgGrpActPerm(boolean aDlgGrpActPerm) {
  }

  public void setShowGroupInformation(boolean 
      displayGroupInformation) {
  }  

  public void setGroupPrefixPattern(String aNewGroupNamePrefixPattern) {
  }
  
  public void setGroupSuffixPattern(String aNewGroupNameSuffixPattern) {
  }
  
  public void setGroupNameRegexp(String aNewGroupNameRegexp) {
  }

  public void setCreateUsersEnabled(boolean aEnabled) {
  }

  @Override
  public void setUserSearchEnabled(boolean aEnabled) {
  }

  @Override
  public void setFullNameFormat(String aFormat) {
  }

  public void setPersonalSpaceAllowed(boolean aAllowed) {
  }

  public void setMaxUserIDsLimit(int aMaxUserIDsLimit) {
  }

  public void setMaxGroupIDsLimit(int aMaxGroupIDsLimit) {
  }
  
  @Override
  public void setAutoJoinGroups(String aAutoJoinGroups) {
  }

  @Override
  public void setDisabledUserHandling(String aStatus) {
  }
  
  @Override
  public void setBlocklistGroups(String aGroupNames) {
  }

  @Override
  public void setGroupFilter(String aGroupName) {
  }

  @Override
  public void setGroupFilterBehavior(boolean aGroupBehavior) {
  }

  public void setHideUserOperations(boolean aShouldHide) {
  }

  public void setHideGroupOperations(boolean aShouldHide) {
  }
  
  @Override
  public void setAllowAdminDeleteAudits(boolean aIsAllowAdminDeleteAudits) {
  }

  @Override
  public void setGroupPageProcessing(boolean aGroupPageProcessing) {
  }

  @Override
  public void setUserPageProcessing(boolean aUserPageProcessing) {
  }

  @Override
  public void setIgnorePermissionCheck(boolean aIgnorePermissionCheck) {
  }

  @Override
  public void setSelectDirectories(boolean aInSet) {
  }

  @Override
  public void setUserDirectories(String aDirectoryIdCsv) {
  }

  @Override
  public void setExtLdapDirectories(String aLdapConfigIdCsv) {
  }

  @Override
  public void setDisableFileImport(boolean disableFileImport) {
  }

  @Override
  public void setDisableFileExport(boolean disableFileExport) {
  }

  @Override
  public void setJiraRestUrl(String aUrl) {
  }

  @Override
  public void setJiraRestUsername(String aUsername) {
  }

  @Override
  public void setJiraRestPassword(String aPassword) {
  }

  @Override
  public void setProviderType(String aProviderType) {
  }

  /**
   * Last of the setters. Because the class is concrete, any setter added to ICSUMConfigEntityDef
   * must be implemented here as well, or the class will not compile.
   */
  @Override
  public void setUserManagerLocation(String aLocation) {
  }
}
