/*
 * Runs a background scan over all groups and records those whose names contain an uppercase letter
 * and belong to a space. launch starts a thread unless the shared static status shows a run
 * already in progress. The thread clears earlier records, pages through the groups and stores each
 * match through the active-object service. While it works it updates counters that the getters
 * expose for progress polling.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thread to find group names which contain uppercase characters
 */
@Component
public class BadGroupNameFinderImpl implements IBadGroupNameFinder, DisposableBean {

	private static final Logger LOG = LoggerFactory.getLogger(BadGroupNameFinderImpl.class);
	/**
	 * Static, so all instances see one status: launch refuses a second run while it is RUNNING,
	 * and both ERROR and IDLE allow a new launch.
	 */
	private static OpStatus fStatus = OpStatus.IDLE;
	
	private final ICSUMActiveObjectService fAo;
	private final GroupManager fGroupManager;
	private final TransactionTemplate fTxTemplate;
	private final SpaceGroupUtil fGroupUtil;
	
	/**
	 * Set by stop, by destroy, or by the scan itself after the last page; the worker loops end
	 * when it becomes true.
	 */
	private boolean fStop = false;
	private ConfluenceUser fUser;
	private int fFoundBadGroups = 0;
	private int fProcessed = 0;
	private String fError;
	
	@Autowired
	public BadGroupNameFinderImpl(
			ICSUMActiveObjectService aAo, 
			@ComponentImport GroupManager aGroupMgr, 
			@ComponentImport final TransactionTemplate aTxTemplate,
			final SpaceGroupUtil aGroupUtil) {
		fAo = aAo;
		fGroupManager = aGroupMgr;
		fTxTemplate = aTxTemplate;
		fGroupUtil = aGroupUtil;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFinder#launch(ConfluenceUser)
	 */
	@Override
	public ToolRequest launch(final ConfluenceUser aUser) {
		ToolRequest req;
		if(!OpStatus.RUNNING.equals(fStatus)) {
			new Thread(getRunnable(aUser), "CSUMBadGroupNameFinder").start();
			req = new ToolRequest(true, null);
		} else { 
			req = new ToolRequest(false, "Bad space group name finder thread is already running on this node");
		}
		return req;
	}

	private Runnable getRunnable(final ConfluenceUser aUser) {
		return new Runnable() {
			@Override
			public void run() {
				// Binds the initiating user when the thread reports an anonymous user, so the
				// lookups below run as that user.
				if(AuthenticatedUserThreadLocal.isAnonymousUser()) {
					AuthenticatedUserThreadLocal.set(aUser);
				}
				//Set up state
				fStop = false;
				fUser = aUser;
				fFoundBadGroups = 0;
				fProcessed = 0;
				fStatus = OpStatus.RUNNING;
				try {
					
					// Records from any previous scan are cleared first, so the stored set reflects
					// only this run.
					fAo.deleteAllBadGroupEnts();
					
					final Pager<Group> groupPager = fGroupManager.getGroups();
					do {
						final List<Group> groupList = groupPager.getCurrentPage();
						Iterator<Group> iterator = groupList.iterator();
						while(!fStop && iterator.hasNext()) {
							fProcessed++;
							final Group group = iterator.next();
							final String grpName = group.getName();
							// A group is stored only when a space is found for it, so uppercase
							// groups unrelated to any space are counted as processed but not
							// recorded.
							if(containsUppercase(grpName)) {
								fTxTemplate.execute(() -> {
									Space relatedSpace = fGroupUtil.getSpaceForGroup(grpName);
									if(relatedSpace != null) {
										LOG.debug("Found space-group with uppercase characters in name: " + grpName);
										fAo.createBadGroupEnt(grpName, relatedSpace.getKey());
										fFoundBadGroups++;
									}
									return null;
								});
								// Pauses 20 ms after each uppercase name, whether or not a space
								// was found; names without uppercase letters are not delayed.
								sleepThread(20);
							}
						}						
						if(!groupPager.onLastPage()) {
							groupPager.nextPage();
						} else {
							// Reaching the last page sets the stop flag to end the outer loop, so
							// isStop also reads true after a normal finish.
							fStop = true;
						}
					} while(!fStop);
					
				} catch(Exception ex) {
					fStatus = OpStatus.ERROR;
					fError = ex.getLocalizedMessage();
					LOG.error("Unhandled exception occurred during running of CSUM bad space group name finder thread", ex);
				} finally {
					// An ERROR status set in the catch survives the finally, so pollers can read
					// it along with fError; otherwise the status returns to IDLE.
					if(!fStatus.equals(OpStatus.ERROR)) {
						fStatus = OpStatus.IDLE;
						LOG.debug("CSUM bad group name finder completed without error and found " + fFoundBadGroups + " groups");						
					}
				}
			}			
		};
	}

	private boolean containsUppercase( final CharSequence cs ) {
	    // True when any character passes Character.isUpperCase. Space-Admins is true at its first
	    // letter, space-admins is false, and null or empty input is false.
	    if (cs != null && cs.length() > 0) {
	        final int len = cs.length();
	        for (int i = 0; i < len; i++) {
	            if (Character.isUpperCase(cs.charAt(i))) {
	                return true;
	            }
	        }
	    }
	    return false;
	}
	
	private void sleepThread(final int millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException ie) {
			LOG.warn("Bad spacegroup name finder task thread interrupted!", ie);
			// The interrupt is logged and the flag restored without ending the scan; the loop
			// keeps going until fStop is set.
			Thread.currentThread().interrupt();
		}		
	}
	
	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFinder#stop()
	 */
	@Override
	public void stop() {
		this.fStop = true;
	}

	public boolean isStop() {
		return fStop;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFinder#getStatus()
	 */
	@Override
	public OpStatus getStatus() {
		return fStatus;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFinder#getFoundCount()
	 */
	@Override
	public int getFoundCount() {
		return fFoundBadGroups;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFinder#getProcessed()
	 */
	@Override
	public int getProcessed() {
		return fProcessed;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFinder#getError()
	 */
	@Override
	public String getError() {
		return fError;
	}

	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.util.IBadGroupNameFinder#getInitiatingUser()
	 */
	@Override
	public ConfluenceUser getInitiatingUser() {
		return fUser;
	}

	@Override
	public void destroy() {
		LOG.debug("Component being destroyed, stopping finder");
		this.fStop = true;
	} 
}
