package com.jalvevik.confluence.csum.api;

import com.atlassian.confluence.user.UserAccessor;

/**
 * 
 * Interface for the CSUM manager classes.
 * 
 *
 */
public interface ITIntegrationHarness {

	/**
	 * Get ConfigManager instance
	 * @return ITConfigManager		The config manager
	 */
	ITConfigManager getConfigManager();

	/**
	 * Get license manager class
	 * @return ITLicenseManager		The license manager
	 */
	ITLicenseManager getLicenseManager();

	/**
	 * Get SpaceGroup Util instance
	 * @return ITSpaceGroupUtil		The SpaceGroup manager
	 */
	ITSpaceGroupUtil getSpaceGroupUtil();

	/**
	 * @return ITDlgGrpManager		The DLG Group manager
	 */
	ITDlgGrpManager getDlgGrpManager();

	/**
	 * Get the confluence user accessor.
	 * @return UserAccessor			The UserAccessor object
	 */
	UserAccessor getUserAccessor();

	/**
	 * Get LDAP Manager instance
	 * @return ITLDAPManager	The LDAP manager
	 */
	ITLDAPManager getLDAPManager();

	/**
	 * Get the Cloner instance
	 * @return ITCloneManager	The Cloner object
	 */
	ITCloneManager getCloneManager();

	/**
	 * Get the Auditing Manager instance
	 * @return ITAuditingManager	The auditing manager
	 */
	ITAuditingManager getAuditingManager();

	/**
	 * Gets the public Space Manager for managing the spacegroups
	 * @return ITPublicCSUMSpaceGroupManager	The spacegroup manager
	 */
	ITPublicCSUMSpaceGroupManager getExposedSpaceGroupManager();

	/**
	 * Gets the public DLG Manager
	 * @return ITPublicCSUMDlgSpaceGroupManager	The public DLG manager
	 */
	ITPublicCSUMDlgSpaceGroupManager getExposedDlgSpaceGroupManager();

	/**
	 * Gets the task manager.
	 * @return ITTaskManager	The task manager
	 */
	ITTaskManager getTaskManager();
}
