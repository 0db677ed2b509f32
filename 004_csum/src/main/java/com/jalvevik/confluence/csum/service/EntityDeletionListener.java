/*
 * Keeps the plugin's cache, delegated-group records, group filter setting and audit log in step
 * with group and space deletions received from the event bus. The constructor registers the
 * instance with the publisher, and destroy unregisters it. A group deletion runs four steps in a
 * fixed order: drop the space-group cache entry, remove delegation and authorization, strip the
 * group from the comma-separated filter, then audit the deletion as external only when no recent
 * plugin-issued removal is found. A small in-memory map of recent deletion timestamps stops a
 * repeated event for the same group from being audited twice.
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
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.DlgGroupManager;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntityDeletionListener implements DisposableBean {
    private static final Logger LOG = LogManager.getLogger(EntityDeletionListener.class);

    private final DlgGroupManager fDgm;
    private final ICSUMActiveObjectService fICActiveObjectService;
    private final TransactionTemplate fTxTemplate;
    private final CSUMActiveObjectServiceImpl fCaos;
    /**
     * Maps a group name to the timestamp of its latest handled deletion event; hasBeenFired trims
     * it back to 10 entries after each insert.
     */
    Map<String, Long> fIssuedAuditEvents = new HashMap<>();
    
    private final ICSUMCacheManager fCacheManager;
    private final SpaceGroupUtil fSpaceGroupUtil;
    private final EventPublisher fEventPublisher;
   

    @Autowired
    public EntityDeletionListener(ICSUMCacheManager cacheManager,
                                     SpaceGroupUtil sgu,
                                     @ComponentImport EventPublisher eventPublisher, DlgGroupManager dlgGroupManager,
                                     ICSUMActiveObjectService icsumActiveObjectService, @ComponentImport TransactionTemplate txTemplate,
                                     CSUMActiveObjectServiceImpl csumActiveObjectService) {
        fCacheManager = cacheManager;
        fSpaceGroupUtil = sgu;
        fEventPublisher = eventPublisher;
        // Registration is what makes the @EventListener methods receive events; destroy must undo
        // it when the bean is disposed.
        fEventPublisher.register(this);
        fDgm = dlgGroupManager;
        fICActiveObjectService = icsumActiveObjectService;
        fTxTemplate = txTemplate;
        fCaos = csumActiveObjectService;
    }

    @EventListener
    public void groupDeleted(GroupDeletedEvent deleted) throws DuplicateException, EntityException
    {
    	// An exception from deleteDlgGrpAndRemAuth propagates out of this method, so the filter
    	// cleanup and the external-deletion audit that follow it are then skipped.
    	deleteSpaceGroupFromCache(deleted);
    	deleteDlgGrpAndRemAuth(deleted);
    	removeFromGroupFilter(deleted);
        logIfDeletedExternally(deleted);
    }

    private void logIfDeletedExternally(GroupDeletedEvent deleted) {
        // A second event for the same group within the duplicate window is not audited again.
        if (hasBeenFired(deleted)) return;

        boolean deletedByCsum = false;

        String groupName = deleted.getGroupName();
        if (groupName != null) {
            // Only the 10 newest audit rows for this group are checked, newest first.
            Query query = Query.select()
                    .where("GROUP_NAME = ?", groupName)
                    .order("ID DESC")
                    .limit(10);

            CSUMAuditEntity[] auditEventEntities = fCaos.getAuditEvents(query);
            LocalDateTime now = LocalDateTime.now();
            // The window is measured from the current time, not from the event timestamp. With now
            // at 12:00:10, a removeGroup row created at 12:00:05 marks the deletion as done by the
            // plugin, while one created at 11:59:59 does not.
            java.sql.Timestamp tenSecondsBefore = java.sql.Timestamp.valueOf(now.minus(10, ChronoUnit.SECONDS));
            for (CSUMAuditEntity auditEventEntity : auditEventEntities) {
                String operationType = auditEventEntity.getOperationType();
                if (auditEventEntity.getCreatedDate().after(tenSecondsBefore) && operationType != null &&
                        (operationType.equalsIgnoreCase("removeGroup") ||
                                operationType.equalsIgnoreCase("removeRemoteGroup"))) {
                    deletedByCsum = true;
                    break;
                }
            }
            if (!deletedByCsum) {
                String msg = groupName + " was manually deleted by " + AuthenticatedUserThreadLocal.getUsername();
                fCaos.createAuditEntity(
                        ICSUMActiveObjectService.CSUMOperationType.groupDeletedExternally,
                        ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null, groupName,
                        null, AuthenticatedUserThreadLocal.getUsername(), msg,
                        null, null);
                LOG.debug(msg);
            }
        }
    }

    // keep list of 10 last issued events
    private boolean hasBeenFired(GroupDeletedEvent deleted) {
        String groupName = deleted.getGroupName();
        long timestamp = deleted.getTimestamp();
        boolean hasBeenFired = false;
        // With "dev" recorded at 1000, a new event at 1300 gives 300 < 500 and counts as already
        // fired, while one at 1600 does not. The map is updated in both cases, so a run of events
        // each under 500 apart stays suppressed.
        if (fIssuedAuditEvents.containsKey(groupName) && (timestamp -
                fIssuedAuditEvents.get(groupName) < 500)) hasBeenFired = true;
        fIssuedAuditEvents.put(groupName, timestamp);
        // Each call adds at most one key, so evicting the single oldest entry keeps the map at no
        // more than 10 entries.
        if (fIssuedAuditEvents.size() > 10) {
            fIssuedAuditEvents.entrySet().stream()
                    .min(Comparator.comparingLong(Map.Entry::getValue))
                    .ifPresent(entry -> fIssuedAuditEvents.remove(entry.getKey()));
        }
        return hasBeenFired;
    }

    private void removeFromGroupFilter(GroupDeletedEvent deleted) {
        String groupFilterCsv = fCacheManager.getGroupFilter();
        // The "none" value stands for an empty filter, so there is nothing to remove.
        if (groupFilterCsv.equalsIgnoreCase("none")) return;

        boolean removed = false;
        // Entries are compared exactly as split, without trimming. Every case-insensitive match is
        // removed and audited separately: for "Dev,ops,dev" and deleted group "dev", both matches
        // go, two audit rows are written and the set keeps only "ops".
        String[] groupNames = groupFilterCsv.split(",");
        Set<String> groupNameSet = new HashSet<>(Arrays.asList(groupNames));
        for (String groupName : groupNames) {
            String deletedGroupName = deleted.getGroupName();
            if (deletedGroupName.equalsIgnoreCase(groupName)) {
                groupNameSet.remove(groupName);
                removed = true;

                String msg = deletedGroupName + " removed from filter because it has been deleted by " + AuthenticatedUserThreadLocal.getUsername();
                fCaos.createAuditEntity(
                    ICSUMActiveObjectService.CSUMOperationType.removedFromFilter,
                    ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null, deletedGroupName,
                        null, AuthenticatedUserThreadLocal.getUsername(), msg,
                    null, null);
                LOG.debug(msg);
            }

        }
        if (removed) {
            // The config entity is loaded inside a transaction, but setGroupFilter and save run
            // after the callback returns.
            CSUMConfigEntity config = fTxTemplate.execute(new TransactionCallback<CSUMConfigEntity>() {
                @Override
                public CSUMConfigEntity doInTransaction() {
                    return fICActiveObjectService.getConfig();
                }
            });
            String filterString;
            // An emptied filter is stored as "none" so later reads treat it as no filter.
            // Otherwise the names are joined in HashSet order, which can differ from the original
            // order.
            if (groupNameSet.isEmpty())
                filterString = "none";
            else
                filterString = String.join(",", groupNameSet);
            config.setGroupFilter(filterString);
            config.save();
            // The whole cache is flushed so the filter held in the cache matches the saved config.
            fCacheManager.flushAll();
        }
    }


    @EventListener
    public void spaceDeleted(SpaceRemoveEvent deletedSpace)
    {
        LOG.debug("spaceDeleted() purging cache CSUM spaceGroups");
        long tStart = System.currentTimeMillis();
        // Removes every cached group entry for the deleted space.
        fCacheManager.deleteSpaceGroups(deletedSpace.getSpace());
        LOG.debug("spaceDeleted() done.  Took "+(System.currentTimeMillis()-tStart)+"mS");
    }



    public void destroy() {
        fEventPublisher.unregister(this);
    }

    public void deleteSpaceGroupFromCache(GroupDeletedEvent deleted)
    {

        LOG.debug("groupDeleted() removing group from cache CSUM spaceGroups");
        long tStart = System.currentTimeMillis();
        String groupName=deleted.getGroupName();
        // Groups not linked to any space leave the cache untouched.
        Space aSpace = fSpaceGroupUtil.getSpaceForGroup(groupName);
        if (aSpace!=null) {
            fCacheManager.deleteSpaceGroup(aSpace,groupName);
            LOG.debug("Space ["+aSpace.getKey()+"] group ["+groupName+"] deleted : "+aSpace+"\ngroupDeleted() done.  Took "+(System.currentTimeMillis()-tStart)+"mS");
        }

    }
    
    public void deleteDlgGrpAndRemAuth(GroupDeletedEvent deleted) throws DuplicateException, EntityException

    {
    	// Only groups that have a delegated-group record are processed.
    	if(fCaos.getDelegatedGroup(deleted.getGroupName()) != null)
        {

        	DlgGroupBean dlgGroup = fDgm.getDlgGroupBean(deleted.getGroupName());
        	// The delegated group is deleted only when its bean has a nonzero entity id, but the
        	// group is unauthorized in either case.
        	if(dlgGroup != null && dlgGroup.getDlgGroupEntityId() != 0){
	        	fDgm.deleteDlgGroup(dlgGroup, "via-event-listener");
	        	
        	}
        	
    		fDgm.unauthorizeGroup(deleted.getGroupName());
        } 

    }


}
