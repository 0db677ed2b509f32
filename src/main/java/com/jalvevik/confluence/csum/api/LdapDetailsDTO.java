/*
 * Mutable bean that carries one LDAP directory configuration: connection settings, the attribute
 * names used to read users and groups, paging and timeout numbers, Dl settings, and bookkeeping
 * values such as id and sort order. The @XmlRootElement annotation names its XML root element
 * Ldap, and ITLDAPManager.installConfig returns this type from an XML stream. Setters store values
 * without checks, so every range or null rule belongs to the callers. The fields are independent
 * of each other, and no order of setter calls is needed.
 */
package com.jalvevik.confluence.csum.api;

import java.util.Map;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DTO holding the ldap details. All methods should be self explanatory
 *
 */
@XmlRootElement(name = "Ldap") 
public class LdapDetailsDTO {

	public static final Logger LOG = LoggerFactory.getLogger(LdapDetailsDTO.class);
	
    /**
     * Reference fields start as null and primitive fields as 0 or false until set, so readers must
     * handle the unset case.
     */
    private String fLdapConfigName;
    private String fLdapHostname;
    /**
     * Any int is stored here, including 0 when never set; no port range is enforced.
     */
    private int fLdapPort;
    private boolean fLdapUseSSL;
    private String fLdapUsername;
    private String fLdapPassword;
    private String fLdapBaseDN;
    private String fLdapAdditionalUserDN;
    private String fLdapAdditionalGroupDN;
    private String fLdapObjectClass;
    private String fLdapObjectFilter;
    private String fLdapUserAttr;
    private String fLdapUserRDNAttr;
    private String fLdapUserFirstNameAttr;
    private String fLdapUserLastNameAttr;
    private String fLdapUserDisplayNameAttr;
    private String fLdapUserEmailAttr;
    private String fLdapUserPasswordAttr;
    /**
     * Paging and timeout values are plain ints stored as given; no check here ties
     * fLdapResultsPerPage to fLdapUsePagedResults or rejects 0 or negative numbers.
     */
    private boolean fLdapUsePagedResults;
    private int fLdapResultsPerPage;
    private int fLdapSearchTimeout;
    private int fLdapConnectionTimeout;
    /**
     * Stored and returned by reference with no copy, so a caller that later changes its map also
     * changes this configuration; ITLDAPManager.validateLdapConfigurationValid takes extra
     * parameters separately as Properties text.
     */
    private Map<String, String> fLdapAdditionalParams;
    private String fLdapTestLookupUsername;
   
    /**
     * Only the ordinal of a constant is kept in fFullNameFormat, so reordering or inserting
     * constants changes the meaning of every value already stored.
     */
    public enum FULL_NAME_FORMAT {
		SURNAME_COMMA_LAST_NAME,
		FIRST_NAME_SPACE_LAST_NAME
    }
    
    /**
     * Defaults to ordinal 0, the first constant, when no format is set.
     */
    private int fFullNameFormat = FULL_NAME_FORMAT.SURNAME_COMMA_LAST_NAME.ordinal();
    
    private String fGroupMembershipAttr;
    
    private String fEquivalentMailDomains;
    
    private String fProxyAddressesAttr;
    
    private String fDistlistFilter;
    private String fDistlistExpandAttr;
	
	private int fEntityID;
	private int fSortOrder;
	
	/**
	 * Held as uncompiled text; nothing here checks that it is a valid regular expression.
	 */
	private String fDlAddressRegexp;

	private Long fPreferredUserDirectoryForCreate;

    private boolean fValidateOnSave;

	/**
	 * The Dl accessors read and write fDistlistFilter and fDistlistExpandAttr, whose names differ
	 * from the accessor names, so trace use through the accessors.
	 */
	public void setDlFilter(String pFilter){
		fDistlistFilter  = pFilter;
	}
	
	public String getDlFilter(){
		return fDistlistFilter;
	}
	
	/**
	 * Despite the parameter name pFilter, this sets the expand attribute, not the filter.
	 */
	public void setDlExpandAttr(String pFilter){
		fDistlistExpandAttr  = pFilter;
	}
	
	public String getDlExpandAttr(){
		return fDistlistExpandAttr;
	}
    
    public String getLdapConfigName() {
        return fLdapConfigName;
    }

    public void setLdapConfigName(String ldapConfigName) {
        fLdapConfigName = ldapConfigName;
    }

    public String getLdapHostname() {
        return fLdapHostname;
    }

    public void setLdapHostname(String ldapHostname) {
        fLdapHostname = ldapHostname;
    }

    public int getLdapPort() {
        return fLdapPort;
    }

    public void setLdapPort(int ldapPort) {
        fLdapPort = ldapPort;
    }

    public boolean isLdapUseSSL() {
        return fLdapUseSSL;
    }

    public void setLdapUseSSL(boolean ldapUseSSL) {
        fLdapUseSSL = ldapUseSSL;
    }

    public String getLdapUsername() {
        return fLdapUsername;
    }

    public void setLdapUsername(String ldapUsername) {
        fLdapUsername = ldapUsername;
    }

    public String getLdapPassword() {
        return fLdapPassword;
    }

    /**
     * Stored and returned exactly as given, with no encoding or transformation.
     */
    public void setLdapPassword(String ldapPassword) {
        fLdapPassword = ldapPassword;
    }

    public String getLdapBaseDN() {
        return fLdapBaseDN;
    }

    public void setLdapBaseDN(String ldapBaseDN) {
        fLdapBaseDN = ldapBaseDN;
    }

    public String getLdapAdditionalUserDN() {
        return fLdapAdditionalUserDN;
    }

    public void setLdapAdditionalUserDN(String ldapAdditionalUserDN) {
        fLdapAdditionalUserDN = ldapAdditionalUserDN;
    }

    public String getLdapAdditionalGroupDN() {
        return fLdapAdditionalGroupDN;
    }

    public void setLdapAdditionalGroupDN(String ldapAdditionalGroupDN) {
        fLdapAdditionalGroupDN = ldapAdditionalGroupDN;
    }

    public String getLdapObjectClass() {
        return fLdapObjectClass;
    }

    public void setLdapObjectClass(String ldapObjectClass) {
        fLdapObjectClass = ldapObjectClass;
    }

    public String getLdapObjectFilter() {
        return fLdapObjectFilter;
    }

    public void setLdapObjectFilter(String ldapObjectFilter) {
        fLdapObjectFilter = ldapObjectFilter;
    }

    public String getLdapUserAttr() {
        return fLdapUserAttr;
    }

    public void setLdapUserAttr(String ldapUserAttr) {
        fLdapUserAttr = ldapUserAttr;
    }

    public String getLdapUserRDNAttr() {
        return fLdapUserRDNAttr;
    }

    public void setLdapUserRDNAttr(String ldapUserRDNAttr) {
        fLdapUserRDNAttr = ldapUserRDNAttr;
    }

    public String getLdapUserFirstNameAttr() {
        return fLdapUserFirstNameAttr;
    }

    public void setLdapUserFirstNameAttr(String ldapUserFirstNameAttr) {
        fLdapUserFirstNameAttr = ldapUserFirstNameAttr;
    }

    public String getLdapUserLastNameAttr() {
        return fLdapUserLastNameAttr;
    }

    public void setLdapUserLastNameAttr(String ldapUserLastNameAttr) {
        fLdapUserLastNameAttr = ldapUserLastNameAttr;
    }

    public String getLdapUserDisplayNameAttr() {
        return fLdapUserDisplayNameAttr;
    }

    public void setLdapUserDisplayNameAttr(String ldapUserDisplayNameAttr) {
        fLdapUserDisplayNameAttr = ldapUserDisplayNameAttr;
    }

    public String getLdapUserEmailAttr() {
        return fLdapUserEmailAttr;
    }

    public void setLdapUserEmailAttr(String ldapUserEmailAttr) {
        fLdapUserEmailAttr = ldapUserEmailAttr;
    }

    public String getLdapUserPasswordAttr() {
        return fLdapUserPasswordAttr;
    }

    public void setLdapUserPasswordAttr(String ldapUserPasswordAttr) {
        fLdapUserPasswordAttr = ldapUserPasswordAttr;
    }

    public boolean isLdapUsePagedResults() {
        return fLdapUsePagedResults;
    }

    public void setLdapUsePagedResults(boolean ldapUsePagedResults) {
        fLdapUsePagedResults = ldapUsePagedResults;
    }

    public int getLdapResultsPerPage() {
        return fLdapResultsPerPage;
    }

    public void setLdapResultsPerPage(int ldapResultsPerPage) {
        fLdapResultsPerPage = ldapResultsPerPage;
    }

    public int getLdapSearchTimeout() {
        return fLdapSearchTimeout;
    }

    public void setLdapSearchTimeout(int ldapSearchTimeout) {
        fLdapSearchTimeout = ldapSearchTimeout;
    }

    public int getLdapConnectionTimeout() {
        return fLdapConnectionTimeout;
    }

    public void setLdapConnectionTimeout(int ldapConnectionTimeout) {
        fLdapConnectionTimeout = ldapConnectionTimeout;
    }

    public Map<String, String> getLdapAdditionalParams() {
        return fLdapAdditionalParams;
    }

    public void setLdapAdditionalParams(Map<String, String> ldapAdditionalParams) {
        fLdapAdditionalParams = ldapAdditionalParams;
    }

    
    public String getLdapTestLookupUsername() {
        return fLdapTestLookupUsername;
    }

    public void setLdapTestLookupUsername(String ldapTestLookupUsername) {
        fLdapTestLookupUsername = ldapTestLookupUsername;
    }

	/**
	 * Returns the raw ordinal rather than the enum; compare it with a constant's ordinal() or
	 * index FULL_NAME_FORMAT.values() to recover the constant.
	 */
	public int getFullNameFormat() {
		return fFullNameFormat;
	}

	/**
	 * Stores iFormat.ordinal(), so passing null throws NullPointerException.
	 */
	public void setFullNameFormat(FULL_NAME_FORMAT iFormat){
		fFullNameFormat  = iFormat.ordinal();
	}

	/**
	 * Writes fGroupMembershipAttr even though the accessor names say LdapUserGroupMembershipAttr.
	 */
	public void setLdapUserGroupMembershipAttr(String pAttrUserGroupMembership) {
		this.fGroupMembershipAttr = pAttrUserGroupMembership;
	}

	public String getLdapUserGroupMembershipAttr() {
		return fGroupMembershipAttr;
	}

	public void setEquivalentMailDomains(String pEquivalentDomains) {
		this.fEquivalentMailDomains = pEquivalentDomains;
	}
	
	/**
	 * Splits the stored text on each comma and trims every piece, so " example.com , example.org"
	 * gives ["example.com", "example.org"]. String.split drops trailing empty pieces, so
	 * "example.com," gives one entry, but an inner one stays: "example.com, ,example.org" gives
	 * three entries, the middle one empty after trimming. Returns null, not an empty array, when
	 * nothing was set, and builds a new array on every call.
	 */
	public String[] getEquivalentMailDomains() {
		String[] iEquivalentDomains = null;
		if (fEquivalentMailDomains != null) {
			iEquivalentDomains = fEquivalentMailDomains.split(",");
			for(int i=0;i<iEquivalentDomains.length;i++) {
				iEquivalentDomains[i] = iEquivalentDomains[i].trim();
			}
		}
		return iEquivalentDomains;
		
	}
	/**
	 * Stores into fProxyAddressesAttr; the parameter named pAttrMailAlias is that same value.
	 */
	public void setLdapProxyAddressesAttr(String pAttrMailAlias) {
		this.fProxyAddressesAttr = pAttrMailAlias;
	}
	
	public String getLdapProxyAddressesAttr() {
		return fProxyAddressesAttr;
	}

	/**
	 * Returns fEntityID, which stays 0 until setID is called.
	 */
	public int getID() {
		return fEntityID;
	}

	/**
	 * @param pEntityID the fEntityID to set
	 */
	public void setID(int pEntityID) {
		this.fEntityID = pEntityID;
	}
	
	/**
	 * Any int is stored as given, duplicates and negatives included.
	 */
	public void setSortOrder(int pSortOrder) {
		fSortOrder = pSortOrder;
	}

	public int getSortOrder() {
		return fSortOrder;
	}

	public String getDlAddressRegexp() {
		return fDlAddressRegexp;
	}

	public void setDlAddressRegexp(String pGroupAddressRegexp) {
		this.fDlAddressRegexp = pGroupAddressRegexp;
	}

	/**
	 * Boxed Long, so unlike the primitive fields it can be null; callers must check before
	 * unboxing.
	 */
	public Long getPreferredUserDirectoryForCreate()
	{
		return fPreferredUserDirectoryForCreate;
	}

	public void setPreferredUserDirectoryForCreate(Long pPreferredUserDirectoryForCreate)
	{
		this.fPreferredUserDirectoryForCreate = pPreferredUserDirectoryForCreate;
	}

    /**
     * Boolean getter named with get rather than is, unlike isLdapUseSSL and isLdapUsePagedResults.
     */
    public boolean getValidateOnSave() {
        return fValidateOnSave;
    }

    public void setValidateOnSave(boolean pValidateOnSave) {
        this.fValidateOnSave = pValidateOnSave;
    }
}
