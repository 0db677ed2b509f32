/*
 * Exposes REST endpoints under /spacegroup for checking, creating, renaming and deleting a space's
 * groups, listing and searching groups, managing members, and reading the state of group-rename
 * tasks. Most endpoints run the same guards in order: the inherited request check, a check that a
 * group prefix or suffix is configured, and resolution of the space key through
 * getValidSpaceFromSpaceKey, each returning early with its own HTTP status. The work is then
 * handed to SpaceGroupUtil, the task manager and the cache manager, and their results and
 * exceptions are mapped to status codes, with table data wrapped in DataTableGroupList or
 * DataTableUserList beans. The fields hold only injected collaborators and constants, so no
 * request state is kept between calls.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.fugue.Pair;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.impl.EntityMissingException;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.rest.beans.DataTableGroupList;
import com.jalvevik.confluence.csum.rest.beans.DataTableUserList;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.task.TaskManager;
import com.jalvevik.confluence.csum.task.TaskType;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.GroupUtil;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS (REST) endpoints for space group  data.
 */
@ReadOnlyAccessAllowed
@Path("/spacegroup")
@RequiresLicensedConfluenceAccess
public class SpaceGroupResource extends AbstractCSUMRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(SpaceGroupResource.class);

    /**
     * Fragments joined into log messages by the catch blocks below, e.g. SPACE_KEY + key +
     * IS_NOT_ASSOCIATED_WITH_GROUP + group name; they are only logged, never put into a response
     * body.
     */
    private static final String NOT_AUTHORIZED_FOR_THIS_ACTION = " is not authorized for this action";
    private static final String SPACE_KEY = "Space key: ";
    private static final String IS_NOT_ASSOCIATED_WITH_GROUP = " is not associated with group: ";

    /**
     * Task status values compared with CSUMTaskEntity.getStatus() using equals, so a match must be
     * exact and case-sensitive. UPLOADING is considered only by the per-group check in
     * anyTasksUnderwayForSpaceGroup, not by spaceQueuedOrRunningGroupRenameTasks.
     */
    private static final String QUEUED = "queued";
    private static final String UPLOADING = "uploading";
    private static final String RUNNING = "running";

    /**
     * The cache manager is kept here as well as handed to the superclass; this class reads the
     * group maximum from it, clears a space's cached groups with it and passes it into
     * DataTableUserList.
     */
    private final ICSUMCacheManager fCacheManager;
    private final UserAccessor fUserAccessor;
    private final GroupManager fGm;
    private final GroupUtil fGroupUtil;
    private final SpaceGroupUtil fSpaceGroupUtil;
    private final I18nResolver fI18n;
    private final PluginAccessor fPluginAccessor;
    /**
     * The task manager decides whether a rename may be queued, runs it and returns a space's task
     * records; fAos creates the persisted task entity that the task manager then processes.
     */
    private final TaskManager fTaskManager;
    private final ICSUMActiveObjectService fAos;


    public SpaceGroupResource(
            @ComponentImport SpaceManager spaceManager,
            SpaceGroupUtil grpUtil,
            @ComponentImport I18nResolver i18n,
            @ComponentImport XsrfTokenService tokenService,
            ICSUMCacheManager cacheManager,
            CSUMPermissionUtil permissionUtil,
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport GroupManager gm,
            GroupUtil groupUtil,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport PluginAccessor pluginAccessor,
            TaskManager taskManager,
            ICSUMActiveObjectService ao
    ) {
        super(spaceManager, permissionUtil, tokenService, permissionManager, cacheManager);

        fPluginAccessor = pluginAccessor;
        fSpaceGroupUtil = grpUtil;
        fI18n = i18n;
        fCacheManager = cacheManager;
        fUserAccessor = userAccessor;
        fGm = gm;
        fGroupUtil = groupUtil;
        fTaskManager = taskManager;
        fAos = ao;
    }

    /**
     * Tells a client whether a space group name is still free: the partial name is expanded for
     * the space by computeSpaceGroupName and then looked up. The status carries the answer: 200
     * means no such group yet, 304 means it already exists, 204 means no name was sent, 400 means
     * the space key did not resolve, and 500 means the lookup threw.
     */
    @GET
    @Path("/group")
    @Produces({MediaType.APPLICATION_JSON})
    public Response checkGroupExists(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("groupName") String partialGroupName,
            @QueryParam("atl_token") String atlToken
    ) {
        // The inherited request check runs before anything else, so an unauthorized caller gets
        // 401 before any space or config is touched.
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Space group names are built from the configured prefix or suffix, so with neither set
        // the endpoint refuses with 401 instead of computing a name; the log line is the only
        // place the cause shows.
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Checked after the space, so a missing name with a bad key still yields 400, not 204.
        if (partialGroupName == null) {
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        try {
            // The client sends only the variable part of the name; the stored group name is the
            // computed form, so the lookup must use that form.
            String groupName = fSpaceGroupUtil.computeSpaceGroupName(validSpace, partialGroupName);

            Group group = fGm.getGroup(groupName);
            if (group != null) {
                // 304 here signals that the name is taken, not a cache hit; callers must read it
                // as "group exists".
                return Response.notModified().build();
            }
            response = Response.ok().build();
        } catch (EntityException e) {
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return response;
    }

    /**
     * Renames a space group by queuing a permissions-transfer task. Steps run in a fixed order:
     * the new part must match the group-name regex (406), the task manager must allow queuing
     * (304), and the rename must be allowed for the old group (401); only then is a task entity
     * created, saved and processed. The three scope strings are stored on the entity and also
     * passed unchanged to processTask.
     */
    @POST
    @Path("/rename")
    @Produces({MediaType.APPLICATION_JSON})
    public Response renameSpaceGroup(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("from") String oldGroupStr,
            @QueryParam("to") String newGroupStr,
            @QueryParam("renameScope") String renameScope,
            @QueryParam("cleanSpacePermsScope") String cleanSpacePermsScope,
            @QueryParam("cleanPagePermsScope") String cleanPagePermsScope,
            @QueryParam("atl_token") String atlToken) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        }

        try {

            // The regex is applied to the raw part the client typed, before it is expanded into a
            // full group name.
            boolean matchesGroupNameRegex = fSpaceGroupUtil.doesMatchRegex(newGroupStr);
            if(!matchesGroupNameRegex) {
                return Response.status(Response.Status.NOT_ACCEPTABLE).build();
            }

            String newGroupName = fSpaceGroupUtil.computeSpaceGroupName(validSpace,newGroupStr);
            // Uses the computed new name but the old name exactly as sent. A refusal here returns
            // 304 before anything has been persisted.
            boolean canQueueRename= fTaskManager.canQueueRenameTask(validSpace, oldGroupStr, newGroupName);
            if(!canQueueRename) {
                return Response.notModified().build();
            }

            boolean renameValid = fSpaceGroupUtil.validateRenameGroupIsAllowed(validSpace, oldGroupStr);
            if (renameValid) {
                // The current user is recorded on the task by name and the same user object is
                // handed to processTask.
                ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
                // The task type set here is the one both status endpoints below filter on, so a
                // rename shows up in their answers.
                CSUMTaskEntity taskEntity =
                        fAos.createTaskEntity(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER, validSpace.getKey(), currentUser.getName());
                taskEntity.setOriginalGroupName(oldGroupStr);
                taskEntity.setNewGroupName(newGroupName);
                taskEntity.setRenameScope(renameScope);
                taskEntity.setCleanSpacePermsScope(cleanSpacePermsScope);
                taskEntity.setCleanPagePermsScope(cleanPagePermsScope);
                // The old and new names set here are what anyTasksUnderwayForSpaceGroup later
                // matches against, so they are saved with the entity before processTask is called
                // with it.
                taskEntity.save();

                Integer successfulTask = fTaskManager.processTask(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER, validSpace, oldGroupStr, taskEntity,
                        newGroupName, currentUser, renameScope, cleanSpacePermsScope, cleanPagePermsScope);

                // processTask returns a count, and any positive value counts as success. The body
                // echoes the new name part the client sent as plain text, not the computed full
                // name.
                if (successfulTask > 0) {
                    response = Response.ok(newGroupStr, MediaType.TEXT_PLAIN).build();
                } else {
                    LOG.error("Group Rename Task did not process successfully, TaskEntity not created");
                    response = Response.serverError().build();
                }
            } else {
                response = Response.status(Response.Status.UNAUTHORIZED).build();
            }
        } catch (SpaceGroupPatternMismatchException e) {
            LOG.error(SPACE_KEY + spaceKey + IS_NOT_ASSOCIATED_WITH_GROUP + oldGroupStr, e);
            response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        } catch (GroupActionNotPermittedException | AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.UNAUTHORIZED).entity(exceptionBean).build();
        } catch (EntityException e) {
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
        } catch (Exception e) {
            LOG.error("Unhandled error when renaming " + oldGroupStr + " in space: " + spaceKey, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }
        return response;
    }

    /**
     * Answers with a JSON boolean: true when no group-rename task of the space is queued or
     * running, false as soon as one is found. Tasks of other types are ignored and "uploading"
     * does not count here, unlike in anyTasksUnderwayForSpaceGroup. An unknown space gives 404
     * rather than the 400 used by most other endpoints.
     */
    @GET
    @Path("/queuedTasks")
    @Produces({MediaType.APPLICATION_JSON})
    public Response spaceQueuedOrRunningGroupRenameTasks(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("atl_token") String atlToken
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;
        boolean allTasksFinished = true;
        Space currentSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (currentSpace == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // All task records of the space are scanned in memory, so the cost grows with the number
        // of stored tasks.
        CSUMTaskEntity[] tasks = fTaskManager.getTaskRecords(currentSpace);
        for (CSUMTaskEntity task : tasks) {
            // Task type is compared by its name string; the loop stops at the first active rename
            // since one is enough to answer false.
            if (task.getTaskType().equals(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER.getName()) && (task.getStatus().equals(QUEUED) || task.getStatus().equals(RUNNING))) {
                allTasksFinished = false;
                break;
            }
        }
        if (allTasksFinished) {
            response = Response.ok(Boolean.TRUE).build();
        } else {
            response = Response.ok(Boolean.FALSE).build();
        }
        return response;
    }

    /**
     * Returns true when a queued, running or uploading rename task of the space has groupName as
     * its old or its new name, else false. Example: a running task renaming A to B makes
     * groupName=A and groupName=B both return true, while groupName=C returns false.
     */
    @GET
    @Path("/groupTasksUnderway")
    @Produces({MediaType.APPLICATION_JSON})
    public Response anyTasksUnderwayForSpaceGroup(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("groupName") String groupName,
            @QueryParam("atl_token") String atlToken
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // null means no match yet: the loop sets a response only on a match and then breaks, and
        // the check after the loop turns a remaining null into false.
        Response response = null;

        Space currentSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (currentSpace == null) {
            response = Response.status(Response.Status.NOT_FOUND).build();
            return response;
        }
        CSUMTaskEntity[] tasks = fTaskManager.getTaskRecords(currentSpace);
        for (CSUMTaskEntity task : tasks) {
            boolean isRenameTask = task.getTaskType().equals(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER.getName());
            if (isRenameTask) {
                boolean isTaskInProgress = task.getStatus().equals(QUEUED) ||
                        task.getStatus().equals(RUNNING) ||
                        task.getStatus().equals(UPLOADING);
                // The stored old name is the value the rename client sent and the stored new name
                // is the computed full name, so groupName must be given in the matching form to be
                // found.
                boolean isGroupNameInvolved = task.getOriginalGroupName().equals(groupName) || task.getNewGroupName().equals(groupName);
                if (isTaskInProgress && isGroupNameInvolved) {
                    response = Response.ok(Boolean.TRUE).build();
                    break;
                }
            }
        }

        if (response == null) {
            response = Response.ok(Boolean.FALSE).build();
        }

        return response;
    }

    /**
     * Deletes one space group through SpaceGroupUtil. 200 when it reports a deletion and 304 when
     * it returns false; a missing entity gives 500, refused permission 401, disabled group actions
     * 503, a group outside the space's pattern 400, and anything else 303 with an ExceptionBean.
     */
    @DELETE
    @Path("/delete")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteSpaceGroup(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("spaceGroup") String spaceGroup,
            @QueryParam("atl_token") String atlToken) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        }

        try {
            // The boolean from deleteSpaceGroup is the only success signal here; false gives 304,
            // the same code create uses for a duplicate.
            if (fSpaceGroupUtil.deleteSpaceGroup(validSpace, spaceGroup)) {
                response = Response.ok().build();
            } else {
                response = Response.notModified().build();
            }
        } catch (EntityMissingException e) {
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (GroupActionNotPermittedException e) {
            LOG.error("Group actions disabled in CSUM config for space: " + spaceKey, e);
            response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        } catch (SpaceGroupPatternMismatchException e) {
            LOG.error(SPACE_KEY + spaceKey + IS_NOT_ASSOCIATED_WITH_GROUP + spaceGroup, e);
            response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        } catch (Exception e) {
            LOG.error("Unhandled error occurred when deleting space group: " + spaceGroup, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }

        return response;
    }

    /**
     * Creates a space group from the name part the client supplies. Here the regex check runs
     * before the space lookup, so a bad name with a bad key returns 406, not 400. A null result
     * gives 500, an existing group 304, and the other mapped exceptions match deleteSpaceGroup.
     */
    @PUT
    @Path("/create")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createSpaceGroup(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("spaceGroup") String spaceGroup,
            @QueryParam("atl_token") String atlToken
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;

        boolean matchesGroupNameRegex = fSpaceGroupUtil.doesMatchRegex(spaceGroup);
        if(!matchesGroupNameRegex) {
            return Response.status(Response.Status.NOT_ACCEPTABLE).build();
        }

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        }

        try {

            // SpaceGroupUtil builds and creates the group from the space and the part as sent; its
            // refusals arrive as the exceptions caught below.
            Group created = fSpaceGroupUtil.createSpaceGroup(validSpace, spaceGroup);
            if (created != null) {
                response = Response.ok().build();
            } else {
                // A null group without an exception is treated as a failed create.
                response = Response.serverError().build();
            }
        } catch (DuplicateException e) {
            LOG.error("space group " + spaceGroup + " already exists", e);
            response = Response.status(Response.Status.NOT_MODIFIED).build();
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (GroupActionNotPermittedException e) {
            LOG.error("Group actions disabled in CSUM config for space: " + spaceKey, e);
            response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        } catch (EntityException e) {
            LOG.error("Error fetching existing space groups", e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
        } catch (Exception e) {
            LOG.error("Unhandled error occurred when creating space group: " + spaceGroup, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }
        return response;
    }

    /**
     * Returns all Groups for the specified space.
     *
     * @return Rest response of group data in JSON format
     */
    @GET
    @Path("/groups")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSpaceGroups(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("atl_token") String atlToken,
            @QueryParam("draw") int draw,
            @QueryParam("start") int start,
            @QueryParam("length") int length,
            @QueryParam("searchVal") String search,
            @QueryParam("isGroupProc") boolean isServerSideProcEnabled
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        try {
            String[] spaceGroups;
            // DataTables-style paging: draw, start and length come from the table, and absent int
            // parameters default to 0. A page is fetched only when server-side processing is on
            // and length is above 0; otherwise the full cached list is used. Example:
            // isGroupProc=true, start=20, length=10 asks for the third page of ten with searchVal
            // as the filter.
            if (isServerSideProcEnabled && length > 0) {
                spaceGroups = fSpaceGroupUtil.getPagedSpaceGroupsFromCache(validSpace, length, start, search);
            } else {
                spaceGroups = fSpaceGroupUtil.getSpaceGroupsFromCache(validSpace);
            }
            if (spaceGroups != null) {
                // Global groups are stripped after the page is fetched, so a page can hold fewer
                // rows than length. The cache-full flag below compares the remaining count with
                // the cache's group maximum: with a maximum of 500 and 500 names left, it is set.
                spaceGroups = fSpaceGroupUtil.removeGlobalGroups(spaceGroups).toArray(new String[0]);
                //check if cache limit reached
                boolean reachedCacheSizeLimit = spaceGroups.length == fCacheManager.getCacheEntryGroupMaximum();

                // Each name becomes a one-column row, the array-of-rows shape the table bean
                // takes; the import endpoint adds a second column for member counts.
                String[][] data = new String[spaceGroups.length][];
                for (int i = 0; i < spaceGroups.length; i++) {
                    data[i] = new String[]{spaceGroups[i]};
                }
                // Total and filtered counts come from separate calls independent of the page
                // fetched, and fill the table's record counters along with draw, which is echoed
                // back.
                int totalRecords = fSpaceGroupUtil.getTotalGroupsCount(validSpace);
                int filteredRecords = fSpaceGroupUtil.getFilteredGroupsCount(validSpace, search);
                DataTableGroupList dataTableFormat = new DataTableGroupList(data, reachedCacheSizeLimit, draw, filteredRecords, totalRecords);
                response = Response.ok(dataTableFormat).build();
            } else {
                // A null list means no groups could be loaded for the space; it is answered with
                // 400 after logging.
                LOG.error("Could not find spaceGroups using given SpaceKey:" + spaceKey);
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);

            // The exception class and message are returned as a plain string body, unlike the
            // ExceptionBean bodies used by the write endpoints.
            response = Response.status(Response.Status.UNAUTHORIZED).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        }
        return response;
    }

    /**
     * Lists the groups of another space (selectedSpace) for importing into the current one; the
     * current key drives the request check and must also resolve, else 400. Each row is a group
     * name and its member count as a string, e.g. a group with 12 members gives [name, "12"].
     */
    @GET
    @Path("/groups/import")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSpaceGroupsForSpace(
            @Context HttpServletRequest hsr,
            @QueryParam("currentSpaceKey") String currentSpaceKey,
            @QueryParam("selectedSpace") String selectedSpaceKey,
            @QueryParam("atl_token") String atlToken
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, currentSpaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;
        Space currentSpace = getValidSpaceFromSpaceKey(currentSpaceKey);
        if (currentSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        Space selectedSpace = getValidSpaceFromSpaceKey(selectedSpaceKey);
        if (selectedSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        try {
            String[] spaceGroups = fSpaceGroupUtil.getSpaceGroupsFromCache(selectedSpace);
            //remove blocklisted and global groups before returning in the json payload.
            spaceGroups = fSpaceGroupUtil.removeBlocklistedGroups(spaceGroups).toArray(new String[0]);
            // Global groups are removed after blocklisted ones, and the cache-full flag below is
            // computed on the remaining count, as in getSpaceGroups.
            spaceGroups = fSpaceGroupUtil.removeGlobalGroups(spaceGroups).toArray(new String[0]);
            //check if cache limit reached
            boolean reachedCacheSizeLimit = spaceGroups.length == fCacheManager.getCacheEntryGroupMaximum();

            String[][] data = new String[spaceGroups.length][];
            for (int i = 0; i < spaceGroups.length; i++) {
                // Each group is fetched again to count its members, one lookup per row; a name
                // that is cached but not found gets an error text in the count column instead of
                // failing the whole list.
                Group g = fGm.getGroup(spaceGroups[i]);
                String members;
                if (g != null) {
                    members = String.valueOf(fUserAccessor.getMemberNamesAsList(g).size());
                } else {
                    members = "Error fetching group info";
                    LOG.error("Error fetching groups members because the group could no be found in confluence");
                }
                data[i] = new String[]{spaceGroups[i], members};
            }

            // Built with the two-argument constructor, without draw or record counts, since this
            // list is not paged.
            DataTableGroupList dataTableFormat = new DataTableGroupList(data, reachedCacheSizeLimit);
            response = Response.ok(dataTableFormat).build();
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
            response = Response.status(Response.Status.UNAUTHORIZED).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        } catch (Exception e) {
            LOG.error("There was an unexpected exception thrown trying to get groups for import for space: " + selectedSpaceKey, e);
            // Any other failure answers 403 here, not the 303 used by the write endpoints.
            response = Response.status(Response.Status.FORBIDDEN).build();
        }
        return response;
    }

    /**
     * Returns the member table for one space group; the work is in retrieveGroupMembers, and this
     * method maps its checked exceptions: missing entity 404, other entity errors 500, refused
     * permission 401, group outside the space's pattern 400, each with class and message as the
     * body. Unchecked exceptions are not caught here.
     */
    @GET
    @Path("/members")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroupMembers(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("spaceGroup") String spaceGroup,
            @QueryParam("atl_token") String atlToken,
            @QueryParam("highlightedGroup") String selectedGroup,
            @QueryParam("isUserProc") boolean isServerSideProcEnabled,
            @QueryParam("draw") int draw,
            @QueryParam("start") int offset,
            @QueryParam("length") int maxRows,
            @QueryParam("searchVal") String searchVal
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        try {
            response = retrieveGroupMembers(spaceGroup, isServerSideProcEnabled, draw, offset, maxRows, searchVal, validSpace);
        } catch (EntityMissingException e) {
            LOG.error("Unable to get group or users for group: " + spaceGroup, e);
            response = Response.status(Response.Status.NOT_FOUND).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        } catch (EntityException e) {
            LOG.error("Unable to fetch group/users when getting group members for space group: " + spaceGroup, e);
            response = Response.serverError().entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
            response = Response.status(Response.Status.UNAUTHORIZED).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        } catch (SpaceGroupPatternMismatchException e) {
            LOG.error("Problem with spacekey: " + spaceKey, e);
            response = Response.status(Response.Status.BAD_REQUEST).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        }
        return response;
    }

    /**
     * With a group selected, loads its members either as a page or in full and wraps them with
     * total and filtered counts in a DataTableUserList. Without a selection it returns the same
     * bean empty with both counts 0, so the table still receives its draw value.
     */
    private Response retrieveGroupMembers(String spaceGroup, boolean isServerSideProcEnabled, int draw, int offset, int maxRows, String searchVal, Space aSpace) throws
            AuthorizationException, EntityException, SpaceGroupPatternMismatchException {
        Response response;
        // The client may send the text "null" for no selection; both that and an absent parameter
        // lead to the empty table.
        if (serverSideGroupSelected(spaceGroup)) {
            List<User> memberList;
            // Example: isUserProc=true, start=0, length=25 fetches the first 25 members matching
            // searchVal; length 0 falls back to all members.
            if (isServerSideProcEnabled && maxRows > 0) {
                memberList = fSpaceGroupUtil.getPagedSpaceGroupMembers(aSpace, spaceGroup, maxRows, offset, searchVal);

            } else {
                memberList = fSpaceGroupUtil.getSpaceGroupMembers(aSpace, spaceGroup);
            }
            User[] arr = new User[memberList.size()];
            memberList.toArray(arr);
            // Counts are taken by group name alone while the member list is fetched with the
            // space, so the counts do not depend on which page was loaded.
            int totalRecords = fSpaceGroupUtil.getTotalMembersCount(spaceGroup);
            int filteredRecords = fSpaceGroupUtil.getFilteredMembersCount(spaceGroup, searchVal);
            DataTableUserList dataTableFormat = new DataTableUserList(arr, fUserAccessor, fGm, fCacheManager, fGroupUtil, draw, totalRecords, filteredRecords);
            response = Response.ok(dataTableFormat).build();
        } else {
            User[] arr = new User[0];
            int filteredRecords = arr.length;
            int totalRecords = arr.length;
            //init serialising bean empty
            DataTableUserList dataTableFormat = new DataTableUserList(arr, fUserAccessor, fGm, fCacheManager, fGroupUtil, draw, totalRecords, filteredRecords);
            response = Response.ok(dataTableFormat).build();
        }
        return response;
    }

    /**
     * Removes users from space groups; spacegroups, usernames and viamembership arrive as raw
     * strings and are handed to SpaceGroupUtil as sent. An unresolved space gives 412, and the 200
     * body is the list returned by removeGroupMembers, held as failedToRemove.
     */
    @DELETE
    @Path("/member")
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeUsersFromGroups(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("spacegroups") String spaceGroups,
            @QueryParam("usernames") String spaceGroupMembers,
            @QueryParam("viamembership") String viaMembershipGroups,
            @QueryParam("atl_token") String atlToken) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(spaceKey).build();
        }
        // Group names must be present together with usernames or via-membership groups. Example:
        // spacegroups set with both others absent returns 400; spacegroups set with only
        // viamembership proceeds.
        if (spaceGroups == null || (spaceGroupMembers == null && viaMembershipGroups == null)) {
            LOG.error("Insufficient data: spaceKey=" + spaceKey + ", spaceGroups=" + spaceGroups + ", spaceGroupMembers=" + spaceGroupMembers +
                    "}, viaMembershipGroups=" + viaMembershipGroups);
            return Response.status(Response.Status.BAD_REQUEST).entity(fI18n.getText("space.not.found", spaceKey)).build();
        }
        try {
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            // A missing authenticated user gives 401 even after the inherited check has passed.
            if (currentUser != null) {
                List<String> failedToRemove = fSpaceGroupUtil.removeGroupMembers(validSpace, spaceGroups, spaceGroupMembers, viaMembershipGroups, currentUser);
                response = Response.ok(failedToRemove).build();
            } else {
                response = Response.status(Response.Status.UNAUTHORIZED).build();
            }
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (SpaceGroupPatternMismatchException e) {
            LOG.error("Problem with spacekey: " + spaceKey, e);
            response = Response.status(Response.Status.PRECONDITION_FAILED).build();
        } catch (EntityException e) {
            LOG.error("Could not find users/groups: " + spaceGroups + ", " + spaceGroupMembers, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
        } catch (Exception e) {
            LOG.error("Could not remove " + spaceGroupMembers + " from group: " + spaceGroups, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }
        return response;
    }

    /**
     * Searches groups by query: with a resolvable space key it searches that space's group cache,
     * otherwise it calls searchGroupsAvoidCache with the query alone, so an unknown key is not an
     * error here. Blocklisted and global groups are removed and the rest returned as {"groups":
     * [...]}.
     */
    @GET
    @Path("/search")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchForSpaceGroups(
            @Context HttpServletRequest hsr,
            @QueryParam("query") String query,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("atl_token") String atlToken
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;
        Space aSpace = getValidSpaceFromSpaceKey(spaceKey);
        try {

            Map<String, Set<String>> result = new HashMap<>();

            List<String> groupList = (aSpace != null) ? fSpaceGroupUtil.searchGroupCache(aSpace, query) : fSpaceGroupUtil.searchGroupsAvoidCache(query);
            String[] groupArr = new String[groupList.size()];
            groupList.toArray(groupArr);
            // Each filter returns a collection that is turned back into an array for the next one,
            // blocklist first, then global groups.
            groupArr = fSpaceGroupUtil.removeBlocklistedGroups(groupArr).toArray(new String[0]);
            groupArr = fSpaceGroupUtil.removeGlobalGroups(groupArr).toArray(new String[0]);
            // The HashSet drops duplicate names and does not keep the search order.
            Set<String> finalGroups = new HashSet<>(Arrays.asList(groupArr));
            result.put("groups", finalGroups);

            response = Response.ok(result).build();
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
            response = Response.status(Response.Status.UNAUTHORIZED).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        } catch (EntityException e) {
            LOG.error("Unable to get group with prefix: " + (query != null ? query : "null"), e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        }
        return response;
    }

    @GET
    @Path("/searchall")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchAllGroups(
            @Context HttpServletRequest hsr,
            @DefaultValue("") @QueryParam("prefix") String groupPrefix,
            @QueryParam("spacekey") String spaceKey,
            @QueryParam("atl_token") String atlToken) {

        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;

        try {
            //get maximum of 100 groups
            List<String> groupList = fSpaceGroupUtil.performGroupSearch(groupPrefix, 100);
            // The search asks for at most 100 names and the filters run afterwards, so fewer can
            // come back: 100 hits with 3 blocklisted return 97.
            String[] groupArr = new String[groupList.size()];
            groupList.toArray(groupArr);
            groupArr = fSpaceGroupUtil.removeBlocklistedGroups(groupArr).toArray(new String[0]);
            groupArr = fSpaceGroupUtil.removeGlobalGroups(groupArr).toArray(new String[0]);
            Set<String> finalGroups = new HashSet<>(Arrays.asList(groupArr));
            Map<String, Set<String>> result = new HashMap<>();
            result.put("groups", finalGroups);

            response = Response.ok(result).build();

        } catch (EntityException e) {
            LOG.error("could not find group(s) with prefix: " + groupPrefix, e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        } catch (Exception e) {
            LOG.error("Error searching for group with search term: " + (groupPrefix != null ? groupPrefix : "null"), e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            // Unexpected failures answer 400 with an ExceptionBean here, unlike the 303 used by
            // the other write and search endpoints.
            response = Response.status(Response.Status.BAD_REQUEST).entity(exceptionBean).build();
        }
        return response;
    }

    /**
     * Adds users to space groups: spaceGroups and the token come from the query string while
     * spaceUsers and importViaGroups come from the form body, so a client must send both. Only the
     * left map of the pair returned by addUsersToGroups is sent back in the 200 body; the right
     * one is not returned.
     */
    @PUT
    @Path("/addusers")
    @Produces({MediaType.APPLICATION_JSON})
    public Response addUsersToGroups(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("spaceGroups") String spaceGroups,
            @FormParam("spaceUsers") String spaceUsers,
            @FormParam("importViaGroups") String importViaGroups,
            @QueryParam("atl_token") String atlToken
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (invalidPrefixAndSuffix()) {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        Response response;

        //Check request data
        if ((spaceUsers == null || spaceUsers.trim().isEmpty()) && (importViaGroups == null || importViaGroups.trim().isEmpty())) {
            // Both checks answer 204 and run before the space lookup, so an empty request with a
            // bad key still gets 204. Whitespace-only values count as empty because of the trim.
            LOG.error("No groups or users specified: spaceGroups=" + spaceGroups + ", importViaGroups = null, spaceUsers=null");
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        // Example: a non-blank spaceUsers with a blank spaceGroups still returns 204.
        if (spaceGroups == null || spaceGroups.trim().isEmpty()) {
            LOG.error("No groups or users specified: spaceGroups=" + spaceGroups + ", importViaGroups = null, spaceUsers=null");
            return Response.status(Response.Status.NO_CONTENT).build();
        }

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        }

        try {
            Pair<Map<String, String>, Map<String, String>> invalidUsersAndGroups = fSpaceGroupUtil.addUsersToGroups(validSpace, spaceGroups, spaceUsers, importViaGroups);
            response = Response.ok(invalidUsersAndGroups.left()).build();
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.UNAUTHORIZED).entity(exceptionBean).build();
        } catch (EntityException e) {
            LOG.error("Unable to get group/user for : " + spaceGroups, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
        } catch (SpaceGroupPatternMismatchException e) {
            LOG.error(SPACE_KEY + spaceKey + IS_NOT_ASSOCIATED_WITH_GROUP, e);
            response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        } catch (Exception e) {
            LOG.error("Unhandled error when adding users: " + spaceUsers + " to groups: " + spaceGroups, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }
        return response;
    }

    /**
     * Clears one space's cached groups through deleteSpaceGroups on the cache manager and answers
     * 200. Only the inherited check and the space lookup guard it; the prefix/suffix check is not
     * applied, so it also runs while that config is unset.
     */
    @DELETE
    @Path("cache")
    @Produces({MediaType.APPLICATION_JSON})
    public Response clearSpaceCache(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("atl_token") String atlToken
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // The answer is 200 once the call returns, whether or not anything was cached for the
        // space.
        fCacheManager.deleteSpaceGroups(validSpace);
        return Response.ok().build();
    }

    /**
     * Checks a group name part with the same doesMatchRegex used by create and rename. The answer
     * is always 200 with the text "true" or "false"; the space key only feeds the inherited check
     * and the space is not looked up.
     */
    @GET
    @Path("/matchesRegexp")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroupNameMatchesRegExp(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("groupName") String groupName,
            @QueryParam("atl_token") String atlToken
    ) {
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        boolean matchesGroupNameRegex = fSpaceGroupUtil.doesMatchRegex(groupName);
        if(!matchesGroupNameRegex) {
            return Response.ok("false").build();
        }
        return Response.ok("true").build();
    }

    /**
     * Treats both a missing value and the literal text "null" as no group selected.
     */
    private boolean serverSideGroupSelected(String spaceGroup) {
        return spaceGroup != null && !spaceGroup.equals("null");
    }

    private Space getValidSpaceFromSpaceKey(@QueryParam("spaceKey") String spaceKey) {
        Space validSpace = null;
        try {
            validSpace = this.getValidSpaceFromKey(spaceKey);
        } catch (InvalidSpaceException e) {
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        }
        return validSpace;
    }
}
