/*
 * Gathers the test-facing managers into one exported service, so an integration test can reach
 * every helper through a single object. All ten collaborators are injected once through the
 * constructor and kept in final fields. Each getter returns the injected instance itself, with no
 * lookup, copying or lazy creation, so repeated calls give the same object.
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
import com.jalvevik.confluence.csum.api.ITSpaceGroupUtil;
import com.jalvevik.confluence.csum.api.ITTaskManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * integration test harness
 */
@ExportAsService
@Component
public class ITIntegrationTestHarnessImpl implements ITIntegrationHarness {

    /**
     * Each field is set once in the constructor and never reassigned, so the harness holds no
     * state beyond these references.
     */
    private final ITDlgGrpManager fDlgGroupManager;
    private final UserAccessor fUserAccessor;
    private final ITConfigManager fConfigManager;
    private final ITSpaceGroupUtil fGroupUtil;
    private final ITLDAPManager fLdapManager;
    private final ITCloneManager fCloneManager;
    private final ITAuditingManager fAuditingManager;
    private final ITPublicApiSpaceManagerImpl fExposedSpaceManager;
    private final ITPublicApiDlgSpaceManagerImpl fExposedDlgSpaceManager;
    private final ITTaskManager fTaskManager;
    
    @Autowired
    public ITIntegrationTestHarnessImpl (ITConfigManager configMgr, ITSpaceGroupUtil groupUtil, ITDlgGrpManager dlgGroupManager, @ComponentImport UserAccessor userAccessor, ITLDAPManagerImpl ldapManager, ITCloneManager cloneManager, ITAuditingManager auditingManager, ITPublicApiSpaceManagerImpl publicApi, ITPublicApiDlgSpaceManagerImpl publicApiDlg, ITTaskManager taskManager) {
        this.fConfigManager = configMgr;
        this.fGroupUtil = groupUtil;
        this.fDlgGroupManager = dlgGroupManager;
        this.fUserAccessor = userAccessor;
        // Kept under the interface type, so getLDAPManager exposes only interface methods even
        // though the concrete class was injected.
        this.fLdapManager = ldapManager;
        this.fCloneManager = cloneManager;
        this.fAuditingManager = auditingManager;
        this.fExposedSpaceManager = publicApi;
        this.fExposedDlgSpaceManager = publicApiDlg;
        this.fTaskManager = taskManager;
    }
    
    @Override
    public ITConfigManager getConfigManager() {
        return this.fConfigManager;
    }

    @Override
    public ITSpaceGroupUtil getSpaceGroupUtil() {
        return this.fGroupUtil;
    }

    @Override
    public ITDlgGrpManager getDlgGrpManager() {
        return this.fDlgGroupManager;
    }

    @Override
    public UserAccessor getUserAccessor() {
        return this.fUserAccessor;
    }
    
    @Override
    public ITLDAPManager getLDAPManager() {
        return this.fLdapManager;
    }

    @Override
    public ITCloneManager getCloneManager() {
        return this.fCloneManager;
    }

    @Override
    public ITAuditingManager getAuditingManager() {
        return this.fAuditingManager;
    }

    /**
     * Unlike most getters this one returns the concrete implementation class, so callers can reach
     * methods that are not on an interface.
     */
    @Override
    public ITPublicApiSpaceManagerImpl getExposedSpaceGroupManager() {
        return this.fExposedSpaceManager;
    }

    /**
     * Returns the concrete class as well, matching the type the constructor received.
     */
    @Override
    public ITPublicApiDlgSpaceManagerImpl getExposedDlgSpaceGroupManager() {
        return this.fExposedDlgSpaceManager;
    }

    @Override
    public ITTaskManager getTaskManager() {
        return this.fTaskManager;
    }
}
