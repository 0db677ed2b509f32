/*
 * Runs a background job that renames recorded space groups with uppercase letters to lowercase,
 * working from the stored bad-group entities. launch starts a thread unless the shared static
 * status is RUNNING. The thread reads an initial count, then fetches entities in batches. It
 * converts each group in a transaction and deletes the entity on success. After each batch it
 * invalidates the cached groups of the spaces it changed. Counters, status and error are exposed
 * through getters, and stop or bean destruction end the loop at its next check.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.Group;
import com.jalvevik.confluence.csum.ao.CSUMBadGroupEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thread to fix group names which contain uppercase characters
 */
@Component
public class BadGroupNameFixerImpl implements IBadGroupNameFixer, DisposableBean {

	/**
	 * Batch size for each fetch; a batch shorter than this is treated as the last one by the loop
	 * condition.
	 */
	private static final int MAX_ENTITY_RETRIEVAL = 10;
	private static final Logger LOG = LoggerFactory.getLogger(BadGroupNameFixerImpl.class);
	/**
	 * Static and shared by all instances, so launch accepts only one fixer run at a time.
	 */
	private static OpStatus fStatus = OpStatus.IDLE;
	private ConfluenceUser fUser;
	private final ICSUMActiveObjectService fAo;
	private boolean fStop = false;
	private final TransactionTemplate fTxTemplate;
	private int fFixedCount = 0;
	private int fInitialCount = 0;
	private String fError;
	private final SpaceGroupUtil fGroupUtil;
	private final SpaceManager fSpaceMgr;
	private final ICSUMCacheManager fCacheManager;
	
	@Autowired
	public BadGroupNameFixerImpl(
			ICSUMActiveObjectService aAo, 
			@ComponentImport final TransactionTemplate aTxTemplate,
			final SpaceGroupUtil aGroupUtil,
			@ComponentImport SpaceManager aSpaceManager,
			ICSUMCacheManager aCacheManager) {
		fAo = aAo;
		fTxTemplate = aTxTemplate;
		fGroupUtil = aGroupUtil;
		fSpaceMgr = aSpaceManager;
		fCacheManager = aCacheManager;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFixer#launch(ConfluenceUser)
	 */
	@Override
	public ToolRequest launch(final ConfluenceUser aUser) {
		ToolRequest req;
		if(!OpStatus.RUNNING.equals(fStatus)) {
			new Thread(getRunnable(aUser), "CSUMGroupNameFixer").start();
			req = new ToolRequest(true, null);
		} else { 
			req = new ToolRequest(false, "Bad space group name fixer thread is already running on this node");
		}
		return req;
	}

	private Runnable getRunnable(final ConfluenceUser aUser) {
		return new Runnable() {
			@Override
			public void run() {
				if(AuthenticatedUserThreadLocal.isAnonymousUser()) {
					AuthenticatedUserThreadLocal.set(aUser);
				}
				//Set up state
				fStop = false;
				fUser = aUser;
				fFixedCount = 0;
				fStatus = OpStatus.RUNNING;
				try {
					
					// Taken once before fixing starts, so the final log compares fixed groups
					// against this snapshot.
					fInitialCount = fAo.getBadGroupCount();
					
					CSUMBadGroupEntity[] someEnts;
					int fixedBefore;
					// The loop repeats only while not stopped, while the last fetch filled a whole
					// batch, and while that batch fixed at least one group. With 25 fixable
					// entities the batches hold 10, 10 and 5, and the short third batch ends the
					// run. A full batch with no successful rename also ends it rather than
					// triggering another fetch.
					do {
						fixedBefore = fFixedCount;
						// Created fresh for each batch, so invalidation below covers only spaces
						// changed in this batch. The set keeps a space from being invalidated
						// twice when several of its groups are renamed.
						final Set<Space> spacesAffected = new HashSet<Space>();
						someEnts = fAo.getBadGroupEnts(MAX_ENTITY_RETRIEVAL);
						for(int i = 0; !fStop && i < someEnts.length; i++) {
							final CSUMBadGroupEntity entity = someEnts[i];
							if(entity != null) {
								fTxTemplate.execute(() -> {
									final Space space = fSpaceMgr.getSpace(entity.getSpaceKey());
									final String oldName = entity.getGroupName();
									// Entities whose space is not found or that have no group name
									// are skipped and stay stored; the entity is deleted only when
									// convertToLowercase returns a group.
									if(space != null && oldName != null) {
										final Group renamedGroup = fGroupUtil.convertToLowercase(space, oldName);
										if(renamedGroup != null) {
											fFixedCount++;
											fAo.deleteBadGroupEnt(entity);
											spacesAffected.add(space);
										}
									}
									return null;
								});
							}
							// Sleeps 50 ms after every slot, including null and skipped entities.
							sleepThread(50);
						}
						
						/* Invalidate cached groups for each space that has been affected by group name change */
						for(Space affectedSpace : spacesAffected) {
							// Runs after the batch, outside the per-entity transactions, so each
							// affected space's cache is refreshed once.
							fCacheManager.invalidateSpaceGroups(affectedSpace);
						}
						
					} while(!fStop && someEnts.length == MAX_ENTITY_RETRIEVAL && fFixedCount > fixedBefore);
					
				} catch(Exception ex) {
					fStatus = OpStatus.ERROR;
					fError = ex.getLocalizedMessage();
					LOG.error("Unhandled exception occurred during running of CSUM group name fixer thread", ex);
				} finally {
					// An ERROR status from the catch is left in place together with its message;
					// otherwise the run ends IDLE.
					if(!fStatus.equals(OpStatus.ERROR)) {
						fStatus = OpStatus.IDLE;
						LOG.debug("CSUM group name fixer task completed without error and fixed " +
								fFixedCount + " out of " + fInitialCount + " groups");						
					}
				}
			}			
		};
	}
	
	private void sleepThread(final int millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException ie) {
			LOG.warn("Bad group name fixer thread interrupted!");
			// Restores the interrupt flag and carries on; only fStop ends the job.
			Thread.currentThread().interrupt();
		}		
	}
	
	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFixer#stop()
	 */
	@Override
	public void stop() {
		this.fStop = true;
	}

	public boolean isStop() {
		return fStop;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFixer#getStatus()
	 */
	@Override
	public OpStatus getStatus() {
		return fStatus;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFixer#getFixedCount()
	 */
	@Override
	public int getFixedCount() {
		return fFixedCount;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFixer#getInitialCount()
	 */
	@Override
	public int getInitialCount() {
		return fInitialCount;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFixer#getError()
	 */
	@Override
	public String getError() {
		return fError;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFixer#getInitiatingUser()
	 */
	@Override
	public ConfluenceUser getInitiatingUser() {
		return fUser;
	}

	@Override
	public void destroy() {
		LOG.debug("Component being destroyed, stopping fixer");
		this.fStop = true;
	}
}
