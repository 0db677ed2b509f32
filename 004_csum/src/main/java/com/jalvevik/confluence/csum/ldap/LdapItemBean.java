/*
 * Holds one LDAP server configuration as a mutable bean with a JAXB root element named Ldap, so it
 * can be bound to and from XML. Every field is a plain value with a matching getter and setter
 * that does no checking. Until they are set, int fields read 0, booleans false and strings null.
 * LdapValidator copies most of these fields into an LdapDetailsDTO before it contacts the server.
 * The id, group membership attribute, full name format and validate-on-save flag are not among
 * those copied.
 */
package com.jalvevik.confluence.csum.ldap;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element name fixes the XML tag this bean is read from and written as, so changing it
 * breaks existing XML that uses the current tag.
 */
@XmlRootElement(name="Ldap")
public class LdapItemBean {

	/**
	 * fBaseDn is exposed through getBaseDN and setBaseDN, whose casing differs from the field
	 * name.
	 */
	private String fAdditionalGroupDN, fAdditionalParams, fAdditionalUserDN, fBaseDn;
	/**
	 * Setters for the port and the timeouts accept any int, including zero or negative values,
	 * because nothing in this class checks ranges.
	 */
	private int fConnectionTimeout, fPort, fResultsPerPage, fSearchTimeout;
	private String fEquivalentMailDomains, fGroupMembershipAttr, fHostname,
			fLdapConfigName, fObjectClass, fObjectFilter, fPassword;
	private String fUserEmailAttr, fUserFirstNameAttr, fUserLastNameAttr, fUserDisplayNameAttr;
	private String fTestLookupUsername, fUserPasswordAttr, fUserRDNAttr,
			fUsername, fUsernameAttr;
	/**
	 * Gives this configuration's place among others, plus its identifier. LdapValidator copies the
	 * sort order but not the id.
	 */
	private int fSortOrder, fId;
	private boolean fUsePagedResults, fUseSSL, fValidateOnSave;
	/**
	 * Stored as an int, while FULL_NAME_FORMAT below is a separate type. Nothing in this class
	 * converts between the two, so callers decide what each number means.
	 */
	private int fFullNameFormat;
	
	/**
	 * Lists two name layouts. This class itself never reads the enum.
	 */
	public enum FULL_NAME_FORMAT {
		surnameCommaLastName, firstNameSpaceLastName
	};
	
	public String getAdditionalGroupDN() {
		return fAdditionalGroupDN;
	}
	public void setAdditionalGroupDN(String additionalGroupDN) {
		fAdditionalGroupDN = additionalGroupDN;
	}
	public String getAdditionalParams() {
		return fAdditionalParams;
	}
	public void setAdditionalParams(String additionalParams) {
		fAdditionalParams = additionalParams;
	}
	public String getAdditionalUserDN() {
		return fAdditionalUserDN;
	}
	public void setAdditionalUserDN(String additionalUserDN) {
		fAdditionalUserDN = additionalUserDN;
	}
	public String getBaseDN() {
		return fBaseDn;
	}

	public void setBaseDN(String baseDN) {
		fBaseDn = baseDN;
	}

	public int getConnectionTimeout() {
		return fConnectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		fConnectionTimeout = connectionTimeout;
	}
	public String getEquivalentMailDomains() {
		return fEquivalentMailDomains;
	}

	public void setEquivalentMailDomains(String equivalentMailDomains) {
		fEquivalentMailDomains = equivalentMailDomains;
	}

	public String getGroupMembershipAttr() {
		return fGroupMembershipAttr;
	}

	public void setGroupMembershipAttr(String groupMembershipAttr) {
		fGroupMembershipAttr = groupMembershipAttr;
	}

	public String getHostname() {
		return fHostname;
	}

	public void setHostname(String hostname) {
		fHostname = hostname;
	}

	public String getLdapConfigName() {
		return fLdapConfigName;
	}

	public void setLdapConfigName(String ldapConfigName) {
		fLdapConfigName = ldapConfigName;
	}

	public String getObjectClass() {
		return fObjectClass;
	}

	public void setObjectClass(String objectClass) {
		fObjectClass = objectClass;
	}

	public String getObjectFilter() {
		return fObjectFilter;
	}

	public void setObjectFilter(String objectFilter) {
		fObjectFilter = objectFilter;
	}

	public String getPassword() {
		return fPassword;
	}

	public void setPassword(String password) {
		fPassword = password;
	}

	public int getPort() {
		return fPort;
	}

	public void setPort(int port) {
		fPort = port;
	}
	public int getResultsPerPage() {
		return fResultsPerPage;
	}

	public void setResultsPerPage(int resultsPerPage) {
		fResultsPerPage = resultsPerPage;
	}

	public int getSearchTimeout() {
		return fSearchTimeout;
	}

	public void setSearchTimeout(int searchTimeout) {
		fSearchTimeout = searchTimeout;
	}

	public String getTestLookupUsername() {
		return fTestLookupUsername;
	}

	public void setTestLookupUsername(String testLookupUsername) {
		fTestLookupUsername = testLookupUsername;
	}

	public boolean isUsePagedResults() {
		return fUsePagedResults;
	}

	public void setUsePagedResults(boolean usePagedResults) {
		fUsePagedResults = usePagedResults;
	}

	public String getUserDisplayNameAttr() {
		return fUserDisplayNameAttr;
	}

	public void setUserDisplayNameAttr(String userDisplayNameAttr) {
		fUserDisplayNameAttr = userDisplayNameAttr;
	}

	
	public String getUserEmailAttr() {
		return fUserEmailAttr;
	}

	public void setUserEmailAttr(String userEmailAttr) {
		fUserEmailAttr = userEmailAttr;
	}
	
	public String getUserFirstNameAttr() {
		return fUserFirstNameAttr;
	}

	public void setUserFirstNameAttr(String userFirstNameAttr) {
		fUserFirstNameAttr = userFirstNameAttr;
	}

	public String getUserLastNameAttr() {
		return fUserLastNameAttr;
	}

	public void setUserLastNameAttr(String userLastNameAttr) {
		fUserLastNameAttr = userLastNameAttr;
	}
	public String getUsername() {
		return fUsername;
	}

	public void setUsername(String username) {
		fUsername = username;
	}

	
	public String getUserPasswordAttr() {
		return fUserPasswordAttr;
	}

	public void setUserPasswordAttr(String userPasswordAttr) {
		fUserPasswordAttr = userPasswordAttr;
	}

	public String getUserRDNAttr() {
		return fUserRDNAttr;
	}

	public void setUserRDNAttr(String userRDNAttr) {
		fUserRDNAttr = userRDNAttr;
	}

	public String getUsernameAttr() {
		return fUsernameAttr;
	}

	public void setUsernameAttr(String attr) {
		fUsernameAttr = attr;
	}
	public int getSortOrder() {
		return fSortOrder;
	}

	public void setSortOrder(int sortOrder) {
		fSortOrder = sortOrder;
	}
	
	public int getId() {
		return fId;
	}

	public void setId(int id) {
		fId = id;
	}

	public boolean isUseSSL() {
		return fUseSSL;
	}

	public void setUseSSL(boolean use) {
		fUseSSL = use;
	}

	public int getFullNameFormat() {
		return fFullNameFormat;
	}

	public void setFullNameFormat(int format) {
		fFullNameFormat = format;
	}

	/**
	 * Uses a get prefix for a boolean, unlike isUseSSL and isUsePagedResults, so callers must use
	 * this exact accessor name.
	 */
	public boolean getValidateOnSave() {
		return fValidateOnSave;
	}

	public void setValidateOnSave(boolean shouldValidate) {
		fValidateOnSave = shouldValidate;
	}
}
