/*
 * Gathers the plugin's integration-facing managers, the host UserAccessor and the public-API space
 * managers into one component, so integration tests can reach them through a single exported
 * service. Every dependency arrives through constructor injection and is held in a final field.
 * Each getter returns that same injected instance without wrapping or copying.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.api.ITAuditingManager;
import com.jalvevik.confluence.csum.api.ITCloneManager;
import com.jalvevik.confluence.csum.api.ITConfigManager;
import com.jalvevik.confluence.csum.api.ITDlgGrpManager;
import com.jalvevik.confluence.csum.api.ITIntegrationHarness;
import com.jalvevik.confluence.csum.api.ITLDAPManager;
import com.jalvevik.confluence.csum.api.ITLicenseManager;
import com.jalvevik.confluence.csum.api.ITSpaceGroupUtil;
import com.jalvevik.confluence.csum.api.ITTaskManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITIntegrationTestHarnessImpl implements ITIntegrationHarness{

	/**
	 * All fields are final and set once in the constructor, so each getter always returns the same
	 * object for the life of this component.
	 */
	private final ITDlgGrpManager fDlgGroupManager;
	private final UserAccessor fUserAccessor;
	private final ITConfigManager fConfigManager;
	private final ITLicenseManager fLicenseManager;
	private final ITSpaceGroupUtil fGroupUtil;
	private final ITLDAPManager fLdapManager;
	private final ITCloneManager fCloneManager;
	private final ITAuditingManager fAuditingManager;
	/**
	 * Held as the concrete implementation type, not an interface, and returned as that type by its
	 * getter.
	 */
	private final ITPublicApiSpaceManagerImpl fExposedSpaceManager;
	private final ITPublicApiDlgSpaceManagerImpl fExposedDlgSpaceManager;
	private final ITTaskManager fTaskManager;

	/**
	 * The LDAP manager parameter is declared as the concrete ITLDAPManagerImpl, so injection needs
	 * that exact class, even though the field and getter use the ITLDAPManager interface.
	 */
	@Autowired
	public ITIntegrationTestHarnessImpl(ITConfigManager configMgr, 
			ITLicenseManager licenseMgr,
			ITSpaceGroupUtil groupUtil, ITDlgGrpManager dlgGroupManager,
			@ComponentImport UserAccessor userAccessor, ITLDAPManagerImpl ldapManager, ITCloneManager cloneManager, 
			ITAuditingManager auditingManager, ITPublicApiSpaceManagerImpl publicApi,
			ITPublicApiDlgSpaceManagerImpl publicApiDlg, ITTaskManager taskManager) {
		fConfigManager = configMgr;
		fLicenseManager = licenseMgr;
		fGroupUtil = groupUtil;
		fDlgGroupManager = dlgGroupManager;
		fUserAccessor = userAccessor;
		fLdapManager = ldapManager;
		fCloneManager = cloneManager;
		fAuditingManager = auditingManager;
		fExposedSpaceManager = publicApi;
		fExposedDlgSpaceManager = publicApiDlg;
		fTaskManager = taskManager;
	}
	
	@Override
	public ITConfigManager getConfigManager() {
		return fConfigManager;
	}

	@Override
	public ITLicenseManager getLicenseManager() {
		return fLicenseManager;
	}

	@Override
	public ITSpaceGroupUtil getSpaceGroupUtil() {
		return fGroupUtil;
	}

	@Override
	public ITDlgGrpManager getDlgGrpManager() {
		return fDlgGroupManager;
	}

	@Override
	public UserAccessor getUserAccessor() {
		return fUserAccessor;
	}

	@Override
	public ITLDAPManager getLDAPManager() {
		// Returns the injected ITLDAPManagerImpl seen through its interface type.
		return fLdapManager;
	}

	@Override
	public ITCloneManager getCloneManager() {
		return fCloneManager;
	}

	@Override
	public ITAuditingManager getAuditingManager() {
		return fAuditingManager;
	}

	@Override
	public ITPublicApiSpaceManagerImpl getExposedSpaceGroupManager() {
		// Returns the concrete public-API implementation so callers get its full type.
		return fExposedSpaceManager;
	}

	@Override
	public ITPublicApiDlgSpaceManagerImpl getExposedDlgSpaceGroupManager() {
		return fExposedDlgSpaceManager;
	}

	@Override
	public ITTaskManager getTaskManager() {
		// Returns the injected task manager unchanged.
		return fTaskManager;
	}
	
	
}
