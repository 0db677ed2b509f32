/*
 * Runs a background thread that walks recorded space groups whose names need lowercasing and asks
 * SpaceGroupUtil to convert each one. launch starts the thread unless the status is RUNNING. The
 * thread first counts the recorded entries, then loads them in batches of up to
 * MAX_ENTITY_RETRIEVAL, each load in its own transaction, and handles each entry in a further
 * transaction, deleting the entry once a renamed group comes back. stop and destroy set a flag
 * that is checked between entries and between batches, and the getters let callers poll progress,
 * counts, error and initiating user.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.Group;
import com.jalvevik.confluence.csum.ao.CSUMBadGroupEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class responsible for finding space groups in DB with uppercase characters and
 * using SpaceGroupUtil utility to convert these to lowercase.
 *
 */
@Component
public class BadGroupNameFixerImpl implements IBadGroupNameFixer, DisposableBean {

	/**
	 * Batch size per load; a batch shorter than this ends the outer loop.
	 */
	private static final int MAX_ENTITY_RETRIEVAL = 10;
	
	private static final Logger LOG = LogManager.getLogger(BadGroupNameFixerImpl.class);
	/**
	 * Static, so the status is shared by every instance in the class loader; ERROR stays set until
	 * the next run overwrites it.
	 */
	private static OpStatus fStatus = OpStatus.IDLE;
	private ConfluenceUser fUser;
	private final ICSUMActiveObjectService fAo;
	private boolean fStop = false;
	private final TransactionTemplate fTxTemplate;
	private int fFixedCount = 0;
	private int fInitialCount = 0;
	/**
	 * Holds the message of the last failure and is not reset when a new run starts.
	 */
	private String fError;
	private final SpaceGroupUtil fGroupUtil;
	private final SpaceManager fSpaceMgr;
	
	@Autowired
	public BadGroupNameFixerImpl(ICSUMActiveObjectService ao, @ComponentImport TransactionTemplate txTemplate,
								 SpaceGroupUtil groupUtil, @ComponentImport SpaceManager spaceMgr) {
		fAo = ao;
		fTxTemplate = txTemplate;
		fGroupUtil = groupUtil;
		fSpaceMgr = spaceMgr;
	}
	
	public ToolRequest launch(ConfluenceUser user) {
		
		ToolRequest request = null;
		
		// Status only becomes RUNNING inside the new thread, so the check compares against the
		// value the previous run left behind.
		if (!OpStatus.RUNNING.equals(fStatus)) {			
			// First thing, start worker thread
			Thread t = new Thread(getRunnable(user), "CSUMGroupNameFixer");
			t.start();
			
			request = new ToolRequest(true, null);
		} else {
			request = new ToolRequest(false, "Bad space group name fixer thread is already running on this node");
		}
		
		return request;
	}
		
	private Runnable getRunnable(final ConfluenceUser user) {
		return new Runnable() {		
			public void run() {
				
				// A new thread has no authenticated user, so the initiating user is installed to
				// do the group work under that user.
				if (AuthenticatedUserThreadLocal.isAnonymousUser()) {
					AuthenticatedUserThreadLocal.set(user);
				}
				
				//First things first, setup run environment
				fStop = false;
				fUser = user;
				fFixedCount = 0;
				fStatus = OpStatus.RUNNING;
				
				try {
					fInitialCount = fTxTemplate.execute(new TransactionCallback<Integer>() {
						@Override
						public Integer doInTransaction() {
							return fAo.getBadGroupCount();
						}
					});
					// Start fetching records
					CSUMBadGroupEntity[] someEnts = null;
					int fixedBefore;
					
					// fixedBefore records the count at the start of the batch, so the loop
					// condition can tell whether this batch fixed anything.
					do {
						fixedBefore = fFixedCount;
						//Each load is a TX
						someEnts = fTxTemplate.execute(new TransactionCallback<CSUMBadGroupEntity[]>() {
							@Override
							public CSUMBadGroupEntity[] doInTransaction() {
								return fAo.getBadGroupEnts(MAX_ENTITY_RETRIEVAL);
							}
							
						});						

						// The stop flag is checked before every entry, so a stop request takes
						// effect after the current entry's transaction.
						for (int i = 0; !fStop && i <  someEnts.length; i++) {
							final CSUMBadGroupEntity entity = someEnts[i];
							if (entity != null) {								
								// For each entity, look up space key and get the 
								// space object, and then get the corresponding group
								// and potentially convert the group name to lowercase
								fTxTemplate.execute(new TransactionCallback<Object>() {
									@Override
									public Object doInTransaction() {
										Space space = fSpaceMgr.getSpace(entity.getSpaceKey());
										String oldName = entity.getGroupName();
										if (space != null && oldName != null) {
											Group renamedGroup = fGroupUtil.convertToLowercase(space, oldName);
											
											// A null result means nothing was converted, so the
											// entry is kept and the fixed count is unchanged.
											if (renamedGroup != null) {
												fFixedCount++;
												fAo.deleteBadGroupEnt(entity);
											}
										}										
										
										return null;
									}									
								});								
							}
							// Runs after every slot, including null ones, so a full batch of 10
							// pauses for at least 500 ms in total.
							sleepThread(50);

						}
					} while (!fStop && someEnts.length == MAX_ENTITY_RETRIEVAL && fFixedCount > fixedBefore);

				} catch (Exception ex) {
					// Set before finally runs, so the finally block leaves ERROR in place instead
					// of resetting to IDLE.
					fStatus = OpStatus.ERROR;
					fError = ex.getLocalizedMessage();
					LOG.error("Unhandled exception occurred during running of CSUM group name fixer thread", ex);
				} finally {
					if (!fStatus.equals(OpStatus.ERROR)) {
						fStatus = OpStatus.IDLE;
						LOG.debug("CSUM group name fixer task completed without error and fixed " + fFixedCount + " out of " + fInitialCount + " groups");
					} 
				}
			}
			
		};
	}
	
	private void sleepThread(int millis) {
		//Just intersperse work with a short sleep
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			LOG.warn("Bad group name fixer thread interrupted!");
			// Restores the interrupt flag; the work loop does not check it and carries on with the
			// next entry.
			Thread.currentThread().interrupt();
		}
	}

	public void stop() {
		fStop = true;
	}
	
	public boolean isStop() {
		return fStop;
	}
	
	public OpStatus getStatus() {
		return fStatus;
	}
	
	public int getFixedCount() {
		return fFixedCount;
	}
	
	public int getInitialCount() {
		return fInitialCount;
	}
	
	public String getError() {
		return fError;
	}
	
	public ConfluenceUser getInitiatingUser() {
		return fUser;
	}

	/**
	 * Called by Spring on shutdown; it only sets the stop flag and does not wait for the thread to
	 * finish.
	 */
	public void destroy() {
		LOG.debug("Component being destroyed, stopping fixer");
		fStop = true;		
	}
	
}
