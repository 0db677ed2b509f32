package com.jalvevik.confluence.csum.api;

import java.io.UnsupportedEncodingException;

/**
 * Interface to the License manager class.
 * 
 *
 */
public interface ITLicenseManager {
	
	/**
	 * Gets the license from LDAP and installs it in the Db.
	 * @return		boolean	 True if license installed, False otherwise
	 * @throws UnsupportedEncodingException		Unsupported encoding exception
	 */
	boolean installLicense() throws UnsupportedEncodingException;

	/**
	 * Check if a license has been installed.
	 * @return	boolean		true if license is installed, false otherwise
	 * @throws UnsupportedEncodingException		Unsupported encoding exception
	 */
	boolean isLicenseInstalled() throws UnsupportedEncodingException;
}
