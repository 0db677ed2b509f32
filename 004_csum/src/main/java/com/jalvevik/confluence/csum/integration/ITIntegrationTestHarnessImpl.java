/*
 * Gathers the transaction-wrapped managers and the user accessor into one exported service, so
 * integration tests can reach them through a single ITIntegrationHarness lookup. It holds no logic
 * of its own: each getter returns the instance injected through the constructor, and these fields
 * are final and never reassigned.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.api.ITConfigManager;
import com.jalvevik.confluence.csum.api.ITDlgGrpManager;
import com.jalvevik.confluence.csum.api.ITImportManager;
import com.jalvevik.confluence.csum.api.ITIntegrationHarness;
import com.jalvevik.confluence.csum.api.ITLDAPManager;
import com.jalvevik.confluence.csum.api.ITLicenseManager;
import com.jalvevik.confluence.csum.api.ITSpaceGroupUtil;
import com.jalvevik.confluence.csum.api.ITTaskManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maps internal tx-wrapped components to publicly exposed interfaces for integration tests.
 */
@ExportAsService
@Component
public class ITIntegrationTestHarnessImpl implements ITIntegrationHarness {

	private final ITDlgGrpManager fDlgGroupManager;
	private final UserAccessor fUserAccessor;
	private final ITConfigManager fConfigManager;
	private final ITLicenseManager fLicenseManager;
	private final ITSpaceGroupUtil fGroupUtil;
	private final ITLDAPManager fLdapManager;
	private final ITImportManager fImportManager;
	/**
	 * Held as concrete classes rather than interfaces, and returned that way by the two overridden
	 * getters.
	 */
	private final ITPublicApiSpaceManagerImpl fExposedSpaceManager;
	private final ITPublicApiDlgSpaceManagerImpl fExposedDlgSpaceManager;
	private final ITTaskManager fTaskManager;

	/**
	 * The directory manager parameter is typed as the concrete ITLDAPManagerImpl, but it is stored
	 * and returned through the ITLDAPManager interface.
	 */
	@Autowired
	public ITIntegrationTestHarnessImpl(
			ITConfigManager configMgr,
			ITLicenseManager licenseMgr,
			ITSpaceGroupUtil groupUtil,
			ITDlgGrpManager dlgGroupManager,
			@ComponentImport UserAccessor userAccessor,
			ITLDAPManagerImpl ldapManager,
			ITImportManager importManager,
			ITPublicApiSpaceManagerImpl publicApi,
			ITPublicApiDlgSpaceManagerImpl publicApiDlg,
			ITTaskManager taskManager) {
		this.fConfigManager = configMgr;
		this.fLicenseManager = licenseMgr;
		this.fGroupUtil = groupUtil;
		this.fDlgGroupManager = dlgGroupManager;
		this.fUserAccessor = userAccessor;
		this.fLdapManager = ldapManager;
		this.fImportManager = importManager;
		this.fExposedSpaceManager = publicApi;
		this.fExposedDlgSpaceManager = publicApiDlg;
		this.fTaskManager = taskManager;
	}

	public ITConfigManager getConfigManager() {
		return fConfigManager;
	}

	public ITLicenseManager getLicenseManager() {
		return fLicenseManager;
	}

	public ITSpaceGroupUtil getSpaceGroupUtil() {
		return fGroupUtil;
	}

	public ITDlgGrpManager getDlgGrpManager() {
		return this.fDlgGroupManager;
	}

	public UserAccessor getUserAccessor() {
		return fUserAccessor;
	}

	public ITLDAPManager getLDAPManager() {
		return fLdapManager;
	}

	public ITImportManager getImportManager() {
		return fImportManager;
	}

	@Override
	public ITPublicApiSpaceManagerImpl getExposedSpaceGroupManager() {
		return fExposedSpaceManager;
	}

	@Override
	public ITPublicApiDlgSpaceManagerImpl getExposedDlgSpaceGroupManager() {
		return fExposedDlgSpaceManager;
	}

	public ITTaskManager getTaskManager() {
		return fTaskManager;
	}

}
