/*
 * Runs on a background thread that clears the stored bad-group rows and pages through every group
 * from the GroupManager. Each group whose name has an uppercase character is passed to
 * SpaceGroupUtil, and when a space is returned, the group name and space key are recorded through
 * the active object service. Counters, status, error and initiating user live in fields that the
 * getters read while the thread runs. stop() and destroy() set a flag that the loop checks before
 * each group.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Worker thread responsible for tracking down and creating entity rows for
 * all confluence space groups which contain uppercase characters.
 *
 */
@Component
public class BadGroupNameFinderImpl implements IBadGroupNameFinder, DisposableBean {

	private static final Logger LOG = LogManager.getLogger(BadGroupNameFinderImpl.class);

	/**
	 * Static, so it is shared by every instance; launch refuses a new run while it reads RUNNING,
	 * and after an exception it stays ERROR until the next run sets RUNNING.
	 */
	private static OpStatus fStatus = OpStatus.IDLE;
	private ICSUMActiveObjectService fAo;
	private GroupManager fGroupManager;
	private boolean fStop = false;
	private ConfluenceUser fUser;
	private int fFoundBadGroups = 0;
	private int fProcessed = 0;
	private String fError;
	private TransactionTemplate fTxTemplate;
	private SpaceGroupUtil fGroupUtil;
	
	@Autowired
	public BadGroupNameFinderImpl(ICSUMActiveObjectService ao, 
								  @ComponentImport GroupManager groupMgr,
								  @ComponentImport TransactionTemplate txTemplate,
								  SpaceGroupUtil groupUtil) {
		this.fAo = ao;
		this.fGroupManager = groupMgr;
		this.fTxTemplate = txTemplate;
		this.fGroupUtil = groupUtil;
		
		
	}
	
	public ToolRequest launch(ConfluenceUser user) {

		ToolRequest request = null;
		
		if (!OpStatus.RUNNING.equals(fStatus)) {
			
			Thread t = new Thread(getRunnable(user), "CSUMBadGroupNameFinder");
			t.start();
			
			request = new ToolRequest(true, null);
		} else {
			request = new ToolRequest(false, "Bad space group name finder thread is already running on this node");
		}
		
		return request;
	}
	
	private Runnable getRunnable(final ConfluenceUser user) {
		return new Runnable() {			
			public void run() {
				
				// A fresh thread carries no authenticated user, so the initiating user is bound
				// here for the calls made on this thread.
				if (AuthenticatedUserThreadLocal.isAnonymousUser()) {
					AuthenticatedUserThreadLocal.set(user);
				}
				
				//First things first, setup run environment
				fStop = false;
				fUser = user;
				fFoundBadGroups = 0;
				fProcessed = 0;
				// Counters are zeroed before the status flips, so getters report each run from
				// zero; fError is not cleared, so it keeps the most recent failure's message.
				fStatus = OpStatus.RUNNING;
										
				try {
					// Reset table
					fTxTemplate.execute(new TransactionCallback<Object>() {
						@Override
						public Object doInTransaction() {
							// Earlier rows are removed in their own transaction first, so the
							// table reflects only this scan.
							fAo.deleteAllBadGroupEnts();
							return null;
						}
						
					});
					// Start iterating each group and flagging it if
					// its applicable
					Pager<Group> groupPager = fGroupManager.getGroups();
					
					do {						
						List<Group>groupList = groupPager.getCurrentPage();
						
						Iterator<Group> iterator = groupList.iterator();
						
						// A stop request ends this page after the current group; the outer loop
						// then exits at its condition.
						while (!fStop && iterator.hasNext()) {
							
							// Counts every group examined, including lowercase ones, while
							// fFoundBadGroups counts only those recorded with a space.
							fProcessed++;
							
							Group group = iterator.next();						

							final String grpName = group.getName();														
							
							if (containsUppercase(grpName)) {
								
								fTxTemplate.execute(new TransactionCallback<Object>() {

									@Override
									public Object doInTransaction() {
										// Uppercase groups that map to no space are skipped
										// without a row or count.
										Space relatedSpace = fGroupUtil.getSpaceForGroup(grpName);
										if (relatedSpace != null) {
											LOG.debug("Found space-group with uppercase characters in name: " + grpName);
											fAo.createBadGroupEnt(grpName, relatedSpace.getKey());
											fFoundBadGroups++;
										} 
										return null;
									}
									
								});								
								
								// The pause follows only uppercase names, so lowercase groups are
								// scanned without delay.
								sleepThread(20);
							}
						}
						
						// Reaching the last page sets fStop as the exit signal, so isStop also
						// returns true after a normal finish.
						if (!groupPager.onLastPage()) {
							groupPager.nextPage();
						} else {
							//Exit condition
							fStop = true;
						}						
					} while (!fStop);
					
				} catch (Exception ex) {
					fStatus = OpStatus.ERROR;
					fError = ex.getLocalizedMessage();
					LOG.error("Unhandled exception occurred during running of CSUM bad space group name finder thread", ex);
				} finally {
					if (!fStatus.equals(OpStatus.ERROR)) {
						fStatus = OpStatus.IDLE;
						LOG.debug("CSUM bad group name finder completed without error and found " + fFoundBadGroups + " groups");
					}
				}							
				
				
			}
		};
	}
	
	
	/**
	 * Null or empty input gives false; for example "Team-A" is true because of 'T' and 'A', and
	 * "team-a" is false. Character.isUpperCase also accepts non-ASCII capitals.
	 */
	private boolean containsUppercase(CharSequence cs) {
		if (cs != null && cs.length() > 0) {
			int len = cs.length();
			for (int i = 0; i < len; i++) {
				if (Character.isUpperCase(cs.charAt(i))) return true;
			}
		}
		return false;
	}
	
	/**
	 * Re-sets the interrupt flag after logging; the scan keeps going, because only fStop ends it.
	 */
	private void sleepThread(int millis) {
		//Just intersperse work with a short sleep
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			LOG.warn("Bad spacegroup name finder task thread interrupted!", ie);
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Takes effect before the next group, not mid-transaction.
	 */
	public void stop() {
		fStop = true;
	}
	
	public boolean isStop() {
		return fStop;
	}
	
	public OpStatus getStatus() {
		return fStatus;
	}
	
	public int getFoundCount() {
		return fFoundBadGroups;
	}
	
	public int getProcessed() {
		return fProcessed;
	}
	
	public String getError() {
		return fError;
	}
	
	public ConfluenceUser getInitiatingUser() {
		return fUser;
	}

	public void destroy() {
		LOG.debug("Component being destroyed, stopping finder");
		fStop = true;		
	}
}
