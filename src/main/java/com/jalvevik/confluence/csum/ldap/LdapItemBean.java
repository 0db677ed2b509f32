/*
 * Plain holder for one LDAP configuration in its XML form, with root element Ldap. exportLDAPAsXml
 * fills it from a stored entity and marshals it. restoreLDAPFromXml unmarshals it and passes it to
 * createLdapConfig, so it carries the properties of the entity definition it implements. JAXB
 * binds it through public getter and setter pairs under the default access type, so the private
 * f-prefixed field names play no part in the XML. Properties missing from a document keep Java
 * defaults: null for strings, 0 for ints and false for booleans.
 */
package com.jalvevik.confluence.csum.ldap;

import com.jalvevik.confluence.csum.ao.defs.ICSUMLdapConfigEntityDef;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Ldap")
public class LdapItemBean implements ICSUMLdapConfigEntityDef {

  	private String fAdditionalGroupDN;
	private String fAdditionalParams;
	private String fAdditionalUserDN;
	private String fBaseDn;
	private int fConnectionTimeout;
	private String fEquivalentMailDomains;
	private String fGroupMembershipAttr;
	private String fHostname;
	private String fLdapConfigName;
	private String fObjectClass;
	private String fObjectFilter;
	/**
	 * fPassword and fUsername stay null when exportLDAPAsXml fills the bean, because it skips
	 * both. JAXB writes no element for a null property, so exported XML carries neither value.
	 */
	private String fPassword;
	private String fPreferredUserDir;
	private int fPort;
	private int fResultsPerPage;
	private int fSearchTimeout;
	/**
	 * Unlike the bind credentials, the test lookup username is copied on export and appears in the
	 * XML.
	 */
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
	/**
	 * Sort order and id are ints with no null state, so each reads as 0 when the document omits
	 * it.
	 */
	private int fSortOrder;
    private int fId;
	private boolean fUseSSL;
    private boolean fValidateOnSave;

	@Override
	public String getAdditionalGroupDN() {
		return fAdditionalGroupDN;
	}

	@Override
	public void setAdditionalGroupDN(String additionalGroupDN) {
		this.fAdditionalGroupDN = additionalGroupDN;
	}

	@Override
	public String getAdditionalParams() {
		return fAdditionalParams;
	}

	@Override
	public void setAdditionalParams(String additionalParams) {
		this.fAdditionalParams = additionalParams;
	}

	@Override
	public String getAdditionalUserDN() {
		return fAdditionalUserDN;
	}

	@Override
	public void setAdditionalUserDN(String additionalUserDN) {
		this.fAdditionalUserDN = additionalUserDN;
	}

	/**
	 * The getter spells the name as baseDN while the field is fBaseDn. The property name comes
	 * from the getter and setter, not from the field.
	 */
	@Override
	public String getBaseDN() {
		return fBaseDn;
	}

	@Override
	public void setBaseDN(String baseDN) {
		this.fBaseDn = baseDN;
	}

	@Override
	public int getConnectionTimeout() {
		return fConnectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout) {
		this.fConnectionTimeout = connectionTimeout;
	}

	public String getEquivalentMailDomains() {
		return fEquivalentMailDomains;
	}

	public void setEquivalentMailDomains(String equivalentMailDomains) {
		this.fEquivalentMailDomains = equivalentMailDomains;
	}

	@Override
	public String getGroupMembershipAttr() {
		return fGroupMembershipAttr;
	}

	@Override
	public void setGroupMembershipAttr(String groupMembershipAttr) {
		this.fGroupMembershipAttr = groupMembershipAttr;
	}

	@Override
	public String getHostname() {
		return fHostname;
	}

	@Override
	public void setHostname(String hostname) {
		this.fHostname = hostname;
	}

	@Override
	public String getLdapConfigName() {
		return fLdapConfigName;
	}

	@Override
	public void setLdapConfigName(String ldapConfigName) {
		this.fLdapConfigName = ldapConfigName;
	}

	@Override
	public String getObjectClass() {
		return fObjectClass;
	}


	@Override
	public void setObjectClass(String objectClass) {
		this.fObjectClass = objectClass;
	}

	@Override
	public String getObjectFilter() {
		return fObjectFilter;
	}

	@Override
	public void setObjectFilter(String objectFilter) {
		this.fObjectFilter = objectFilter;
	}

	@Override
	public String getPassword() {
		return fPassword;
	}

	@Override
	public void setPassword(String password) {
		this.fPassword = password;
	}

	@Override
	public int getPort() {
		return fPort;
	}

	@Override
	public void setPort(int port) {
		this.fPort = port;
	}

	@Override
	public int getResultsPerPage() {
		return fResultsPerPage;
	}

	@Override
	public void setResultsPerPage(int resultsPerPage) {
		this.fResultsPerPage = resultsPerPage;
	}

	@Override
	public int getSearchTimeout() {
		return fSearchTimeout;
	}

	@Override
	public void setSearchTimeout(int searchTimeout) {
		this.fSearchTimeout = searchTimeout;
	}

	@Override
	public String getTestLookupUsername() {
		return fTestLookupUsername;
	}

	@Override
	public void setTestLookupUsername(String testLookupUsername) {
		this.fTestLookupUsername = testLookupUsername;
	}

	/**
	 * A boolean read with a get prefix rather than is. Bean introspection and JAXB accept this
	 * form, so it still maps to the usePagedResults property.
	 */
	@Override
	public boolean getUsePagedResults() {
		return fUsePagedResults;
	}


	@Override
	public void setUsePagedResults(boolean usePagedResults) {
		this.fUsePagedResults = usePagedResults;
	}

	@Override
	public String getUserDisplayNameAttr() {
		return fUserDisplayNameAttr;
	}

	@Override
	public void setUserDisplayNameAttr(String userDisplayNameAttr) {
		this.fUserDisplayNameAttr = userDisplayNameAttr;
	}

	@Override
	public String getUserEmailAttr() {
		return fUserEmailAttr;
	}

	@Override
	public void setUserEmailAttr(String userEmailAttr) {
		this.fUserEmailAttr = userEmailAttr;
	}

	@Override
	public String getUserFirstNameAttr() {
		return fUserFirstNameAttr;
	}


	@Override
	public void setUserFirstNameAttr(String userFirstNameAttr) {
		this.fUserFirstNameAttr = userFirstNameAttr;
	}

	@Override
	public String getUserLastNameAttr() {
		return fUserLastNameAttr;
	}

	@Override
	public void setUserLastNameAttr(String userLastNameAttr) {
		this.fUserLastNameAttr = userLastNameAttr;
	}

	@Override
	public String getUsername() {
		return fUsername;
	}

	@Override
	public void setUsername(String username) {
		this.fUsername = username;
	}

	@Override
	public String getUserPasswordAttr() {
		return fUserPasswordAttr;
	}

	@Override
	public void setUserPasswordAttr(String userPasswordAttr) {
		this.fUserPasswordAttr = userPasswordAttr;
	}

	@Override
	public String getPreferredUserDir() {
		return fPreferredUserDir;
	}

	/**
	 * The parameter is named userDirId, but it fills fPreferredUserDir.
	 */
	@Override
	public void setPreferredUserDir(String userDirId) {
		this.fPreferredUserDir = userDirId;
	}


	@Override
	public String getUserRDNAttr() {
		return fUserRDNAttr;
	}

	@Override
	public void setUserRDNAttr(String userRDNAttr) {
		this.fUserRDNAttr = userRDNAttr;
	}

	@Override
	public String getUsernameAttr() {
		return fUsernameAttr;
	}

	@Override
	public void setUsernameAttr(String attr) {
		this.fUsernameAttr = attr;
	}

	@Override
	public int getSortOrder() {
		return fSortOrder;
	}

	@Override
	public void setSortOrder(int sortOrder) {
		this.fSortOrder = sortOrder;
	}

    public int getId() {
        return fId;
    }

    public void setId(int id) {
        this.fId = id;
    }

	/**
	 * A boolean getter with the is prefix, which maps to the useSSL property.
	 */
	@Override
	public boolean isUseSSL() {
		return fUseSSL;
	}

	@Override
	public void setUseSSL(boolean use) {
		this.fUseSSL = use;
	}

	/**
	 * Like getUsePagedResults, this is a get-prefixed boolean, bound as validateOnSave.
	 */
	@Override
	public boolean getValidateOnSave() {
		return fValidateOnSave;
	}

	@Override
	public void setValidateOnSave(boolean shouldValidate) {
        this.fValidateOnSave = shouldValidate;
	}
}
