package com.jalvevik.confluence.csum.ldap;

import com.atlassian.user.User;

/**
 * User details as imported from LDAP
 */
public interface ICSUMUser {

	String getUserId();

	void setUserId(String attr);

	String getFullName();

	String getEmail();

	void setEmail(String attr);

	String getFirstName();

	void setFirstName(String attr);

	String getLastName();

	void setLastName(String attr);

	JemhUserNameFormat getFullNameFormat();

	void setFullNameFormat(JemhUserNameFormat attr);

	String[] getProxyAddresses();

	void setProxyAddresses(String[] attr);

	/**
	 * Display name metadata attribute on LDAP profile
	 * 
	 * @return name from directory attribute
	 */
	String getDisplayName();

	void setDisplayName(String attr);

	/**
	 * Disabled account metadata attribute on AD/LDAP profile
	 * 
	 * @return true if non-blank value exists
	 */
	boolean isUserEnabled();

	void setUserEnabled(boolean userEnabled);

	/**
	 * User object ( POJO ) created
	 * 
	 * @return Confluence User
	 */
	User getUser();

	String[] getObjectClasses();

	void setObjectClasses(String[] objectClass);

	/**
	 * This enumerates the possible formats that the full user name can be entered in
	 * on the user entry page.
	 *
	 */
	public static enum JemhUserNameFormat {
		/**
		 * LAST_NAME_COMMA_FIRST_NAME reads as "Last, First", FIRST_NAME_SPACE_LAST_NAME as "First
		 * Last", and ID_ONLY uses the user ID alone.
		 */
		LAST_NAME_COMMA_FIRST_NAME, FIRST_NAME_SPACE_LAST_NAME, ID_ONLY
	}
}
