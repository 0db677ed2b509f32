/*
 * Reacts to group deletion and space removal events from the event publisher, which it joins at
 * construction and leaves on destroy. A group deletion runs five steps in a fixed order: drop
 * cached space groups for the space that owned the group, remove any delegated group record and
 * its authorisation, strip the name from the blocklist and group filter settings, and last write a
 * "deleted externally" audit entry unless a recent plugin removal is on record. fIssuedAuditEvents
 * is the only mutable state, holding the last event time per group name so that repeated events
 * are not audited twice. A space removal only drops that space's cached groups.
 */
package com.jalvevik.confluence.csum.service;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.ao.CSUMActiveObjectServiceImpl;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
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
import java.util.regex.Pattern;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntityDeletionListener implements DisposableBean
{
	private static final Logger LOG = LoggerFactory.getLogger(EntityDeletionListener.class);

	private final DlgGroupManager		fDgm;
	private final ICSUMActiveObjectService fICActiveObjectService;

	private final CSUMActiveObjectServiceImpl fCaos;

	/**
	 * Maps group name to the timestamp of the last deletion event seen for it, holding at most 10
	 * names; read and written only by hasBeenFired.
	 */
	Map<String, Long> fIssuedAuditEvents = new HashMap<>();

	private final ICSUMActiveObjectService fAos;
	private final ICSUMCacheManager	fCacheManager;
	private final SpaceGroupUtil		fSpaceGroupUtil;

	private final EventPublisher fEventPublisher;

	@Autowired
	public EntityDeletionListener(ICSUMCacheManager cacheManager, SpaceGroupUtil sgu,
								  ICSUMActiveObjectService activeObjectService, @ComponentImport EventPublisher eventPublisher,
								  DlgGroupManager dlgGroupManager, ICSUMActiveObjectService icsumActiveObjectService,
								  CSUMActiveObjectServiceImpl csumActiveObjectService)
	{
		fAos = activeObjectService;
		fCacheManager = cacheManager;
		fSpaceGroupUtil=sgu;
		fEventPublisher=eventPublisher;
		// Registering in the constructor means events arrive as soon as the bean exists; destroy
		// must undo this.
		fEventPublisher.register(this);
		fDgm = dlgGroupManager;
		fICActiveObjectService = icsumActiveObjectService;
		fCaos = csumActiveObjectService;
	}

	/**
	 Unlike when a user is deleted the plugin must not call AtlassianGroupService.removeGroup,
	 as the group has already been deleted by the external mechanism
	 * @param deleted  groupDeletedEvent details
	 */
	@EventListener
	public void groupDeleted(GroupDeletedEvent deleted) throws DuplicateException, EntityException
	{
		// The audit check runs last, so the audit rows written by the two removal steps before it
		// are already stored; their operation types are not among those it looks for.
		deleteSpaceGroupFromCache(deleted); //spaceGroup cache
		deleteDlgGrpAndRemAuth(deleted);
		removeFromBlocklistGroups(deleted);
		removeFromGroupFilter(deleted);
		logIfDeletedExternally(deleted);
	}

	private void logIfDeletedExternally(GroupDeletedEvent deleted)
	{

		// ignore repeated events fired for the same group
		if (hasBeenFired(deleted)) return;
		boolean deletedByCsum = false;
		String groupName = deleted.getGroupName();
		if (groupName != null)
		{
			// Reads at most the 10 newest audit rows for this group name, newest first by ID.
			Query query = Query.select().where("GROUP_NAME = ?", groupName).order("ID DESC").limit(10);
			CSUMAuditEntity[] auditEventEntities = fCaos.getAuditEvents(query);

			LocalDateTime now = LocalDateTime.now();
			Timestamp tenSecondsBefore = Timestamp.valueOf(now.minus(10, ChronoUnit.SECONDS));

			for (CSUMAuditEntity auditEventEntity : auditEventEntities)
			{
				String operationType = auditEventEntity.getOperationType();
				// check if deleted by CSUM (in the last 10 seconds) in which case don't log
				if (auditEventEntity.getCreatedDate().after(tenSecondsBefore)
						&& operationType!=null
						&&
						(
								operationType.equalsIgnoreCase("removeGroup")
								||
								operationType.equalsIgnoreCase("removeRemoteGroup")
						))
				{
					deletedByCsum = true;
					break;
				}
			}

			if (!deletedByCsum)
			{
				String msg = groupName + " was manually deleted by " + AuthenticatedUserThreadLocal.getUsername();
				fCaos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.groupDeletedExternally,
										ICSUMActiveObjectService.CSUMAuditEventOutcome.success,
										null, groupName, null, AuthenticatedUserThreadLocal.getUsername(),
										msg, null, null);
				LOG.debug(msg);
			}

		}

	}

	private boolean hasBeenFired(GroupDeletedEvent deleted) {
		String groupName = deleted.getGroupName();
		long timestamp = deleted.getTimestamp();
		boolean hasBeenFired = false;
		if (fIssuedAuditEvents.containsKey(groupName))
		{
			Long lastFired = fIssuedAuditEvents.get(groupName);

			// Example: events for "devs" at 1000 and 1300 ms differ by 300, which is under 500, so
			// the second counts as a repeat. A third event at 1700 is also a repeat, because the
			// stored time was moved to 1300.
			if (timestamp - lastFired < 500) {
				hasBeenFired = true;
			}
		}
		fIssuedAuditEvents.put(groupName,timestamp);

		// When an 11th name is added, the entry with the smallest timestamp is evicted, which
		// keeps the map at 10 entries.
		if (fIssuedAuditEvents.size()>10) {
			// remove the oldest value
			fIssuedAuditEvents.entrySet().stream()
					.min(Comparator.comparingLong(Map.Entry::getValue))
					.ifPresent(entry -> fIssuedAuditEvents.remove(entry.getKey()));
		}
		return hasBeenFired;
	}

	/**
	 * Deleted group must no longer exist in filter, so remove it
	 *
	 * @param deleted
	 */
	private void removeFromGroupFilter (GroupDeletedEvent deleted) {
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		String  groupFilterCsv = null;

		if (cachedConfig!=null)
			groupFilterCsv = cachedConfig.getGroupFilter();
		// "none" marks an empty filter and is left alone, as are null and empty values.
		if (groupFilterCsv!=null && !groupFilterCsv.isEmpty() && !groupFilterCsv.equalsIgnoreCase("none"))
		{
			boolean removed = false;
			String [] groupNames = groupFilterCsv.split(",");

			// A set is used so the deleted name can be taken out. Entries are compared exactly as
			// split, without trimming, and matching ignores case.
			Set<String> groupNameSet = new HashSet<>(Arrays.asList(groupNames));
			// process groups removing the deleted one
			for (String groupName : groupNames)
			{
				String deletedGroupName = deleted.getGroupName();
				if (deletedGroupName.equalsIgnoreCase(groupName)) {
					groupNameSet.remove(groupName);
					removed = true;
					String msg = deletedGroupName + " removed from filter because it has been deleted by " + AuthenticatedUserThreadLocal.getUsername();
					fCaos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removedFromFilter,
											ICSUMActiveObjectService.CSUMAuditEventOutcome.success,
											null, deletedGroupName, null, AuthenticatedUserThreadLocal.getUsername(),
											msg, null, null);
					LOG.debug(msg);
				}

			}

			if (removed)
			{
				String filterString;
				if (groupNameSet.isEmpty())
				{
					filterString = "none";
				}
				else filterString = String.join(",", groupNameSet);

				// The filter is read from the cached config, but the change is written to the
				// stored config entity. Nothing is saved if no entity exists.
				CSUMConfigEntity config = fICActiveObjectService.getConfig();
				if (config!=null)
				{
					config.setGroupFilter(filterString);
					fAos.saveCSUMConfigEntity(config);
				}
			}
		}


	}

	/**
	 * Deleted group must no longer exist in blocklistGroups so remove and save
	 * @param deleted
	 */
	private void removeFromBlocklistGroups(GroupDeletedEvent deleted)
	{
		ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
		String blocklistGroupsCsv = null;
		if (cachedConfig!=null)
			blocklistGroupsCsv = cachedConfig.getBlocklistGroups();
		if (blocklistGroupsCsv!=null && !blocklistGroupsCsv.equalsIgnoreCase("none"))
		{
			boolean removed = false;
			// The delimiter is quoted because a bare "|" in a regex is alternation and would split
			// between every character.
			String [] groupNames = blocklistGroupsCsv.split(Pattern.quote("|"));

			Set<String> groupNameSet = new HashSet<>(Arrays.asList(groupNames));
			// process groups removing the deleted one
			for (String groupName : groupNames)
			{
				String deletedGroupName = deleted.getGroupName();
				if (deletedGroupName.equalsIgnoreCase(groupName)) {
					groupNameSet.remove(groupName);
					removed = true;
					String msg = deletedGroupName + " removed from blocklisted groups because it has been deleted by " + AuthenticatedUserThreadLocal.getUsername();
					fCaos.createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.removedFromBlocklistedGroups,
											ICSUMActiveObjectService.CSUMAuditEventOutcome.success,
											null, deletedGroupName, null, AuthenticatedUserThreadLocal.getUsername(),
											msg, null, null);
					LOG.debug(msg);
				}

			}

			if (removed)
			{

				String filterString;
				if (groupNameSet.isEmpty())
				{
					filterString = "none";
				}
				else filterString = String.join("|", groupNameSet);

				CSUMConfigEntity config = fICActiveObjectService.getConfig();
				if (config!=null)
				{
					config.setBlocklistGroups(filterString);
					fAos.saveCSUMConfigEntity(config);
				}

			}
		}

	}

	@EventListener
	public void spaceDeleted(SpaceRemoveEvent deletedSpace)
	{
		LOG.debug("spaceDeleted() purging cache CSUM spaceGroups");
		long tStart = System.currentTimeMillis();
		fCacheManager.invalidateSpaceGroups(deletedSpace.getSpace());

		LOG.debug("spaceDeleted() done.  Took " + (System.currentTimeMillis() - tStart) + "mS");
	}

	public void destroy()
	{
		fEventPublisher.unregister(this);
	}

	public void deleteSpaceGroupFromCache(GroupDeletedEvent deleted)
	{
		LOG.debug("groupDeleted() removing group from cache CSUM spaceGroups");
		long tStart = System.currentTimeMillis();
       // Find which space this group belonged to if any
		String groupName = deleted.getGroupName();

		Space aSpace = fSpaceGroupUtil.getSpaceForGroup(groupName);

		if (aSpace != null)
		{
			// Invalidates the cache only when the group belongs to a space; other groups cost just
			// the lookup.
			fCacheManager.invalidateSpaceGroups(aSpace);
			LOG.debug("Space [" + aSpace.getKey() + "] group [" + groupName + "] deleted : " + aSpace
					+ "\ngroupDeleted() done.  Took " + (System.currentTimeMillis() - tStart) + "mS");
		}
	}

	public void deleteDlgGrpAndRemAuth(GroupDeletedEvent deleted) throws DuplicateException, EntityException
	{
		String groupName = deleted.getGroupName();

		// Does nothing unless the group is recorded as delegated.
		if (fCaos.getDelegatedGroup(groupName) != null)
		{
			DlgGroupBean dlgGroup = fDgm.getDlgGroupBean(groupName); // Will return null if not found
			// An entity id of 0 is treated as no stored delegated group, so only the deletion step
			// is skipped.
			if (dlgGroup != null && dlgGroup.getDlgGroupEntityId() != 0)
			{
				// must not call AtlassianGroupService.removeGroup, as the group has already been deleted
				fDgm.deleteDlgGroup(dlgGroup, "via-event-listener");
			}

			// Authorisation is withdrawn whenever a delegated group record existed, even if no
			// bean was found.
			fDgm.unauthorizeGroup(deleted.getGroupName());
		}

	}
}
