/*
 * Holds one LDAP configuration: connection details, credentials, timeouts and paging, search bases
 * and filters, and the attribute names that map directory entries onto user fields. Every value
 * sits in a private field with a plain getter and setter, and nothing is validated or derived
 * except the full-name format, which is kept as an enum ordinal. With no XmlAccessorType here,
 * JAXB uses its default access and binds public getter and setter pairs under the root element
 * "Ldap".
 */
package com.jalvevik.confluence.csum.api.beans;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Ldap")
public class LdapItemBean
{
    /**
     * Only a constant's ordinal is kept in fFullNameFormat, so reordering or inserting constants
     * here changes what stored numbers mean: today 0 is SURNAME_COMMA_LAST_NAME and 1 is
     * FIRST_NAME_SPACE_LAST_NAME.
     */
    public enum FULL_NAME_FORMAT
    {
        SURNAME_COMMA_LAST_NAME,
        FIRST_NAME_SPACE_LAST_NAME
    }

    /**
     * Each field is written only through its setter; no constructor is declared, so the default
     * one leaves every field at its Java default of null, 0 or false.
     */
    private String fHostname;
    private String fLdapConfigName;
    private int fResultsPerPage;
    /**
     * Defaults to 0, the ordinal of SURNAME_COMMA_LAST_NAME, so a bean whose setter never runs
     * reports that format.
     */
    private int fFullNameFormat = FULL_NAME_FORMAT.SURNAME_COMMA_LAST_NAME.ordinal();
    private String fUserEmailAttr;
    private String fUserFirstNameAttr;
    private String fUserLastNameAttr;
    private String fUserPasswordAttr;
    private String fUsernameAttr;
    private String fUserRDNAttr;
    private String fUsername;
    private String fTestLookupUsername;
    private String fPassword;
    private int fPort;
    private String fUserDisplayNameAttr;
    private String fAdditionalParams;
    private int fSearchTimeout;
    private String fEquivalentMailDomains;
    private String fAdditionalUserDN;
    private String fAdditionalGroupDN;
    private String fBaseDn;
    private String fObjectClass;
    private String fObjectFilter;
    private String fGroupMembershipAttr;
    private int fConnectionTimeout;
    /**
     * Boolean flags start false, so paged results and SSL stay off until their setters run.
     */
    private boolean fUsePagedResults;
    private String fProxyAddressesAttr;
    private String fDistlistFilter;
    private String fDistlistExpandAttr;
    private int fSortOrder;
    /**
     * fId and fSortOrder start at 0 and are never checked, so two beans left unset share id 0 and
     * sort order 0.
     */
    private int fId;
    private boolean fUseSSL;


    /**
     * Accessor names differ from field names: the dlFilter and dlExpandAttr accessors use
     * fDistlistFilter and fDistlistExpandAttr, and the baseDN accessors use fBaseDn, so binding by
     * accessors sees names taken from the methods, such as dlFilter and baseDN.
     */
    public void setDlFilter(String dlFilter_)
    {
        fDistlistFilter = dlFilter_;
    }

    public String getDlFilter()
    {
        return fDistlistFilter;
    }

    public void setDlExpandAttr(String dlExpand_)
    {
        fDistlistExpandAttr = dlExpand_;
    }

    public String getDlExpandAttr()
    {
        return fDistlistExpandAttr;
    }

    public void setAdditionalGroupDN(String additionalGroupDN_)
    {
        fAdditionalGroupDN = additionalGroupDN_;
    }

    public String getAdditionalGroupDN()
    {
        return fAdditionalGroupDN;
    }

    public void setAdditionalParams(String additionalParams_)
    {
        fAdditionalParams = additionalParams_;
    }

    public String getAdditionalParams()
    {
        return fAdditionalParams;
    }

    public void setAdditionalUserDN(String additionalUserDN_)
    {
        fAdditionalUserDN = additionalUserDN_;
    }

    public String getAdditionalUserDN()
    {
        return fAdditionalUserDN;
    }

    public void setBaseDN(String baseDN_)
    {
        fBaseDn = baseDN_;
    }

    public String getBaseDN()
    {
        return fBaseDn;
    }

    /**
     * Timeouts, port and results per page are stored as given with no range check, so 0 or a
     * negative value passes through unchanged; nothing here fixes a unit for the timeouts.
     */
    public void setConnectionTimeout(int connectionTimeout_)
    {
        fConnectionTimeout = connectionTimeout_;
    }

    public int getConnectionTimeout()
    {
        return fConnectionTimeout;
    }
    
    public void setSortOrder(int sortOrder_)
    {
        fSortOrder = sortOrder_;
    }

	public int getSortOrder()
	{
		return fSortOrder;
	}

	public void setId(int id_)
	{
		this.fId = id_;
	}

	public int getId()
	{
		return fId;
	}

	public boolean isUsePagedResults()
	{
		return fUsePagedResults;
	}

	public String getObjectClass()
	{
		return fObjectClass;
	}

	public String getObjectFilter()
	{
		return fObjectFilter;
	}

	public String getUserEmailAttr()
	{
		return fUserEmailAttr;
	}

	public String getLdapConfigName()
	{
		return fLdapConfigName;
	}

	public String getHostname()
	{
		return fHostname;
	}

	public String getUsernameAttr()
	{
		return fUsernameAttr;
	}

	public String getUserRDNAttr()
	{
		return fUserRDNAttr;
	}

	public String getTestLookupUsername()
	{
		return fTestLookupUsername;
	}

	public String getUserFirstNameAttr()
	{
		return fUserFirstNameAttr;
	}

	public String getUserLastNameAttr()
	{
		return fUserLastNameAttr;
	}

	public String getUserDisplayNameAttr()
	{
		return fUserDisplayNameAttr;
	}

	public String getUserPasswordAttr()
	{
		return fUserPasswordAttr;
	}

	public String getEquivalentMailDomains()
	{
		return fEquivalentMailDomains;
	}

	public int getResultsPerPage()
	{
		return fResultsPerPage;
	}

	public String getUsername()
	{
		return fUsername;
	}

	public String getPassword()
	{
		return fPassword;
	}

	public int getPort()
	{
		return fPort;
	}

	public String getGroupMembershipAttr()
	{
		return fGroupMembershipAttr;
	}

	public int getSearchTimeout()
	{
		return fSearchTimeout;
	}

	public String getProxyAddressesAttr()
	{
		return fProxyAddressesAttr;
	}

	public void setUseSSL(boolean useSSL_)
	{
		this.fUseSSL = useSSL_;
	}

	public boolean isUseSSL()
	{
		return fUseSSL;
	}

	public void setLdapConfigName(String ldapConfigName_)
	{
		fLdapConfigName = ldapConfigName_;
	}

	public void setHostname(String hostname_)
	{
		fHostname = hostname_;
	}

	public void setUsernameAttr(String usernameAttr_)
	{
		fUsernameAttr = usernameAttr_;
	}

	public void setUserRDNAttr(String userRDNAttr_)
	{
		fUserRDNAttr = userRDNAttr_;
	}

	public void setTestLookupUsername(String testLookupUsername_)
	{
		fTestLookupUsername = testLookupUsername_;
	}

	public void setUserEmailAttr(String userEmailAttr_)
	{
		fUserEmailAttr = userEmailAttr_;
	}

	public void setUserFirstNameAttr(String userFirstNameAttr_)
	{
		fUserFirstNameAttr = userFirstNameAttr_;
	}

	public void setUserLastNameAttr(String userLastNameAttr_)
	{
		fUserLastNameAttr = userLastNameAttr_;
	}

	public void setUserDisplayNameAttr(String userDisplayNameAttr_)
	{
		fUserDisplayNameAttr = userDisplayNameAttr_;
	}

	public void setUserPasswordAttr(String userPasswordAttr_)
	{
		fUserPasswordAttr = userPasswordAttr_;
	}

	public void setEquivalentMailDomains(String equivalentMailDomains_)
	{
		fEquivalentMailDomains = equivalentMailDomains_;
	}

	public void setUsername(String username_)
	{
		fUsername = username_;
	}

	public void setPassword(String password_)
	{
		fPassword = password_;
	}

	public void setPort(int port_)
	{
		fPort = port_;
	}

	public void setResultsPerPage(int resultsPerPage_)
	{
		fResultsPerPage = resultsPerPage_;
	}

	public void setGroupMembershipAttr(String groupMembershipAttr_)
	{
		fGroupMembershipAttr = groupMembershipAttr_;
	}

	public void setSearchTimeout(int searchTimeout_)
	{
		fSearchTimeout = searchTimeout_;
	}

	public void setUsePagedResults(boolean usePagedResults_)
	{
		fUsePagedResults = usePagedResults_;
	}

	public void setObjectClass(String objectClass_)
	{
		fObjectClass = objectClass_;
	}

	public void setObjectFilter(String objectFilter_)
	{
		fObjectFilter = objectFilter_;
	}

	public void setProxyAddressesAttr(String proxyAddressesAttr_)
	{
		fProxyAddressesAttr = proxyAddressesAttr_;
	}

	// Stored as the ordinal of FULL_NAME_FORMAT.
	public int getFullNameFormat()
	{
		// Returns the raw int, so callers compare it with a constant's ordinal() or index
		// FULL_NAME_FORMAT.values() to get the constant back; a stored 1 maps to values()[1],
		// FIRST_NAME_SPACE_LAST_NAME.
		return fFullNameFormat;
	}

	public void setFullNameFormat(FULL_NAME_FORMAT fullNameFormat_)
	{
		// Takes the enum but keeps only its ordinal, so getter and setter differ in type; passing
		// null throws NullPointerException here.
		fFullNameFormat = fullNameFormat_.ordinal();
	}
}
