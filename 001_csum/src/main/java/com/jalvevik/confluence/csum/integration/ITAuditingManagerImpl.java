/*
 * Wraps the audit storage service for integration tests, so that each call works on the audit
 * records of one space or on all of them. Counts and the latest-status lookup read the same array
 * from getAuditEvents, and create and delete calls pass straight through.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.ITAuditingManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * implementation of test auditing manager
 */
@ExportAsService
@Component
public class ITAuditingManagerImpl implements ITAuditingManager {
    
    private final ICSUMActiveObjectService fAos;

    @Autowired
    public ITAuditingManagerImpl (ICSUMActiveObjectService aos) {
        this.fAos = aos;
    }

    @Override
    public int getNumberOfAuditEventsForSpace(Space space) {
        // A null array from the service counts as empty, so a space with no stored events gives 0.
        CSUMAuditEntity[] auditEntities = fAos.getAuditEvents(space);
        if (auditEntities == null) {
            auditEntities = new CSUMAuditEntity[0];
        }
        return auditEntities.length;
    }
    
    @Override
    public void createAuditEntityForSpace(Space space) {
        fAos.createAuditEntityForSpace(space);
    }

    @Override
    public void createOldAuditEntityForSpace(Space space) {
        fAos.createOldAuditEntityForSpace(space);
    }

    @Override
    public void deleteAllAuditEntities() {
        fAos.deleteAllAuditEntities(0);
    }

    @Override
    public void attemptDeleteOldSpaceAuditHistory(Space space) {
        fAos.deleteAuditEntities(space, 30);
    }
    
    @Override
    public String getLatestAuditStatusForSpace(Space space) {
        // Returned as is when the service yields null or an empty array.
        String result = "invalid";
        CSUMAuditEntity[] auditEntities = fAos.getAuditEvents(space);
        if (auditEntities != null && auditEntities.length != 0) {
            // The first element is taken as the latest, so the result depends on the order
            // getAuditEvents returns its entries.
            CSUMAuditEntity latestAuditEntity = auditEntities[0];
            result = latestAuditEntity.getEventOutcome();
        }
        return result;
    }

}
