/*
 * Holds one LDAP configuration's settings, copied from an ICSUMLdapConfigEntityDef when the bean
 * is constructed. The constructor reads each setting through the source's getters and falls back
 * to null, 0 or false when the source is null. The configuration id, by contrast, always comes
 * from the separate aCfgId argument. Getters return the captured fields, and every setter has an
 * empty body, so none of the class's own methods changes a value after construction. The class
 * implements Serializable, so all field values, the password included, belong to its serialized
 * form.
 */
package com.jalvevik.confluence.csum.action.beans;

import com.jalvevik.confluence.csum.ao.defs.ICSUMLdapConfigEntityDef;

import java.io.Serializable;

/**
 * Unlike UIConfigBean, these fields are not final, though only the constructor assigns them.
 */
public class UILdapConfigBean implements ICSUMLdapConfigEntityDef, Serializable {
  private String fAdditionalGroupDN;
  private String fAdditionalParams;
  private String fAdditionalUserDN;
  private String fBaseDn;
  private int fConnectionTimeout;
  private String fGroupMembershipAttr;
  private String fHostname;
  private String fLdapConfigName;
  private String fObjectClass;
  private String fObjectFilter;
  private String fPassword;
  private String fPreferredUserDir;
  private int fPort;
  private int fResultsPerPage;
  private int fSearchTimeout;
  private String fTestLookupUsername;
  private boolean fUsePagedResults;
  private String fUserDisplayNameAttr;
  private String fUserEmailAttr;
  private String fUserFirstNameAttr;
  private String fUserLastNameAttr;
  private String fUsername;
  private String fUserPasswordAttr;
  private String fUserRDNAttr;
  private String fUsernameAttr;
  private int fSortOrder;
  private int fId;
  private boolean fUseSSL;
  private boolean fValidateOnSave;

  /**
   * aCfgId sets fId whether or not aCfg is null. For example, new UILdapConfigBean(null, 7) yields
   * getLdapConfigId() 7; port, timeouts, results per page and sort order are 0, useSSL and
   * validateOnSave are false, and all strings are null.
   */
  public UILdapConfigBean(ICSUMLdapConfigEntityDef aCfg, int aCfgId) {
    // A single null test shared by every assignment; each new field needs its own default here, or
    // a null source will throw NullPointerException.
    boolean lDoUseDfltCfg = (aCfg == null);

    this.fAdditionalGroupDN = lDoUseDfltCfg ? null : aCfg.getAdditionalGroupDN();
    this.fAdditionalParams = lDoUseDfltCfg ? null : aCfg.getAdditionalParams();
    this.fAdditionalUserDN = lDoUseDfltCfg ? null : aCfg.getAdditionalUserDN();
    // The source accessor is getBaseDN(), matched by this class's getBaseDN(); only the field uses
    // the Dn spelling.
    this.fBaseDn = lDoUseDfltCfg ? null : aCfg.getBaseDN();
    this.fConnectionTimeout = lDoUseDfltCfg ? 0 : aCfg.getConnectionTimeout();
    this.fGroupMembershipAttr = lDoUseDfltCfg ? null : aCfg.getGroupMembershipAttr();
    this.fHostname = lDoUseDfltCfg ? null : aCfg.getHostname();
    this.fLdapConfigName = lDoUseDfltCfg ? null : aCfg.getLdapConfigName();
    this.fObjectClass = lDoUseDfltCfg ? null : aCfg.getObjectClass();
    this.fObjectFilter = lDoUseDfltCfg ? null : aCfg.getObjectFilter();
    // Stored as the source returns it and handed out unchanged by getPassword().
    this.fPassword = lDoUseDfltCfg ? null : aCfg.getPassword();
    this.fPreferredUserDir = lDoUseDfltCfg ? null : aCfg.getPreferredUserDir();
    this.fPort = lDoUseDfltCfg ? 0 : aCfg.getPort();
    this.fResultsPerPage = lDoUseDfltCfg ? 0 : aCfg.getResultsPerPage();
    this.fSearchTimeout = lDoUseDfltCfg ? 0 : aCfg.getSearchTimeout();
    this.fTestLookupUsername = lDoUseDfltCfg ? null : aCfg.getTestLookupUsername();
    this.fUsePagedResults = lDoUseDfltCfg ? false : aCfg.getUsePagedResults();
    this.fUserDisplayNameAttr = lDoUseDfltCfg ? null : aCfg.getUserDisplayNameAttr();
    this.fUserEmailAttr = lDoUseDfltCfg ? null : aCfg.getUserEmailAttr();
    this.fUserFirstNameAttr = lDoUseDfltCfg ? null : aCfg.getUserFirstNameAttr();
    this.fUserLastNameAttr = lDoUseDfltCfg ? null : aCfg.getUserLastNameAttr();
    this.fUserPasswordAttr = lDoUseDfltCfg ? null : aCfg.getUserPasswordAttr();
    this.fUserRDNAttr = lDoUseDfltCfg ? null : aCfg.getUserRDNAttr();
    this.fUsername = lDoUseDfltCfg ? null : aCfg.getUsername();
    this.fUsernameAttr = lDoUseDfltCfg ? null : aCfg.getUsernameAttr();

    this.fSortOrder = lDoUseDfltCfg ? 0 : aCfg.getSortOrder();
    // Taken only from aCfgId and never read from aCfg, so the id is set even when the rest of the
    // settings fall back to defaults.
    this.fId = aCfgId;
    this.fUseSSL = lDoUseDfltCfg ? false : aCfg.isUseSSL();
    this.fValidateOnSave = lDoUseDfltCfg ? false : aCfg.getValidateOnSave();
  }

  //---- Getter/setters ----//
  
  public String getAdditionalGroupDN() {
    return this.fAdditionalGroupDN;
  }

  public void setAdditionalGroupDN(String aAdditionalGroupDN) {
  }

  public String getAdditionalParams() {
    return this.fAdditionalParams;
  }

  public void setAdditionalParams(String aAdditionalParams) {
  }

  public String getAdditionalUserDN() {
    return this.fAdditionalUserDN;
  }

  public void setAdditionalUserDN(String aAdditionalUserDN) {
  }

  public String getBaseDN() {
    return this.fBaseDn;
  }

  public void setBaseDN(String aBaseDN) {
  }

  public int getConnectionTimeout() {
    return this.fConnectionTimeout;
  }

  public void setConnectionTimeout(int aConnectionTimeout) {
  }

  public String getGroupMembershipAttr() {
    return this.fGroupMembershipAttr;
  }

  public void setGroupMembershipAttr(String aGroupMembershipAttr) {
  }

  public String getHostname() {
    return this.fHostname;
  }

  public void setHostname(String aHostname) {
  }

  public String getLdapConfigName() {
    return this.fLdapConfigName;
  }

  public void setLdapConfigName(String aLdapConfigName) {
  }

  public String getObjectClass() {
    return this.fObjectClass;
  }

  public void setObjectClass(String aObjectClass) {
  }

  public String getObjectFilter() {
    return this.fObjectFilter;
  }

  public void setObjectFilter(String aObjectFilter) {
  }

  public String getPassword() {
    return this.fPassword;
  }

  public void setPassword(String aPassword) {
  }

  public int getPort() {
    return this.fPort;
  }

  public void setPort(int aPort) {
  }

  public int getResultsPerPage() {
    return this.fResultsPerPage;
  }

  public void setResultsPerPage(int aResultsPerPage) {
  }

  public int getSearchTimeout() {
    return this.fSearchTimeout;
  }

  public void setSearchTimeout(int aSearchTimeout) {
  }

  public String getTestLookupUsername() {
    return this.fTestLookupUsername;
  }

  public void setTestLookupUsername(String aTestLookupUsername) {
  }

  public boolean getUsePagedResults() {
    return this.fUsePagedResults;
  }

  public void setUsePagedResults(boolean aUsePagedResults) {
  }

  public String getUserDisplayNameAttr() {
    return this.fUserDisplayNameAttr;
  }

  public void setUserDisplayNameAttr(String aUserDisplayNameAttr) {
  }

  public String getUserEmailAttr() {
    return this.fUserEmailAttr;
  }

  public void setUserEmailAttr(String aUserEmailAttr) {
  }

  public String getUserFirstNameAttr() {
    return this.fUserFirstNameAttr;
  }

  public void setUserFirstNameAttr(String aUserFirstNameAttr) {
  }

  public String getUserLastNameAttr() {
    return this.fUserLastNameAttr;
  }

  public void setUserLastNameAttr(String aUserLastNameAttr) {
  }

  public String getUsername() {
    return this.fUsername;
  }

  public void setUsername(String aUsername) {
  }

  public String getUserPasswordAttr() {
    return this.fUserPasswordAttr;
  }

  public void setUserPasswordAttr(String aUserPasswordAttr) {
  }

  public String getPreferredUserDir() {
    return this.fPreferredUserDir;
  }

  public void setPreferredUserDir(String aPreferredUserDir) {
  }

  public String getUserRDNAttr() {
    return this.fUserRDNAttr;
  }

  public void setUserRDNAttr(String aUserRDNAttr) {
  }

  public String getUsernameAttr() {
    return this.fUsernameAttr;
  }

  public void setUsernameAttr(String aUsernameAttr) {
  }

  public int getSortOrder() {
    return this.fSortOrder;
  }

  public void setSortOrder(int aSortOrder) {
  }

  /**
   * Returns the aCfgId that was passed to the constructor.
   */
  public int getLdapConfigId() {
    return this.fId;
  }

  /**
   * Empty like the other setters: setLdapConfigId(9) leaves getLdapConfigId() returning the
   * constructor's aCfgId.
   */
  public void setLdapConfigId(int aLdapConfigId) {
  }

  public boolean isUseSSL() {
    return this.fUseSSL;
  }

  public void setUseSSL(boolean aUseSSL) {
  }

  public boolean getValidateOnSave() {
    return this.fValidateOnSave;
  }

  /**
   * The last setter also has an empty body, so getValidateOnSave() keeps its constructed value.
   */
  public void setValidateOnSave(boolean aValidateOnSave) {
  }
}
