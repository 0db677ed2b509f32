/*
 * Exposes per-space audit operations to integration callers by delegating each call to the Active
 * Objects service inside a transaction. Counting and latest-status lookups both read the full
 * event array for a space. Deletions pass either zero or the default retention period as the
 * days-to-keep argument.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.ITAuditingManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITAuditingManagerImpl implements ITAuditingManager {

	private ICSUMActiveObjectService fAos;
	private TransactionTemplate fTxTemplate;

	@Autowired
	public ITAuditingManagerImpl(ICSUMActiveObjectService aos, @ComponentImport TransactionTemplate txTemplate)
	{
		fAos = aos;
		fTxTemplate = txTemplate;
	}
	
	@Override
	public int getNumberOfAuditEventsForSpace(Space space) {
		// A null array from the service is treated as empty, so the count is 0 rather than an
		// exception.
		return fTxTemplate.execute(() -> {
			CSUMAuditEntity[] auditEntities = fAos.getAuditEvents(space);
			
			if (auditEntities == null) {
				auditEntities = new CSUMAuditEntity[0];
			}
			
			return auditEntities.length;
		});
	}

	@Override
	public void createAuditEntityForSpace(Space space) {
		fTxTemplate.execute(() -> {
			fAos.createAuditEntityForSpace(space);
			return null;
		});
	}

	@Override
	public void createOldAuditEntityForSpace(Space space) {
		fTxTemplate.execute(() -> {
			fAos.createOldAuditEntityForSpace(space);
			return null;
		});
	}

	@Override
	public void deleteAllAuditEntities() {
		fTxTemplate.execute(() -> {
			// Passes zero as the days-to-keep argument of deleteAllAuditEntities.
			fAos.deleteAllAuditEntities(0);
			return null;
		});
	}

	@Override
	public void attemptDeleteOldSpaceAuditHistory(Space space) {
		fTxTemplate.execute(() -> {
			// Uses DEFAULT_RETENTION_PERIOD, which is 30 days, as the days to keep for this space.
			fAos.deleteAuditEntities(space, ICSUMActiveObjectService.DEFAULT_RETENTION_PERIOD);;
			return null;
		});
	}

	@Override
	public String getLatestAuditStatusForSpace(Space space) {
		return fTxTemplate.execute(() -> {
			CSUMAuditEntity[] auditEntities = fAos.getAuditEvents(space);
			
			// Returns the literal "invalid" when the space has no events, so callers can tell that
			// case apart from a real outcome.
			if (auditEntities == null || auditEntities.length == 0) {
				return "invalid";
			}
			
			// Treats index 0 as the latest event, which depends on getAuditEvents(space) returning
			// events newest first.
			CSUMAuditEntity latestAuditEntity = auditEntities[0];
			
			return latestAuditEntity.getEventOutcome();
		});
	}
}
