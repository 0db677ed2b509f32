/*
 * Reacts to Crowd group deletions and Confluence space removals by clearing CSUM state that still
 * names the deleted group or space. A group deletion runs five steps in turn: drop the group from
 * the space-group cache, delete its delegated group and authorisation, strip it from the
 * pipe-separated blocklist, strip it from the comma-separated group filter, and finally audit the
 * deletion if CSUM did not do it itself. The only mutable state is the recent-event map, which
 * lets the final step skip the same deletion arriving twice. Registration with the event publisher
 * happens in the constructor and is undone in destroy.
 */
package com.jalvevik.confluence.csum.service;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.ao.CSUMActiveObjectServiceImpl;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMAuditEventOutcome;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMOperationType;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.DlgGroupManager;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * If a group is deleted in crowd, remove the space group from cache
 */
@Component
public class EntityDeletionListener implements DisposableBean {

	private final static Logger LOG = LoggerFactory.getLogger(EntityDeletionListener.class );
	private final ICSUMCacheManager fCacheManager;
	private final SpaceGroupUtil fSpaceGroupUtil;
	private final EventPublisher fEventPublisher;
	private final DlgGroupManager fDgm;
	private final ICSUMActiveObjectService fICActiveObjectService;
	private final TransactionTemplate fTxTemplate;
	private final CSUMActiveObjectServiceImpl fCaos;
	/**
	 * Group name to the timestamp of its last deletion event, kept to at most 10 entries by
	 * hasBeenFired.
	 */
	Map<String,Long> fIssuedAuditEvents = new HashMap<>();

	/**
	 * Constructor that uses DI; registers this listener with the event publisher
	 */
	@Autowired
	public EntityDeletionListener( final ICSUMCacheManager cacheManager,
								   final SpaceGroupUtil sgu,
								   final @ComponentImport EventPublisher eventPublisher,
								   final DlgGroupManager dlgGroupManager,
								   final ICSUMActiveObjectService icsumActiveObjectService,
								   final @ComponentImport TransactionTemplate txTemplate,
								   final CSUMActiveObjectServiceImpl csumActiveObjectService
	) {
		this.fCacheManager = cacheManager;
		this.fSpaceGroupUtil = sgu;
		this.fEventPublisher = eventPublisher;
		// Registering here is what makes the @EventListener methods receive events at all; destroy
		// reverses it.
		this.fEventPublisher.register( this );
		this.fDgm = dlgGroupManager;
		this.fICActiveObjectService = icsumActiveObjectService;
		this.fTxTemplate = txTemplate;
		this.fCaos = csumActiveObjectService;
	}

	@EventListener
	public void groupDeleted( GroupDeletedEvent deleted ) throws DuplicateException, EntityException {
		// The audit check runs last; the audit rows written by the two removal steps use other
		// operation types, so they never count as a CSUM deletion.
		deleteSpaceGroupFromCache( deleted );
		deleteDlgGrpAndRemAuth( deleted );
		removeFromBlocklistGroups( deleted );
		removeFromGroupFilter( deleted );
		logIfDeletedExternally( deleted );
	}

	/**
	 * The group was deleted but if it wasn't via CSUM, then we need to audit that fact
	 * @param deleted the event
	 */
	private void logIfDeletedExternally( GroupDeletedEvent deleted ){
		// A repeat of the same deletion is not audited a second time.
		if ( hasBeenFired(deleted) ){
			return;
		}
		boolean deletedByCsum = false;
		String groupName = deleted.getGroupName();
		if ( groupName != null ){
			// Only the 10 newest audit rows for this group are checked, newest first.
			final Query query = Query.select().where( "GROUP_NAME = ?", groupName ).order( "CREATED_DATE DESC" ).limit( 10 );
			CSUMAuditEntity[] auditEventEntities = fCaos.getAuditEvents( query );
			LocalDateTime now = LocalDateTime.now();
			// A CSUM removal counts only if it was audited within the last 10 seconds; for
			// example, a removeGroup row from 3 seconds ago suppresses the audit, but one from 15
			// seconds ago does not.
			Timestamp tenSecondsBefore = Timestamp.valueOf( now.minus(10, ChronoUnit.SECONDS));
			for ( CSUMAuditEntity auditEventEntity : auditEventEntities ){
				String operationType = auditEventEntity.getOperationType();
				if ( auditEventEntity.getCreatedDate().after(tenSecondsBefore) && null != operationType &&
						(operationType.equalsIgnoreCase("removeGroup") ||
								operationType.equalsIgnoreCase("removeRemoteGroup")) ){
					deletedByCsum = true;
					break;
				}
			}
			if ( !deletedByCsum ){
				// The user comes from the current request thread, so this names whoever was acting
				// when the event fired.
				String msg = groupName + " was manually deleted by " + AuthenticatedUserThreadLocal.getUsername();
				fCaos.createAuditEntity(CSUMOperationType.groupDeletedExternally, CSUMAuditEventOutcome.success, null, groupName, null,
						AuthenticatedUserThreadLocal.getUsername(), msg, null, null);

				LOG.debug(msg);
			}
		}
	}

	/**
	 * Guards against the same group deletion event being handled twice: returns true if an event
	 * for the same group was seen less than 500ms earlier. Only the 10 most recent groups are remembered.
	 * @param deleteEvent the event
	 * @return true if the event has already been handled
	 */
	private boolean hasBeenFired( GroupDeletedEvent deleteEvent ){
		String groupName = deleteEvent.getGroupName();
		long timestamp = deleteEvent.getTimestamp();
		boolean hasBeenFired = false;
		if ( fIssuedAuditEvents.containsKey(groupName) ){
			// For example, a stored time of 1000 and an event at 1300 differ by 300, under 500, so
			// the event is treated as already handled.
			if ( (timestamp - fIssuedAuditEvents.get(groupName)) < 500 ){
				hasBeenFired = true;
			}
		}
		// The stored time is overwritten even for a repeat, so a run of events each under 500ms
		// after the last keeps being suppressed.
		fIssuedAuditEvents.put(groupName,timestamp);
		if ( fIssuedAuditEvents.size() > 10 ){
			// Evicts the entry with the oldest timestamp, which can be the one just added if its
			// event time is the earliest.
			fIssuedAuditEvents.entrySet().stream().min( Map.Entry.comparingByValue() ).ifPresent(entry ->
					fIssuedAuditEvents.remove( entry.getKey()));
		}
		return hasBeenFired;
	}

	/**
	 * If a group is deleted in Crowd, remove the group from the Rules filter if present on it.
	 * @param deleted the event
	 */
	private void removeFromGroupFilter(GroupDeletedEvent deleted) {
		String groupFilterCsv = fCacheManager.getGroupFilter();
		// "none" marks an empty filter, so there is nothing to remove.
		if ( groupFilterCsv.equalsIgnoreCase( "none" ) ){
			return;
		}
		boolean removed = false;
		String[] groupNames = groupFilterCsv.split(",");
		// A set is used for the rewrite, so duplicate entries collapse and the original order is
		// not kept when the filter is written back.
		Set<String> groupNameSet = new HashSet<>(Arrays.asList(groupNames));
		for ( String groupName : groupNames ){
			String deletedGroupName = deleted.getGroupName();
			// Matching ignores case, but the set entry is removed using the exact stored spelling;
			// each matching entry in the CSV gets its own audit row.
			if (deletedGroupName.equalsIgnoreCase(groupName)){
				groupNameSet.remove( groupName );
				removed = true;
				String msg = deletedGroupName + " removed from filter because it has been deleted by " + AuthenticatedUserThreadLocal.getUsername();
				fCaos.createAuditEntity(CSUMOperationType.removedFromFilter, CSUMAuditEventOutcome.success, null, deletedGroupName, null,
						AuthenticatedUserThreadLocal.getUsername(), msg, null, null);

				LOG.debug(msg);
			}
		}
		if ( removed ){
			// update the configuration
			CSUMConfigEntity config = fTxTemplate.execute(new TransactionCallback<CSUMConfigEntity>() {
				@Override
				public CSUMConfigEntity doInTransaction() {
					return fICActiveObjectService.getConfig();
				}
			});
			String filterString;
			// For example, "a,B,c" with B deleted is written back as "a" and "c" joined by commas
			// in set order; removing the last group writes "none".
			if ( groupNameSet.isEmpty() ) {
				filterString = "none";
			}
			else {
				filterString = String.join(",",groupNameSet);
			}
			config.setGroupFilter( filterString );
			config.save();
			// Flushing makes the cache pick up the filter that was just saved.
			fCacheManager.flushAll();
		}
	}

	/**
	 * If a group is deleted in Crowd, remove the group from the Blocklist if present on it.
	 * @param deleted the event
	 */
	private void removeFromBlocklistGroups(GroupDeletedEvent deleted) {
		String blocklistGroupsCsv = fCacheManager.getBlocklistGroups();
		if ( blocklistGroupsCsv.equalsIgnoreCase( "none" ) ){
			return;
		}
		boolean removed = false;
		// Pattern.quote is needed because split takes a regex, and a bare "|" would split between
		// every character.
		String[] groupNames = blocklistGroupsCsv.split(Pattern.quote("|"));
		Set<String> groupNameSet = new HashSet<>(Arrays.asList(groupNames));
		for ( String groupName : groupNames ){
			String deletedGroupName = deleted.getGroupName();
			if (deletedGroupName.equalsIgnoreCase(groupName)){
				groupNameSet.remove( groupName );
				removed = true;
				String msg = deletedGroupName + " removed from blocklisted groups because it has been deleted by " + AuthenticatedUserThreadLocal.getUsername();
				fCaos.createAuditEntity(CSUMOperationType.removedFromBlocklistedGroups, CSUMAuditEventOutcome.success, null, deletedGroupName, null,
						AuthenticatedUserThreadLocal.getUsername(), msg, null, null);

				LOG.debug(msg);
			}
		}
		if ( removed ){
			// update the configuration
			CSUMConfigEntity config = fTxTemplate.execute(new TransactionCallback<CSUMConfigEntity>() {
				@Override
				public CSUMConfigEntity doInTransaction() {
					return fICActiveObjectService.getConfig();
				}
			});
			String filterString;
			// An emptied blocklist is stored as the "none" sentinel that the early return above
			// checks for.
			if ( groupNameSet.isEmpty() ) {
				filterString = "none";
			}
			else {
				filterString = String.join( "|", groupNameSet);
			}
			config.setBlocklistGroups( filterString );
			config.save();
			// Flushing makes the cache pick up the blocklist that was just saved.
			fCacheManager.flushAll();
		}
	}

	/**
	 * Listen to space removal and purge the space's groups from cache
	 * @param deletedSpace the space remove event
	 */
	@EventListener
	public void spaceDeleted( SpaceRemoveEvent deletedSpace ){
		LOG.debug("spaceDeleted() purging cache CSUM spaceGroups");
		long tStart = System.currentTimeMillis();
		// Every space group of the removed space is purged from the cache at once.
		fCacheManager.deleteSpaceGroups( deletedSpace.getSpace() );
	    LOG.debug("spaceDeleted() done.  Took " + (System.currentTimeMillis() - tStart) + "mS" );
	}

	/**
	 * Spring calls this on shutdown because the class is a DisposableBean.
	 */
	public void destroy() {
		fEventPublisher.unregister( this );
	}

	/**
	 * If the deleted group is a space group, remove it from the cache
	 * @param deleted group deleted event
	 */
	public void deleteSpaceGroupFromCache( GroupDeletedEvent deleted )
	{
		LOG.debug("groupDeleted() removing group from cache CSUM spaceGroups");
		long tStart = System.currentTimeMillis();
		String groupName = deleted.getGroupName();

		// Only groups that map to a space have a cache entry to remove; any other group is ignored
		// here.
		Space aSpace = fSpaceGroupUtil.getSpaceForGroup( groupName );
		if  (null != aSpace) {
			fCacheManager.deleteSpaceGroup(aSpace, groupName);
			LOG.debug("Space [" + aSpace.getKey() + "] group [" + groupName + "] deleted : " + aSpace +
					"\ngroupDeleted() done.  Took " + (System.currentTimeMillis() - tStart) + "mS");
		}
	}

	public void deleteDlgGrpAndRemAuth( GroupDeletedEvent deleted ) throws DuplicateException, EntityException {
		String groupName = deleted.getGroupName();
		// Groups with no delegated group record skip both the deletion and the unauthorisation.
		if (fCaos.getDelegatedGroup(groupName) == null) return;

		DlgGroupBean dlgGroup = fDgm.getDlgGroupBean(groupName);
		// A bean with entity id 0 is not deleted, but the group is still unauthorised below.
		if (dlgGroup != null && dlgGroup.getDlgGroupEntityId() != 0) {
			fDgm.deleteDlgGroup(dlgGroup, "via-event-listener");
		}
		fDgm.unauthorizeGroup(deleted.getGroupName());
	}

}
