/*
 * Persists and queries the add-on's Active Objects entities: one configuration row, audit events,
 * bad-group records and tool status, background task records, LDAP connection configurations, and
 * delegated groups with their authorized users and groups. Nearly all database access runs inside
 * a TransactionTemplate callback. Writes that change cached state are followed by invalidations on
 * the cache manager, which is fetched lazily from the static accessor the first time it is needed.
 * Configuration reads go through getConfig, which creates a default row on first use and
 * back-fills older rows, and the update methods copy admin bean values onto that row and save it,
 * clearing the cached config. Audit purges count matching rows first, then try an unquoted SQL
 * where clause and retry with quoted column names if that throws.
 */
package com.jalvevik.confluence.csum.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.ldap.DTObuilder;
import com.jalvevik.confluence.csum.ldap.LdapItemBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGeneralBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGroupBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigUserBean;
import com.jalvevik.confluence.csum.service.CustomPermissionConstants;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.task.TaskType;
import com.jalvevik.confluence.csum.ui.CSUMStaticAccessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Transactional
@Component
public class CSUMActiveObjectServiceImpl implements ICSUMActiveObjectService {
	/**
	 * Origin marker compared case-insensitively in deleteDelegatedGroup; a match switches the
	 * audit entries to the "by system" operation types and messages.
	 */
	public static final String VIA_EVENT_LISTENER = "via-event-listener";
	/**
	 * Admin name that createAuditEntity stores verbatim as the creator key instead of resolving it
	 * to a user.
	 */
	public static final String SYSTEM = "system";
	/**
	 * Column names passed to DBParam when creating rows.
	 */
	public static final String SPACE_KEY = "SPACE_KEY";
	public static final String GROUP_NAME = "GROUP_NAME";
	/**
	 * Holds a whole where fragment rather than a column name: it selects rows whose CREATED_DATE
	 * is before the single bound timestamp, i.e. older than a cutoff.
	 */
	public static final String CREATED_DATE = "CREATED_DATE < ?";
	/**
	 * Order clause that puts the newest audit events first.
	 */
	public static final String CREATED_DATE_DESC = "CREATED_DATE DESC";
	/**
	 * Single-placeholder where fragments, reused for audit, delegated-group and authorization
	 * lookups.
	 */
	public static final String SPACE_KEY_QUERY = "SPACE_KEY = ?";
	public static final String GROUP_NAME_QUERY = "GROUP_NAME = ?";
	/**
	 * Log prefix for deletion counts.
	 */
	public static final String DELETED = "Deleted ";
	/**
	 * Admin input meaning "no value"; the update methods store null instead, compared
	 * case-insensitively, so "NONE" or "None" also clears the setting.
	 */
	public static final String NONE = "none";

	private static final Logger LOG = LoggerFactory.getLogger(CSUMActiveObjectServiceImpl.class);

	/**
	 * Resolves user names and keys to users, and lists group members for cache invalidation.
	 */
	private final UserAccessor fUserAccessor;
	/**
	 * Looks up groups by name and checks membership when matching delegated groups.
	 */
	private final GroupManager fGm;
	/**
	 * Entity store for every table this class touches.
	 */
	private final ActiveObjects fAo;
	/**
	 * Wraps each database call so it runs inside a SAL-managed transaction.
	 */
	private final TransactionTemplate fTransactionTemplate;
	/**
	 * Not set by the constructor; it is filled on first use by getCacheManager, so code should
	 * reach it through that getter rather than the field.
	 */
	private ICSUMCacheManager fCacheManager;

	@Autowired
	public CSUMActiveObjectServiceImpl(@ComponentImport ActiveObjects ao, @ComponentImport UserAccessor userAccessor,
			@ComponentImport GroupManager gm, @ComponentImport TransactionTemplate transactionTemplate) {
		fAo = ao;
		fTransactionTemplate = transactionTemplate;
		fUserAccessor = userAccessor;
		fGm = gm;
		// A missing ActiveObjects is only logged; construction still completes and the problem
		// surfaces on the first database call.
		if (fAo == null) {
			LOG.error("CSUM not initialized with ActiveObjects");
		}
	}

	/**
	 * Fetches the cache manager from the static accessor on first call and keeps it. The check is
	 * unsynchronized, so concurrent first calls may each perform the lookup and the last
	 * assignment wins.
	 */
	public ICSUMCacheManager getCacheManager() {
		if (fCacheManager == null) {
			fCacheManager = CSUMStaticAccessor.getInstance().getCacheManager();
		}
		return fCacheManager;
	}

	/**
	 * Saves inside a transaction, then invalidates the cached config so readers reload the new
	 * values. A null entity is ignored and causes no invalidation.
	 */
	@Override
	public void saveCSUMConfigEntity(CSUMConfigEntity configEntity) {
		if (configEntity != null) {
			fTransactionTemplate.execute(() -> {
				configEntity.save();
				return null;
			});
			getCacheManager().invalidateCachedConfig();
		}
	}

	/**
	 * Copies the group-related admin settings onto the stored config row and saves it, which also
	 * clears the cached config. Nothing happens if getConfig yields null.
	 */
	@Override
	public void updateConfigGroup(AdminConfigGroupBean adminConfigGroupBean) {
		CSUMConfigEntity configEntity = getConfig();

		if (configEntity != null) {
			configEntity.setGroupActionsPermitted(adminConfigGroupBean.getAllowSpaceGroupActions());
			configEntity.setGroupAddRemovePermitted(adminConfigGroupBean.getAllowSpaceGroupAddRemoveUsers());
			configEntity.setDlgGrpActPerm(adminConfigGroupBean.getAllowDelegatedGroupActions());
			configEntity.setShowGroupInformation(adminConfigGroupBean.getShowGroupInformation());
			configEntity.setGroupPrefixPattern(adminConfigGroupBean.getSpaceGroupPatternPrefix());
			configEntity.setGroupSuffixPattern(adminConfigGroupBean.getSpaceGroupPatternSuffix());
			configEntity.setGroupNameRegexp(adminConfigGroupBean.getGroupNameAllowedCharsRegexp());
			configEntity.setIgnorePermissionCheck(adminConfigGroupBean.getIgnoreViewSpacePermissionCheck());
			configEntity.setMaxUserIDsLimit(adminConfigGroupBean.getMaximumUsersToProcessAtATime());
			configEntity.setMaxGroupIDsLimit(adminConfigGroupBean.getMaximumGroupsToProcessAtATime());
			configEntity.setHideGroupOperations(adminConfigGroupBean.getHideOperationsGroupSelect());
			configEntity.setHideUserOperations(adminConfigGroupBean.getHideOperationsUserSelect());
			configEntity.setGroupPageProcessing(adminConfigGroupBean.getServerSideGroupTablePagination());
			String beanGroupBlocklist = adminConfigGroupBean.getGroupBlocklist();
			// Null, empty or "none" becomes null, so a stored null means no blocklist; for example
			// "None" is stored as null while "grp-a,grp-b" is kept unchanged.
			String groupBlocklist = (beanGroupBlocklist == null || beanGroupBlocklist.isEmpty()
					|| beanGroupBlocklist.equalsIgnoreCase(NONE)) ? null : beanGroupBlocklist;
			configEntity.setBlocklistGroups(groupBlocklist);
			configEntity.setAllowAdminDeleteAudits(adminConfigGroupBean.getAllowSpaceAdminsToDeleteAuditData());
			configEntity.setGroupRenamePermitted(adminConfigGroupBean.getAllowSpaceGroupRename());
			configEntity.setRenameGlobalPermitted(adminConfigGroupBean.getAllowGlobalScopedSpaceGroupRename());
			configEntity.setCleanSpacePermsSelected(adminConfigGroupBean.getMaximumCleanupSpacePermissionsScope());
			configEntity.setCleanPagePermsSelected(adminConfigGroupBean.getMaximumCleanupPagePermissionsScope());
			configEntity.setDisableFileImport(adminConfigGroupBean.getDisableFileImport());
			configEntity.setDisableFileExport(adminConfigGroupBean.getDisableFileExport());
			saveCSUMConfigEntity(configEntity);
		}
	}

	/**
	 * Copies the user-related admin settings onto the config row and saves it; the free-text
	 * fields are normalized so that blank or "none" is stored as null.
	 */
	@Override
	public void updateConfigUser(AdminConfigUserBean adminConfigUserBean) {
		CSUMConfigEntity configEntity = getConfig();
		if (configEntity != null) {
			configEntity
					.setRemoveUserFromPermGrpPerm(adminConfigUserBean.getAllowRemoveCurrentUserFromGlobalPermissionGroup());
			configEntity.setDisabledUserHandling(adminConfigUserBean.getDisabledUserVisibility());
			// Same normalization as the group blocklist: blank or "none" gives null, meaning no
			// group filter.
			String beanGroupFilter = adminConfigUserBean.getUserGroupFilter();
			String groupFilter = (beanGroupFilter == null || beanGroupFilter.isEmpty()
					|| beanGroupFilter.equalsIgnoreCase(NONE)) ? null : beanGroupFilter;
			configEntity.setGroupFilter(groupFilter);
			configEntity.setGroupFilterBehavior(adminConfigUserBean.getUserGroupFilterBehaviour());
			String beanAutoJoinGroups = adminConfigUserBean.getAutoJoinGroups();
			String autoJoinGroups = (beanAutoJoinGroups == null || beanAutoJoinGroups.isEmpty()
					|| beanAutoJoinGroups.equalsIgnoreCase(NONE)) ? null : beanAutoJoinGroups;
			configEntity.setAutoJoinGroups(autoJoinGroups);
			configEntity.setUserSearchEnabled(adminConfigUserBean.getUserSearchEnabled());
			configEntity.setUserDirectories(adminConfigUserBean.getUserDirectories());
			// The value finally saved is this normalized one, because it is applied after the raw
			// value set just above; blank or "none" therefore ends up stored as null.
			String beanUserDirectories = adminConfigUserBean.getUserDirectories();
			String userDirectories = (beanUserDirectories == null || beanUserDirectories.isEmpty()
					|| beanUserDirectories.equalsIgnoreCase(NONE)) ? null : beanUserDirectories;
			
			configEntity.setUserDirectories(userDirectories);
			configEntity.setCreateUsersEnabled(adminConfigUserBean.getCreateUsersEnabled());
			// Active LDAP configuration list, normalized the same way before it is stored.
			String extLdapDirectories = adminConfigUserBean.getActiveLDAPConfigurations();
			configEntity.setExtLdapDirectories(
					(extLdapDirectories == null || extLdapDirectories.isEmpty() || extLdapDirectories.equalsIgnoreCase(NONE)) ? null : extLdapDirectories);
			
			configEntity.setFullNameFormat(adminConfigUserBean.getUserLastnameExtractionStrategy());
			configEntity.setUserPageProcessing(adminConfigUserBean.getServerSideUserTablePagination());
			saveCSUMConfigEntity(configEntity);
		}
	}

	/**
	 * Copies the three general settings, including the add-on downtime flag and its message, onto
	 * the config row and saves it.
	 */
	@Override
	public void updateConfigGeneral(AdminConfigGeneralBean adminConfigGeneralBean) {
		CSUMConfigEntity configEntity = getConfig();
		if (configEntity != null) {
			configEntity.setPersonalSpaceAllowed(adminConfigGeneralBean.getPersonalSpaceManagementAllowed());
			configEntity.setPluginDown(adminConfigGeneralBean.getAddonDeactivated());
			configEntity.setPluginDownMsg(adminConfigGeneralBean.getAddonDowntimeMessage());
			saveCSUMConfigEntity(configEntity);
		}
	}


	/**
	 * Resolves the acting admin into a stored key, then inserts one audit row in a transaction.
	 * "system" in any case is stored as "system", a known user name is stored as that user's key
	 * string, and an unknown name is stored as the literal string "null". adminUser must be
	 * non-null because equalsIgnoreCase is called on it.
	 */
	@Override
	public CSUMAuditEntity createAuditEntity(final CSUMOperationType type, final CSUMAuditEventOutcome outcome,
			final Space space, final String relatedGroupName, final String contextUserKey,
			@Nonnull final String adminUser, final String summary, final String comment, final String authGroup) {
		String adminUserKey;
		if (!adminUser.equalsIgnoreCase(SYSTEM)) {
			ConfluenceUser user = fUserAccessor.getUserByName(adminUser);
			if (user != null) {
				adminUserKey = user.getKey().getStringValue();
			} else {
				adminUserKey = "null";
			}
		} else {
			adminUserKey = SYSTEM;
		}

		// Type and outcome are stored by enum name and the space by its lower-case key, which is
		// what the audit queries below bind against; the creation time is the current clock.
		return fTransactionTemplate.execute(() -> fAo.create(CSUMAuditEntity.class,
					new DBParam("OPERATION_TYPE", type.name()), new DBParam("EVENT_OUTCOME", outcome.name()),
					new DBParam(SPACE_KEY, (space != null) ? space.getLowerKey() : null),
					new DBParam(GROUP_NAME, relatedGroupName), new DBParam("CONTEXT_USER_KEY", contextUserKey),
					new DBParam("SUMMARY", summary), new DBParam("COMMENT", comment),
					new DBParam("CREATED_BY_USER_KEY", adminUserKey),
					new DBParam("CREATED_DATE", new Timestamp(System.currentTimeMillis())),
					new DBParam("AUTH_GROUP", authGroup)));
	}

	/**
	 * Persists pending changes on an existing audit row; null is ignored.
	 */
	@Override
	public void saveAuditEntity(CSUMAuditEntity csumAuditEntity) {
		if (csumAuditEntity != null) {
			fTransactionTemplate.execute(() -> {
				csumAuditEntity.save();
				return null;
			});
		}
	}

	/**
	 * Returns -1 when there is no cached config or it forbids admin deletion of audit data, 0 when
	 * no record is older than the cutoff, and otherwise the number deleted. A null space purges
	 * old records across all spaces.
	 */
	@Override
	public int deleteAuditEntities(Space space, int days) {
		int deleted = -1;
		ICSUMCachedConfig cachedConfig = getCacheManager().getCachedConfig();
		if (cachedConfig != null && cachedConfig.isAllowAdminDeleteAudits()) {
			deleted = 0;
			// The cutoff is now minus the given days; for example days = 7 subtracts 604,800,000
			// ms, so only records created more than a week ago match.
			Timestamp since = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
			Query query;
			if (space != null) {
				query = Query.select().where("SPACE_KEY = ? AND CREATED_DATE < ?", space.getLowerKey(), since);
			} else {
				query = Query.select().where(CREATED_DATE, since);
			}

			// Counting first skips both delete attempts and their logging when nothing matches.
			int count = fTransactionTemplate.execute(() -> fAo.count(CSUMAuditEntity.class, query));
			if (count > 0) {
				LOG.debug("Found " + count + " event records older than " + days + " to purge");
				// fall back to quoted column names if the unquoted delete fails
				int i;
				// The first attempt uses unquoted column names; if the database rejects that, the
				// catch retries with double-quoted identifiers, which standard SQL matches
				// case-sensitively.
				try {
					LOG.info("Deleting old audit events for space [" + ((space != null) ? space.getLowerKey() : "")
							+ "] using unquoted fields");
					i = fTransactionTemplate.execute(() -> space != null
							? fAo.deleteWithSQL(CSUMAuditEntity.class, "SPACE_KEY = ? AND CREATED_DATE < ?", space.getLowerKey(), since)
							: fAo.deleteWithSQL(CSUMAuditEntity.class, CREATED_DATE, since));
				} catch (Exception e) {
					LOG.info("That didnt work, so deleting old audit events for space ["
							+ ((space != null) ? space.getLowerKey() : "") + "] using quoted fields");
					i = fTransactionTemplate.execute(() -> space != null
							? fAo.deleteWithSQL(CSUMAuditEntity.class, "\"SPACE_KEY\" = ? AND \"CREATED_DATE\" < ?", space.getLowerKey(), since)
							: fAo.deleteWithSQL(CSUMAuditEntity.class, "\"CREATED_DATE\" < ?", since));
				}
				LOG.debug("Deleted " + i + " audit events for space: " + ((space != null) ? space.getLowerKey() : ""));
				// Reports the rows actually deleted, which can differ from the earlier count if
				// rows changed between the two calls.
				deleted = i;
			}
		}
		return deleted;
	}

	/**
	 * Purges audit records older than the given days across all spaces. Unlike deleteAuditEntities
	 * it does not consult the config permission and returns nothing, only logging the number
	 * removed.
	 */
	@Override
	public void deleteAllAuditEntities(int days) {
		Timestamp since = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
		Query hintQuery = Query.select().where(CREATED_DATE, since);

		int count = fTransactionTemplate.execute(() -> fAo.count(CSUMAuditEntity.class, hintQuery));
		if (count > 0) {
			int i;
			try {
				LOG.info("Deleting ALL old audit events using unquoted fields");
				i = fTransactionTemplate.execute(() -> fAo.deleteWithSQL(CSUMAuditEntity.class, CREATED_DATE, since));
			} catch (Exception e) {
				LOG.info("That didnt work, so deleting ALL old audit events using quoted fields");
				i = fTransactionTemplate.execute(() -> fAo.deleteWithSQL(CSUMAuditEntity.class, "\"CREATED_DATE\" < ?", since));
			}
			LOG.debug("Deleted " + i + " audit events over all spaces");
		}
	}

	/**
	 * Deletes every audit record for the space regardless of age and returns how many were
	 * removed, or 0 when none matched. The space must be non-null because its key is read before
	 * anything else.
	 */
	@Override
	public int deleteAllAuditEntitiesForSpace(Space space) {
		int eventDeletedCount = 0;
		Query hintQuery = Query.select().where(SPACE_KEY_QUERY, space.getLowerKey());
		
		int count = fTransactionTemplate.execute(() -> fAo.count(CSUMAuditEntity.class, hintQuery));
		if (count > 0) {
			try {
				LOG.info("Deleting ALL audit events for Space: " + space.getLowerKey() + " using unquoted fields");
				eventDeletedCount = fTransactionTemplate.execute(() -> fAo.deleteWithSQL(CSUMAuditEntity.class, SPACE_KEY_QUERY, space.getLowerKey()));
			} catch (Exception e) {
				LOG.info("Didn't work, attempting to delete using quoted fields");
				eventDeletedCount = fTransactionTemplate.execute(() -> fAo.deleteWithSQL(CSUMAuditEntity.class, "\"SPACE_KEY\"  = ?", space.getLowerKey()));
			} finally {
				if (eventDeletedCount > 0) {
					LOG.info(DELETED + eventDeletedCount + " audit records for Space: " + space.getLowerKey());
				} else {
					LOG.info("No audit records found for Space: " + space.getLowerKey());
				}
			}
		}
		return eventDeletedCount;
	}

	/**
	 * Returns audit records for the space created after the cutoff, newest first; a null space, or
	 * one without a lower key, covers all spaces. An empty result becomes null rather than an
	 * empty array, so callers must null-check.
	 */
	@Override
	public CSUMAuditEntity[] getAuditEvents(Space space, int days) {
		Timestamp since = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
		Query query;
		if (space != null && space.getLowerKey() != null) {
			query = Query.select().where("SPACE_KEY = ? AND CREATED_DATE > ?", space.getLowerKey(), since)
					.order("CREATED_DATE DESC");
		} else {
			query = Query.select().where("CREATED_DATE > ?", since).order(CREATED_DATE_DESC);
		}

		CSUMAuditEntity[] ret = fTransactionTemplate.execute(() -> fAo.find(CSUMAuditEntity.class, query));
		if (ret.length == 0) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Builds an audit query from optional filters joined with AND; null or empty filters are
	 * skipped. For example space key "ds" with outcome "success" gives "SPACE_KEY = ? AND
	 * EVENT_OUTCOME = ?" bound to ["ds", "success"]. No filters yields an unfiltered select, and
	 * no order or limit is set here.
	 */
	@Override
	public Query getAuditEventQuery(Space space, String creatorVal, final String opTypeVal, final String groupVal,
			final String userVal, final String outcomeVal) {
		Query query = Query.select();
		// LinkedHashMap keeps insertion order, so the joined clauses and the parameter array line
		// up position by position.
		Map<String, Object> wheres = new LinkedHashMap<>();
		if (space != null) {
			wheres.put(SPACE_KEY_QUERY, space.getLowerKey());
		}
		if (creatorVal != null && !creatorVal.isEmpty()) {
			wheres.put("CREATED_BY_USER_KEY = ?", creatorVal);
		}
		if (opTypeVal != null && !opTypeVal.isEmpty()) {
			wheres.put("OPERATION_TYPE = ?", opTypeVal);
		}
		if (groupVal != null && !groupVal.isEmpty()) {
			wheres.put(GROUP_NAME_QUERY, groupVal);
		}
		if (userVal != null && !userVal.isEmpty()) {
			wheres.put("CONTEXT_USER_KEY = ?", userVal);
		}
		if (outcomeVal != null && !outcomeVal.isEmpty()) {
			wheres.put("EVENT_OUTCOME = ?", outcomeVal);
		}
		if (!wheres.isEmpty()) {
			String whereClause = String.join(" AND ", wheres.keySet());
			query = query.where(whereClause, wheres.values().toArray());
		}
		return query;
	}

	/**
	 * Counts rows of any integer-keyed entity type matching the caller's query, inside a
	 * transaction.
	 */
	@Override
	public int getCountForQuery(Class<? extends RawEntity<Integer>> clazz, Query query) {
		return fTransactionTemplate.execute(() -> fAo.count(clazz, query));
	}

	/**
	 * Runs a caller-built audit query, such as one from getAuditEventQuery, and returns the array
	 * as found, which may be empty.
	 */
	@Override
	public CSUMAuditEntity[] getAuditEvents(Query query) {
		return fTransactionTemplate.execute(() -> fAo.find(CSUMAuditEntity.class, query));
	}

	/**
	 * All audit records for one space, newest first; the space must be non-null, and an empty
	 * result is returned as null.
	 */
	@Override
	public CSUMAuditEntity[] getAuditEvents(Space space) {
		Query query = Query.select().where(SPACE_KEY_QUERY, space.getLowerKey()).order(CREATED_DATE_DESC);
		CSUMAuditEntity[] ret = fTransactionTemplate.execute(() -> fAo.find(CSUMAuditEntity.class, query));
		if (ret.length == 0) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Treats the first row as the single configuration and creates a default one when the table is
	 * empty. Rows written before the disabled-user setting existed get "show" and are saved, which
	 * also clears the cached config; further back-fills for new settings belong beside that check.
	 */
	@Override
	public CSUMConfigEntity getConfig() {
		CSUMConfigEntity config;
		CSUMConfigEntity[] all = fTransactionTemplate.execute(() -> fAo.find(CSUMConfigEntity.class));
		if (all.length == 0) {
			config = createDefaultConfig();
		} else {
			config = all[0];
			// upgrade mechanism here
			boolean saveNeeded = false;
			if (config.getDisabledUserHandling() == null) {
				config.setDisabledUserHandling("show");
				saveNeeded = true;
			}
			if (saveNeeded) {
				saveCSUMConfigEntity(config);
			}
		}

		return config;
	}

	/**
	 * Creates an empty config row, fills in the defaults for the group, user, general, manager
	 * location, remote REST and LDAP selection settings, and saves it, clearing the cached config.
	 * Returns null only if creation returned null.
	 */
	private CSUMConfigEntity createDefaultConfig() {
		LOG.debug("Creating default config in ActiveObjects");
		CSUMConfigEntity config = fTransactionTemplate.execute(() -> fAo.create(CSUMConfigEntity.class));
		if (config != null) {
			config.setGroupActionsPermitted(true);
			config.setGroupAddRemovePermitted(true);
			config.setDlgGrpActPerm(false);
			config.setShowGroupInformation(false);
			config.setGroupPrefixPattern("SPACEKEY-");
			config.setGroupSuffixPattern("");
			config.setGroupNameRegexp(".*");
			config.setIgnorePermissionCheck(false);
			config.setMaxUserIDsLimit(0);
			config.setMaxGroupIDsLimit(0);
			config.setHideGroupOperations(false);
			config.setGroupPageProcessing(false);
			config.setBlocklistGroups(null);
			config.setAllowAdminDeleteAudits(true);
			config.setGroupRenamePermitted(true);
			config.setRenameGlobalPermitted(true);
			config.setCleanSpacePermsSelected("global");
			config.setCleanPagePermsSelected("global");
			config.setDisableFileImport(false);
			config.setDisableFileExport(false);

			config.setRemoveUserFromPermGrpPerm(false);
			config.setDisabledUserHandling("show");
			config.setGroupFilter(null);
			config.setGroupFilterBehavior(false);
			config.setAutoJoinGroups(null);
			config.setUserSearchEnabled(true);
			config.setUserDirectories(null);
			config.setCreateUsersEnabled(false);
			config.setFullNameFormat("none");
			config.setHideUserOperations(false);
			config.setUserPageProcessing(false);

			// A new install starts with the add-on marked down and showing this message until an
			// admin changes the general settings.
			config.setPluginDown(true);
			config.setPluginDownMsg("CSUM is down right now");
			config.setPersonalSpaceAllowed(false);

			// The user manager location is stored as the enum constant's name.
			config.setUserManagerLocation(CustomPermissionConstants.MANAGER_LOCATIONS.Confluence.name());

			config.setJiraRestUrl(null);
			config.setJiraRestUsername(null);
			config.setJiraRestPassword(null);

			config.setProviderType(null);
			config.setSelectDirectories(false);
			config.setExtLdapDirectories(null);
			saveCSUMConfigEntity(config);
		}

		return config;
	}

	/**
	 * Records one group name and space key pair as a bad-group entry.
	 */
	@Override
	public CSUMBadGroupEntity createBadGroupEnt(String groupName, String spaceKey) {
		return fTransactionTemplate.execute(() -> fAo.create(CSUMBadGroupEntity.class,
						new DBParam(GROUP_NAME, groupName), new DBParam(SPACE_KEY, spaceKey)));
	}

	@Override
	public void deleteAllBadGroupEnts() {
		// A null where clause removes every bad-group row.
		fTransactionTemplate.execute(() -> fAo.deleteWithSQL(CSUMBadGroupEntity.class, null));
	}

	@Override
	public int getBadGroupCount() {
		// Total number of bad-group rows, without any filter.
		return fTransactionTemplate.execute(() -> fAo.count(CSUMBadGroupEntity.class));
	}

	@Override
	public void deleteBadGroupEnt(CSUMBadGroupEntity ent) {
		fTransactionTemplate.execute(() -> {
			fAo.delete(ent);
			return null;
		});
	}

	/**
	 * Returns at most size bad-group rows, in no specified order.
	 */
	@Override
	public CSUMBadGroupEntity[] getBadGroupEnts(int size) {
		return fTransactionTemplate.execute(
				() -> fAo.find(CSUMBadGroupEntity.class, Query.select().limit(size)));
	}

	/**
	 * Returns the first status row, creating one with STATUS "IDLE" when none exists, so callers
	 * always get a row. The initial lookup runs outside the transaction template.
	 */
	@Override
	public CSUMBadGroupToolStatus getBadGroupToolStatus() {
		CSUMBadGroupToolStatus[] statusEnts = fAo.find(CSUMBadGroupToolStatus.class);
		if (statusEnts.length > 0) {
			return statusEnts[0];
		}

		return fTransactionTemplate.execute(() -> fAo.create(CSUMBadGroupToolStatus.class,
							new DBParam("STATUS", "IDLE")));
	}

	@Override
	public void saveBadGroupToolStatus(CSUMBadGroupToolStatus badGroupToolStatus) {
		if (badGroupToolStatus != null) {
			fTransactionTemplate.execute(() -> {
				badGroupToolStatus.save();
				return null;
			});
		}
	}

	/**
	 * A new task starts in status "uploading", stamped with the type's name and the local submit
	 * time; queryRenameTaskForGroup treats that status as still active.
	 */
	@Override
	public CSUMTaskEntity createTaskEntity(TaskType taskType, String spaceKey, String user) {
		return fTransactionTemplate.execute(() -> fAo.create(CSUMTaskEntity.class,
					new DBParam("STATUS", "uploading"), new DBParam("TASK_TYPE", taskType.getName()),
					new DBParam(SPACE_KEY, spaceKey), new DBParam("INITIATING_USER", user),
					new DBParam("SUBMITTED", Timestamp.valueOf(LocalDateTime.now()))));
	}

	@Override
	public CSUMTaskEntity getTaskEntity(int id) {
		return fTransactionTemplate.execute(() -> fAo.get(CSUMTaskEntity.class, id));
	}

	@Override
	public void saveTaskEntity(CSUMTaskEntity csumTaskEntity) {
		if (csumTaskEntity != null) {
			fTransactionTemplate.execute(() -> {
				csumTaskEntity.save();
				return null;
			});
		}
	}

	@Override
	public CSUMTaskEntity[] getTaskEntitiesForSpace(String spaceKey) {
		Query query = Query.select().where("SPACE_KEY = ?", spaceKey);
		return fTransactionTemplate.execute(() -> fAo.find(CSUMTaskEntity.class, query));
	}

	@Override
	public CSUMTaskEntity[] getTaskEntitiesForUser(String user) {
		Query query = Query.select().where("INITIATING_USER = ?", user);
		return fTransactionTemplate.execute(() -> fAo.find(CSUMTaskEntity.class, query));
	}

	/**
	 * Deletes the task's file, if one is recorded and exists, before deleting the row. If file
	 * deletion throws, the exception leaves before the row delete, so the row remains.
	 */
	@Override
	public void delete(CSUMTaskEntity taskEntity) throws IOException {
		String path = taskEntity.getFilePath();
		if (path != null) {
			File related = new File(path);
			if (related.exists()) {
				Files.delete(related.toPath());
			}
		}
		fTransactionTemplate.execute(() -> {
			fAo.delete(taskEntity);
			return null;
		});
	}

	@Override
	public void delete(CSUMTaskEntity[] taskEntities) {
		// Failures are logged per task and the loop continues, so tasks whose files could not be
		// removed keep their rows.
		for (CSUMTaskEntity taskEntity : taskEntities) {
			try {
				delete(taskEntity);
			} catch (IOException e) {
				LOG.error(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Deletes tasks, with their files, submitted before the given time; for example now minus
	 * seven days removes tasks older than a week.
	 */
	@Override
	public void deleteTasksSubmittedBefore(LocalDateTime time) {
		Timestamp since = Timestamp.valueOf(time);
		Query query = Query.select().where("SUBMITTED < ?", since);
		CSUMTaskEntity[] entities = fTransactionTemplate.execute(() -> fAo.find(CSUMTaskEntity.class, query));
		if (entities.length > 0) {
			delete(entities);
		}

	}

	/**
	 * Returns the first existing LDAP configuration, or creates and saves one filled with
	 * placeholder host, base DN and directory attribute names plus timeouts of 5000 and 1000.
	 */
	@Override
	public CSUMLdapConfigEntity createLdapConfig() {
		CSUMLdapConfigEntity[] o = fTransactionTemplate.execute(() -> fAo.find(CSUMLdapConfigEntity.class));
		if (o.length == 0) {
			CSUMLdapConfigEntity newConf = fTransactionTemplate.execute(() -> fAo.create(CSUMLdapConfigEntity.class));
			newConf.setHostname("directory.example");
			newConf.setBaseDN("DC=DEV,DC=CORP,DC=EXAMPLE");
			newConf.setAdditionalUserDN("cn=Users");
			newConf.setObjectClass("user");
			newConf.setUsernameAttr("sAMAccountName");
			newConf.setUserFirstNameAttr("givenName");
			newConf.setUserLastNameAttr("sn");
			newConf.setUserDisplayNameAttr("displayName");
			newConf.setUserEmailAttr("mail");
			newConf.setObjectFilter("(mail=*)");
			newConf.setSearchTimeout(5000);
			newConf.setConnectionTimeout(1000);
			saveLdapConfig(newConf);
			return newConf;
		} else {
			CSUMLdapConfigEntity newConf = o[0];
			return newConf;
		}
	}

	/**
	 * All stored LDAP configurations, in no specified order.
	 */
	@Override
	public CSUMLdapConfigEntity[] getLdapConfigs() {
		return fTransactionTemplate.execute(() -> fAo.find(CSUMLdapConfigEntity.class));
	}

	@Override
	public CSUMLdapConfigEntity getLdapConfigById(int id) {
		return fTransactionTemplate.execute(() -> fAo.get(CSUMLdapConfigEntity.class, id));
	}

	/**
	 * Persists changes on an LDAP configuration; null is ignored.
	 */
	@Override
	public void saveLdapConfig(CSUMLdapConfigEntity ldapConfigEntity) {
		if (ldapConfigEntity != null) {
			fTransactionTemplate.execute(() -> {
				ldapConfigEntity.save();
				return null;
			});
		}
	}

	/**
	 * Overwrites the stored LDAP configuration's connection and attribute fields from the bean and
	 * saves it. Sort order is not touched here, unlike createLdapConfig(bean); the id must refer
	 * to an existing row because the entity is used without a null check.
	 */
	@Override
	public void updateLdapConfig(int id, final LdapItemBean conf) {
		CSUMLdapConfigEntity e = getLdapConfigById(id);
		e.setAdditionalGroupDN(conf.getAdditionalGroupDN());
		e.setAdditionalParams(conf.getAdditionalParams());
		e.setAdditionalUserDN(conf.getAdditionalUserDN());
		e.setBaseDN(conf.getBaseDN());
		e.setConnectionTimeout(conf.getConnectionTimeout());
		e.setGroupMembershipAttr(conf.getGroupMembershipAttr());
		e.setHostname(conf.getHostname());
		e.setLdapConfigName(conf.getLdapConfigName());
		e.setObjectClass(conf.getObjectClass());
		e.setObjectFilter(conf.getObjectFilter());
		e.setPassword(conf.getPassword());
		e.setPort(conf.getPort());
		e.setResultsPerPage(conf.getResultsPerPage());
		e.setSearchTimeout(conf.getSearchTimeout());
		e.setTestLookupUsername(conf.getTestLookupUsername());
		e.setUsePagedResults(conf.isUsePagedResults());
		e.setUsernameAttr(conf.getUsernameAttr());
		e.setUserDisplayNameAttr(conf.getUserDisplayNameAttr());
		e.setUserEmailAttr(conf.getUserEmailAttr());
		e.setUserFirstNameAttr(conf.getUserFirstNameAttr());
		e.setUserLastNameAttr(conf.getUserLastNameAttr());
		e.setUsername(conf.getUsername());
		e.setUserPasswordAttr(conf.getUserPasswordAttr());
		e.setUserRDNAttr(conf.getUserRDNAttr());
		e.setUseSSL(conf.isUseSSL());
		e.setValidateOnSave(conf.getValidateOnSave());
		saveLdapConfig(e);
	}

	@Override
	public void delete(final CSUMLdapConfigEntity e) {
		fTransactionTemplate.execute(() -> {
			fAo.delete(e);
			return null;
		});
	}

	/**
	 * Fills a new DTO from the entity by delegating the field mapping to DTObuilder.
	 */
	@Override
	public LdapDetailsDTO getLdapDto(CSUMLdapConfigEntity configEntitiy) {
		LdapDetailsDTO dto = new LdapDetailsDTO();
		DTObuilder.updateDto(configEntitiy, dto);
		return dto;
	}

	/**
	 * Always creates a new LDAP configuration row from the bean, including its sort order, whether
	 * or not others exist, then saves it.
	 */
	@Override
	public CSUMLdapConfigEntity createLdapConfig(LdapItemBean ldapItemBean) {
		CSUMLdapConfigEntity e = fTransactionTemplate.execute(() -> fAo.create(CSUMLdapConfigEntity.class));
		e.setSortOrder(ldapItemBean.getSortOrder());
		e.setAdditionalGroupDN(ldapItemBean.getAdditionalGroupDN());
		e.setAdditionalParams(ldapItemBean.getAdditionalParams());
		e.setAdditionalUserDN(ldapItemBean.getAdditionalUserDN());
		e.setBaseDN(ldapItemBean.getBaseDN());
		e.setConnectionTimeout(ldapItemBean.getConnectionTimeout());
		e.setGroupMembershipAttr(ldapItemBean.getGroupMembershipAttr());
		e.setHostname(ldapItemBean.getHostname());
		e.setLdapConfigName(ldapItemBean.getLdapConfigName());
		e.setObjectClass(ldapItemBean.getObjectClass());
		e.setObjectFilter(ldapItemBean.getObjectFilter());
		e.setPassword(ldapItemBean.getPassword());
		e.setPort(ldapItemBean.getPort());
		e.setResultsPerPage(ldapItemBean.getResultsPerPage());
		e.setSearchTimeout(ldapItemBean.getSearchTimeout());
		e.setTestLookupUsername(ldapItemBean.getTestLookupUsername());
		e.setUsePagedResults(ldapItemBean.isUsePagedResults());
		e.setUsernameAttr(ldapItemBean.getUsernameAttr());
		e.setUserDisplayNameAttr(ldapItemBean.getUserDisplayNameAttr());
		e.setUserEmailAttr(ldapItemBean.getUserEmailAttr());
		e.setUserFirstNameAttr(ldapItemBean.getUserFirstNameAttr());
		e.setUserLastNameAttr(ldapItemBean.getUserLastNameAttr());
		e.setUsername(ldapItemBean.getUsername());
		e.setUserPasswordAttr(ldapItemBean.getUserPasswordAttr());
		e.setUserRDNAttr(ldapItemBean.getUserRDNAttr());
		e.setUseSSL(ldapItemBean.isUseSSL());
		e.setValidateOnSave(ldapItemBean.getValidateOnSave());
		saveLdapConfig(e);
		return e;
	}

	/**
	 * Creates a new configuration carrying the source's fields and a prefixed name, for example
	 * "Main" becomes "Copy of Main". Sort order is not copied, and null is returned when the id
	 * matches nothing.
	 */
	@Override
	public CSUMLdapConfigEntity copyLdapConfig(int configId) {
		CSUMLdapConfigEntity toPopulate = null;
		CSUMLdapConfigEntity toCopy = getLdapConfigById(configId);
		if (toCopy != null) {
			toPopulate = fTransactionTemplate.execute(() -> fAo.create(CSUMLdapConfigEntity.class));
			toPopulate.setLdapConfigName("Copy of " + toCopy.getLdapConfigName());
			toPopulate.setHostname(toCopy.getHostname());
			toPopulate.setPort(toCopy.getPort());
			toPopulate.setUseSSL(toCopy.isUseSSL());
			toPopulate.setUsername(toCopy.getUsername());
			toPopulate.setPassword(toCopy.getPassword());
			toPopulate.setTestLookupUsername(toCopy.getTestLookupUsername());
			toPopulate.setBaseDN(toCopy.getBaseDN());
			toPopulate.setAdditionalUserDN(toCopy.getAdditionalUserDN());
			toPopulate.setAdditionalGroupDN(toCopy.getAdditionalGroupDN());
			toPopulate.setObjectClass(toCopy.getObjectClass());
			toPopulate.setObjectFilter(toCopy.getObjectFilter());
			toPopulate.setUsernameAttr(toCopy.getUsernameAttr());
			toPopulate.setGroupMembershipAttr(toCopy.getGroupMembershipAttr());
			toPopulate.setUserRDNAttr(toCopy.getUserRDNAttr());
			toPopulate.setUserFirstNameAttr(toCopy.getUserFirstNameAttr());
			toPopulate.setUserLastNameAttr(toCopy.getUserLastNameAttr());
			toPopulate.setUserDisplayNameAttr(toCopy.getUserDisplayNameAttr());
			toPopulate.setUserEmailAttr(toCopy.getUserEmailAttr());
			toPopulate.setUserPasswordAttr(toCopy.getUserPasswordAttr());
			toPopulate.setUsePagedResults(toCopy.getUsePagedResults());
			toPopulate.setResultsPerPage(toCopy.getResultsPerPage());
			toPopulate.setSearchTimeout(toCopy.getSearchTimeout());
			toPopulate.setConnectionTimeout(toCopy.getConnectionTimeout());
			toPopulate.setAdditionalParams(toCopy.getAdditionalParams());
			toPopulate.setValidateOnSave(toCopy.getValidateOnSave());
			saveLdapConfig(toPopulate);
		}
		return toPopulate;
	}

	/**
	 * Creates the group row without checking for an existing name; getDelegatedGroup(String) later
	 * detects duplicates. All users' cached delegated-group lists are cleared, since any of them
	 * may be authorized.
	 */
	@Override
	public CSUMDelegatedGroupEntity createDelegatedGroup(String groupName) {
		CSUMDelegatedGroupEntity delegatedGroupEntity = fTransactionTemplate.execute(() -> fAo.create(CSUMDelegatedGroupEntity.class,
						new DBParam(GROUP_NAME, groupName)));
		getCacheManager().invalidateDlgGroupsForAllUsers();
		return delegatedGroupEntity;
	}

	/**
	 * Removes a delegated group in a fixed order: each authorized user, then each authorized
	 * group, each with its own audit event, then the group itself, a cache clear for all users,
	 * and a final removal audit. Returns true when the group can no longer be found by ID.
	 * authenticatedUser and origin must be non-null.
	 */
	@Override
	public boolean deleteDelegatedGroup(final CSUMDelegatedGroupEntity dlgGroup, ConfluenceUser authenticatedUser,
			String origin) {
		boolean deleted = false;
		final String dlgGroupName = dlgGroup.getGroupName();
		String msg;
		ICSUMActiveObjectService.CSUMOperationType deauthUserOperation;
		ICSUMActiveObjectService.CSUMOperationType deauthGroupOperation;
		// Both authorization lists are read before any deletion, so the loops walk a fixed
		// snapshot.
		CSUMDlgGrpAuthUsrEntity[] authorizedUsers = fTransactionTemplate.execute(() -> dlgGroup.getAuthUsers());
		CSUMDlgGrpAuthGrpEntity[] authorizedGroups = fTransactionTemplate.execute(() -> dlgGroup.getAuthGroups());
		for (CSUMDlgGrpAuthUsrEntity authUserEntity : authorizedUsers) {
			// Captured before the row is deleted so the audit entry can still name the user.
			final String authUserKey = authUserEntity.getUserKey();
			deleteDlgGrpAuthUser(authUserEntity);
			if (origin.equalsIgnoreCase(VIA_EVENT_LISTENER)) {
				msg = "Authorized user de-authorized by system";
				deauthUserOperation = ICSUMActiveObjectService.CSUMOperationType.deauthUserBySystem;
			} else {
				msg = "Authorized user de-authorized";
				deauthUserOperation = ICSUMActiveObjectService.CSUMOperationType.deauthorizeUser;
			}
			createAuditEntity(deauthUserOperation, ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null,
					dlgGroupName, authUserKey, authenticatedUser.getName(), msg, null, null);

			LOG.debug(msg);
		}
		for (CSUMDlgGrpAuthGrpEntity authGroupEntity : authorizedGroups) {
			// Captured before deletion for the audit message and the AUTH_GROUP column.
			final String groupName = authGroupEntity.getGroupName();
			deleteDlgGrpAuthGrp(authGroupEntity);
			if (origin.equalsIgnoreCase(VIA_EVENT_LISTENER)) {
				msg = "Group de-authorized by system: " + groupName + " from dlg group: " + dlgGroupName;
				deauthGroupOperation = ICSUMActiveObjectService.CSUMOperationType.deauthGroupBySystem;
			} else {
				msg = "Group de-authorized: " + groupName + " from dlg group: " + dlgGroupName;
				deauthGroupOperation = ICSUMActiveObjectService.CSUMOperationType.deauthorizeGroup;
			}
			createAuditEntity(deauthGroupOperation, ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null,
					dlgGroupName, null, authenticatedUser.getName(), msg, null, groupName);

			LOG.debug(msg);
		}
		String groupName = dlgGroup.getGroupName();
		ICSUMActiveObjectService.CSUMOperationType removeDlgGroup;
		if (origin.equalsIgnoreCase(VIA_EVENT_LISTENER)) {
			msg = "Delegated group removed by system: " + groupName;
			removeDlgGroup = ICSUMActiveObjectService.CSUMOperationType.removeDlgGroupBySys;
		} else {
			msg = "Delegated group removed: " + groupName;
			removeDlgGroup = ICSUMActiveObjectService.CSUMOperationType.removeDelegatedGroup;
		}

		fTransactionTemplate.execute(() -> {
			fAo.delete(dlgGroup);
			return null;
		});
		getCacheManager().invalidateDlgGroupsForAllUsers();

		createAuditEntity(removeDlgGroup, ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null, groupName, null,
				authenticatedUser.getName(), msg, null, null);
		LOG.debug(msg);
		// Reuses the ID held by the deleted entity object; a null lookup confirms the row is gone.
		if (getDelegatedGroup(dlgGroup.getID()) == null) {
			deleted = true;
		}
		return deleted;
	}

	@Override
	public CSUMDelegatedGroupEntity[] getDelegatedGroups() {
		return fTransactionTemplate.execute(() -> fAo.find(CSUMDelegatedGroupEntity.class));
	}

	@Override
	public CSUMDelegatedGroupEntity getDelegatedGroup(int dlgGroupId) {
		final CSUMDelegatedGroupEntity matches = fTransactionTemplate.execute(() -> fAo.get(CSUMDelegatedGroupEntity.class, dlgGroupId));
		CSUMDelegatedGroupEntity ret = null;
		if (matches != null) {
			ret = matches;
		}
		return ret;
	}

	/**
	 * Returns the single group with this name, or null when none exists. With duplicates it keeps
	 * the first, deletes the rest as the current user with an empty origin, so the non-system
	 * audit types are used, then throws; for example three rows lead to two deletions and "Deleted
	 * 2 duplicates...". A caller must call again to obtain the survivor.
	 */
	@Override
	public CSUMDelegatedGroupEntity getDelegatedGroup(String name) throws DuplicateException {
		CSUMDelegatedGroupEntity entity = null;
		Query query = Query.select().where(GROUP_NAME_QUERY, name);
		CSUMDelegatedGroupEntity[] group = fTransactionTemplate.execute(() -> fAo.find(CSUMDelegatedGroupEntity.class, query));
		if (group.length == 1) {
			entity = group[0];
		} else if (group.length > 1) {
			for (int i = 1; i < group.length; i++) {
				deleteDelegatedGroup(group[i], AuthenticatedUserThreadLocal.get(), "");
			}
			throw new DuplicateException("Deleted " + (group.length - 1) + " duplicates of delegated group " + name);
		}
		return entity;
	}

	/**
	 * Creates the authorization row, links it to the delegated group whose ID the bean carries,
	 * and saves it; saving already clears that user's cached delegated groups, and the following
	 * block clears it once more.
	 */
	@Override
	public CSUMDlgGrpAuthUsrEntity createDlgGrpAuthUser(DlgGroupBean groupBean, String userKey) {
		CSUMDlgGrpAuthUsrEntity ret = fTransactionTemplate.execute(() -> fAo.create(CSUMDlgGrpAuthUsrEntity.class,
					new DBParam("USER_KEY", userKey)));

		CSUMDelegatedGroupEntity groupEntity = getDelegatedGroup(groupBean.getDlgGroupEntityId());
		ret.setGroup(groupEntity);
		saveDlgGrpAuthUser(ret);
		fTransactionTemplate.execute(() -> {
			if (userKey != null) {
				ConfluenceUser confluenceUser = fUserAccessor.getUserByKey(new UserKey(userKey));
				getCacheManager().invalidateDlgGroupsForUser(confluenceUser);
			}
			return null;
		});
		return ret;
	}

	/**
	 * Saves the row, then clears the cached delegated groups of the user named by its key so the
	 * change is seen on the next lookup; null is ignored.
	 */
	@Override
	public void saveDlgGrpAuthUser(CSUMDlgGrpAuthUsrEntity entity) {
		if (entity != null) {
			fTransactionTemplate.execute(() -> {
				entity.save();
				return null;
			});
			fTransactionTemplate.execute(() -> {
				String userKey = entity.getUserKey();
				if (userKey != null) {
					ConfluenceUser confluenceUser = fUserAccessor.getUserByKey(new UserKey(userKey));
					getCacheManager().invalidateDlgGroupsForUser(confluenceUser);
				}
				return null;
			});
		}
	}

	/**
	 * Clears the user's cached delegated groups before deleting the authorization row, both inside
	 * one transaction.
	 */
	@Override
	public void deleteDlgGrpAuthUser(CSUMDlgGrpAuthUsrEntity entity) {
		if (entity != null) {
			fTransactionTemplate.execute(() -> {
				String userKey = entity.getUserKey();
				if (userKey != null) {
					ConfluenceUser confluenceUser = fUserAccessor.getUserByKey(new UserKey(userKey));
					getCacheManager().invalidateDlgGroupsForUser(confluenceUser);
					fAo.delete(entity);
				}
				return null;
			});
		}
	}

	/**
	 * Returns null for no match, the row for one match, and throws DuplicateException for more
	 * than one. userKey must be non-null.
	 */
	@Override
	public CSUMDlgGrpAuthUsrEntity getDlgGrpAuthUserByKeyAndGroupId(UserKey userKey, int groupId)
			throws DuplicateException {
		String userKeyStr = userKey.getStringValue();
		Query query = Query.select().where("USER_KEY = ? AND GROUP_ID = ?", userKeyStr, groupId);
		CSUMDlgGrpAuthUsrEntity[] user = fTransactionTemplate.execute(() -> fAo.find(CSUMDlgGrpAuthUsrEntity.class, query));
		if (user.length > 1) {
			throw new DuplicateException(user[0] + "exists in the AUTH database more than once");
		}
		CSUMDlgGrpAuthUsrEntity ret;
		if (user.length == 0) {
			ret = null;
		} else {
			ret = user[0];
		}

		return ret;
	}

	/**
	 * All authorization rows for a user key across every delegated group, so a length above one
	 * shows the user authorized more than once.
	 */
	@Override
	public CSUMDlgGrpAuthUsrEntity[] getDupAuthUsersByKey(String userKey) {
		Query query = Query.select().where("USER_KEY = ?", userKey);
		return fTransactionTemplate.execute(() -> fAo.find(CSUMDlgGrpAuthUsrEntity.class, query));
	}

	/**
	 * Creates the authorization row, then clears cached delegated groups for every current member
	 * of the named group. A failed group lookup is only logged; the row is still created and
	 * returned.
	 */
	@Override
	public CSUMDlgGrpAuthGrpEntity createDlgGrpAuthGrp(String groupName, int dlgGroupId) {
		CSUMDlgGrpAuthGrpEntity dlgGrpAuthGrp = fTransactionTemplate.execute(() -> fAo.create(CSUMDlgGrpAuthGrpEntity.class,
					new DBParam(GROUP_NAME, groupName), new DBParam("GROUP_ID", dlgGroupId)));
		if (groupName != null) {
			try {
				Group group = fGm.getGroup(groupName);
				if (group != null) {
					Iterable<ConfluenceUser> groupMembers = fUserAccessor.getMembers(group);
					for (ConfluenceUser user : groupMembers) {
						getCacheManager().invalidateDlgGroupsForUser(user);
					}
				}
			} catch (EntityException e) {
				LOG.error("EntityException when attempting to gather group with name: " + groupName);
			}
		}
		return dlgGrpAuthGrp;
	}

	/**
	 * Deletes the row first, then looks up the group by name and clears cached delegated groups
	 * for each member; a failed lookup is logged and skips the invalidation.
	 */
	@Override
	public void deleteDlgGrpAuthGrp(CSUMDlgGrpAuthGrpEntity entity) {
		if (entity != null) {
			fTransactionTemplate.execute(() -> {
				fAo.delete(entity);
				return null;
			});
			final String groupName = entity.getGroupName();
			if (groupName != null) {
				final Group group = fTransactionTemplate.execute(() -> {
					Group resultingGroup = null;
					try {
						resultingGroup = fGm.getGroup(groupName);
					} catch (EntityException e) {
						LOG.error("EntityException when attempting to gather group with name: " + groupName);
					}
					return resultingGroup;
				});
				if (group != null) {
					Iterable<ConfluenceUser> groupMembers = fUserAccessor.getMembers(group);
					for (ConfluenceUser user : groupMembers) {
						getCacheManager().invalidateDlgGroupsForUser(user);
					}
				}
			}
		}
	}

	/**
	 * Returns an array of zero or one match for the group name and delegated-group ID; more than
	 * one throws DuplicateException.
	 */
	@Override
	public CSUMDlgGrpAuthGrpEntity[] getDlgGrpAuthGrp(String authGroup, int dlgGroupId) throws DuplicateException {
		Query query = Query.select().where("GROUP_NAME = ? AND GROUP_ID = ?", authGroup, dlgGroupId);
		CSUMDlgGrpAuthGrpEntity[] group = fTransactionTemplate.execute(() -> fAo.find(CSUMDlgGrpAuthGrpEntity.class, query));
		if (group.length > 1) {
			throw new DuplicateException(group[0] + "exists in the AUTH database more than once");
		}
		return group;
	}

	/**
	 * Removes this group's authorizations from all delegated groups with one SQL delete, clears
	 * the members' cached delegated groups, and writes a system de-authorization audit event under
	 * the current user's name. A null or empty name throws IllegalArgumentException.
	 */
	@Override
	public void deleteAuthorizedGroup(String groupName) {
		if (groupName != null && !groupName.isEmpty()) {
			// cleanup delegation
			fTransactionTemplate.execute(() -> {
				fAo.deleteWithSQL(CSUMDlgGrpAuthGrpEntity.class, GROUP_NAME_QUERY, groupName);
				return null;
			});
			try {
				Group group = fGm.getGroup(groupName);
				if (group != null) {
					Iterable<ConfluenceUser> groupMembers = fUserAccessor.getMembers(group);
					for (ConfluenceUser user : groupMembers) {
						getCacheManager().invalidateDlgGroupsForUser(user);
					}
				}
			} catch (EntityException e) {
				LOG.error("EntityException when attempting to gather group with name: " + groupName);
			}
			String msg = "Group " + groupName + " was unauthorized by system";
			createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.deauthGroupBySystem,
					ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null, groupName, null,
					AuthenticatedUserThreadLocal.getUsername(), msg, null, groupName);
			LOG.debug(msg);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Scans all delegated groups and keeps those where the user is authorized directly by key or
	 * belongs to an authorized group. The set drops groups matched both ways, and its array order
	 * is unspecified. Lookups run per authorization, so cost grows with the number of groups and
	 * authorizations; group lookup errors propagate.
	 */
	@Override
	public CSUMDelegatedGroupEntity[] getDelegatedGroupsForUser(ConfluenceUser user) throws EntityException {
		Set<CSUMDelegatedGroupEntity> matchedDelegatedGroups = new HashSet<>();
		final CSUMDelegatedGroupEntity[] allDlgGroups = getDelegatedGroups();
		for (CSUMDelegatedGroupEntity dlgGroupEntity : allDlgGroups) {
			CSUMDlgGrpAuthUsrEntity[] authUsers = dlgGroupEntity.getAuthUsers();
			for (CSUMDlgGrpAuthUsrEntity authUserEntity : authUsers) {
				final UserKey key = new UserKey(authUserEntity.getUserKey());
				if (key.equals(user.getKey())) {
					matchedDelegatedGroups.add(dlgGroupEntity);
				}
			}

			CSUMDlgGrpAuthGrpEntity[] authGroups = dlgGroupEntity.getAuthGroups();
			for (CSUMDlgGrpAuthGrpEntity authGroupEntity : authGroups) {
				Group group = fGm.getGroup(authGroupEntity.getGroupName());
				if (group != null && fGm.hasMembership(group, user)) {
					matchedDelegatedGroups.add(dlgGroupEntity);
				}
			}
		}
		CSUMDelegatedGroupEntity[] groupEntityArr = new CSUMDelegatedGroupEntity[matchedDelegatedGroups.size()];
		matchedDelegatedGroups.toArray(groupEntityArr);
		return groupEntityArr;
	}

	/**
	 * ID of the first delegated group with this name.
	 */
	@Override
	public int getDlgGroupId(String groupName) {
		Query query = Query.select().where(GROUP_NAME_QUERY, groupName);
		CSUMDelegatedGroupEntity[] group = fTransactionTemplate.execute(() -> fAo.find(CSUMDelegatedGroupEntity.class, query));
		return group[0].getID();
	}

	/**
	 * All authorized-user rows across delegated groups.
	 */
	@Override
	public CSUMDlgGrpAuthUsrEntity[] getAllAuthUsers() {
		Query query = Query.select();
		return fTransactionTemplate.execute(() -> fAo.find(CSUMDlgGrpAuthUsrEntity.class, query));
	}

	/**
	 * All authorized-group rows across delegated groups.
	 */
	@Override
	public CSUMDlgGrpAuthGrpEntity[] getAllAuthGroups() {
		Query query = Query.select();
		return fTransactionTemplate.execute(() -> fAo.find(CSUMDlgGrpAuthGrpEntity.class, query));
	}

	/**
	 * Finds rename tasks in the space that are still running, queued or uploading and involve
	 * either name as old or new name. For example renaming A to B matches an active task renaming
	 * B to C, because B appears on both sides.
	 */
	@Override
	public CSUMTaskEntity[] queryRenameTaskForGroup(String originalGroupName, String newGroupName, String spaceKey) {
		Query query = Query.select().where(
				"SPACE_KEY = ? AND TASK_TYPE = ? AND ( STATUS = ? OR STATUS = ? OR STATUS = ? ) AND ( ORIGINAL_GROUP_NAME = ? OR ORIGINAL_GROUP_NAME = ? OR NEW_GROUP_NAME = ? OR NEW_GROUP_NAME = ? )",
				spaceKey, TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER.getName(), "running", "queued",
				"uploading", originalGroupName, newGroupName, originalGroupName, newGroupName);

		return fTransactionTemplate.execute(() -> fAo.find(CSUMTaskEntity.class, query));
	}

	/**
	 * Loads the task by ID and asks Active Objects to flush its cached state for that entity, so
	 * later reads go back to the database.
	 */
	@Override
	public void flush(Class<CSUMTaskEntity> clazz, int id) {
		fTransactionTemplate.execute(() -> {
			CSUMTaskEntity e = fAo.get(clazz, id);
			fAo.flush(e);
			return null;
		});
	}

	/**
	 * Inserts a system "config updated" audit event for the space, or with no space when null,
	 * with empty summary, comment and group fields.
	 */
	@Override
	public void createAuditEntityForSpace(final Space space) {

		fTransactionTemplate.execute(() -> fAo.create(CSUMAuditEntity.class,
					new DBParam("OPERATION_TYPE", ICSUMActiveObjectService.CSUMOperationType.systemConfigUpdated),
					new DBParam("EVENT_OUTCOME", "success"),
					new DBParam(SPACE_KEY, (space != null) ? space.getLowerKey() : null), new DBParam(GROUP_NAME, ""),
					new DBParam("CONTEXT_USER_KEY", "system"), new DBParam("SUMMARY", ""), new DBParam("COMMENT", ""),
					new DBParam("CREATED_BY_USER_KEY", "system"),
					new DBParam("CREATED_DATE", System.currentTimeMillis()), new DBParam("AUTH_GROUP", "")));
	}

	/**
	 * Inserts the same kind of system audit event but dated one year before now, so purges with a
	 * cutoff of up to about a year match it; for example deleteAuditEntities(space, 30) would
	 * remove it.
	 */
	@Override
	public void createOldAuditEntityForSpace(final Space space) {

		Date currentdate = new Date();

		Date dateAYearAgo = new Date();

		// Sets the copy's year one lower while keeping month, day and time, giving the same moment
		// a year earlier.
		dateAYearAgo.setYear(currentdate.getYear() - 1);
		fTransactionTemplate.execute(() -> fAo.create(CSUMAuditEntity.class,
									new DBParam("OPERATION_TYPE",
											ICSUMActiveObjectService.CSUMOperationType.systemConfigUpdated.name()),
									new DBParam("EVENT_OUTCOME", "success"),
									new DBParam(SPACE_KEY, (space != null) ? space.getLowerKey() : null),
									new DBParam(GROUP_NAME, ""), new DBParam("CONTEXT_USER_KEY", "system"),
									new DBParam("SUMMARY", ""), new DBParam("COMMENT", ""),
									new DBParam("CREATED_BY_USER_KEY", "system"), new DBParam("CREATED_DATE", dateAYearAgo),
									new DBParam("AUTH_GROUP", "")));
	}
}
