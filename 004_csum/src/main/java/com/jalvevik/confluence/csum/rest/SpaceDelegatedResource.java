/*
 * Serves REST endpoints under "spacedlg" through which the signed-in user lists the delegated
 * groups of a space, pages through group members, searches groups, and adds or removes members.
 * Each space-scoped endpoint first resolves the space key through the inherited
 * getValidSpaceFromKey and then runs isUnauthorizedOrBadXsrfToken, before any work is handed on.
 * Group rows come from the cache manager as strings, are turned back into cache entry beans and
 * are formatted by DlgGroupManager. Member rows come from GroupUtil and are wrapped in
 * DataTableUserList. Membership changes go to DlgGroupManager, and its exceptions are mapped to
 * HTTP statuses.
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
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.impl.EntityMissingException;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;
import com.jalvevik.confluence.csum.rest.beans.DataTableUserList;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.service.cache.CSUMDlgGroupCacheEntry;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgEntryXmlStrConv;
import com.jalvevik.confluence.csum.util.DlgGroupManager;
import com.jalvevik.confluence.csum.util.GroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * REST interface for space related activity
 */
@ReadOnlyAccessAllowed
@RequiresLicensedConfluenceAccess
@Path("spacedlg")
public class SpaceDelegatedResource extends AbstractCSUMRestResource {
    private static final Logger LOG = LogManager.getLogger(SpaceDelegatedResource.class);

    private final GroupUtil fGroupUtil;
    private final UserAccessor fUserAccessor;
    private final GroupManager fGroupManager;
    /**
     * Source of the delegated groups visible to a user, both as a full list and as a page,
     * together with the total and filtered counts. It is also passed into DataTableUserList.
     */
    private final ICSUMCacheManager fCacheManager;
    /**
     * Formats group data for the response, runs group searches, and carries out the add and remove
     * membership changes.
     */
    private final DlgGroupManager fDgm;
    /**
     * Read only to build ExceptionBean bodies for error responses.
     */
    private final PluginAccessor fPluginAccessor;

    /**
     * Spring builds this resource. The space manager, permission util, token service and
     * permission manager are handed to the base class for space lookup and the authorization
     * checks. The rest is kept in fields.
     */
    public SpaceDelegatedResource(
            @ComponentImport SpaceManager spaceManager,
            final GroupUtil groupUtil,
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport GroupManager groupManager,
            ICSUMCacheManager cacheManager,
            DlgGroupManager dGm,
            CSUMPermissionUtil permissionUtil,
            @ComponentImport XsrfTokenService tokenService,
            PermissionManager permissionManager,
            @ComponentImport PluginAccessor pluginAccessor) {
        super(spaceManager, permissionUtil, tokenService, permissionManager);


        fGroupUtil = groupUtil;
        fUserAccessor = userAccessor;
        fGroupManager = groupManager;
        fCacheManager = cacheManager;
        fDgm = dGm;
        fPluginAccessor = pluginAccessor;
    }

    /**
     * Returns the current user's delegated groups together with the draw, filtered and total
     * values that the formatter needs. With isGroupProc true, only one page is read from the
     * cache: maxRows rows from offset, narrowed by searchVal. Otherwise the whole list is returned
     * and the client does its own paging.
     */
    @GET
    @Path("/list")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDelegatedGroups(@Context HttpServletRequest hsr,
            @QueryParam("spacekey") String spaceKey,
            @QueryParam("searchVal") String search,
            @QueryParam("isGroupProc") boolean isServerSideProcEnabled,
            @QueryParam("length") int maxRows,
            @QueryParam("draw") int draw,
            @QueryParam("start") int offset,
            @QueryParam("atl_token") String atlToken) throws EntityException,
            JAXBException {

        Space validSpace;

        try {
            // An unknown key is answered with 400 here, before the token check runs.
            validSpace = getValidSpaceFromKey(spaceKey);
        } catch (InvalidSpaceException ex) {
            LOG.error("Invalid Space, cannot retrieve dlgGroups in delegated resource", ex);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // This check runs after space resolution, so a bad key gives 400 even when the token is
        // also bad.
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Covers a lookup that returns null instead of throwing.
        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        Response response;
        ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();

        // With no authenticated user there is nothing to list, so the reply is 204 rather than an
        // error status.
        if (remoteUser != null) {
            String[] groupEntryBeans;

            if (isServerSideProcEnabled) {
                groupEntryBeans = fCacheManager.getPagedDlgGroupsForUser(remoteUser, maxRows, offset, search);
            } else {
                groupEntryBeans = fCacheManager.getDlgGroupsForUser(remoteUser);
            }

            // The total counts all of the user's groups and ignores the search. When search text
            // is given, filtered counts only the matches. For example, 40 groups with 3 matching
            // "dev" gives total 40 and filtered 3. With no search, filtered equals total.
            int total = fCacheManager.getTotalGroupCount(remoteUser);
            int filtered;

            if (search != null && !search.isEmpty()) {
                filtered = fCacheManager.getFilteredGroupCount(remoteUser, search);
            } else {
                filtered = total;
            }

            // Cache entries are held as strings. Each one is converted back to a bean, and the
            // cache order is kept.
            CSUMDlgGroupCacheEntry[] visibleGroupList = new CSUMDlgGroupCacheEntry[groupEntryBeans.length];

            for (int i = 0; i < groupEntryBeans.length; ++i) {
                visibleGroupList[i] = DlgEntryXmlStrConv.stringToBean(groupEntryBeans[i]);
            }

            response = Response
                    .ok(fDgm.formatSpaceDelegatedGroupData(visibleGroupList, draw, filtered, total))
                    .build();
        } else {
            response = Response.noContent().build();
        }

        return response;
    }

    /**
     * Returns the members of one group. With isUserProc true, the group is taken from
     * highlightedGroup, whose second comma-separated part is the group name, and only one page is
     * read. Otherwise the full membership of the group parameter is read.
     */
    @GET
    @Path("/members")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroupMembers(@Context HttpServletRequest hsr,
            @QueryParam("spacekey") String spaceKey,
            @QueryParam("draw") int draw,
            @QueryParam("start") int offset,
            @QueryParam("length") int maxRows,
            @QueryParam("searchVal") String searchVal,
            @QueryParam("isUserProc") boolean isServerSideProcEnabled,
            @QueryParam("group") String group,
            @QueryParam("highlightedGroup") String selectedGroup,
            @QueryParam("atl_token") String atlToken) {

        Space validSpace;

        try {
            validSpace = getValidSpaceFromKey(spaceKey);
        } catch (InvalidSpaceException ex) {
            LOG.error("Invalid Space, cannot retrieve group members in delegated resource", ex);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }


        if (validSpace == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        Response response;

        try {
            List<User> memberList;

            // If server-side mode is on but nothing is highlighted (null, empty or the text
            // "null"), the last branch yields an empty list and the counts stay 0.
            if (isServerSideProcEnabled && serverSideGroupSelected(selectedGroup)) {
                String groupName = null;
                // For highlightedGroup "x,staff", the name used is "staff".
                String[] split = selectedGroup.split(",");

                if (split.length > 0) {
                    groupName = split[1];
                }

                // An empty search string is turned into null, so the page is read without a
                // filter.
                if (searchVal != null && !searchVal.isEmpty()) {
                    memberList = fGroupUtil.getPagedGroupMembers(groupName, offset, maxRows, searchVal);
                } else {
                    memberList = fGroupUtil.getPagedGroupMembers(groupName, offset, maxRows, null);
                }
            } else if (!isServerSideProcEnabled) {
                memberList = fGroupUtil.getGroupMembers(group);
            } else {
                memberList = new ArrayList<>();
            }

            // The list is copied into an array because DataTableUserList takes an array.
            User[] arr = new User[memberList.size()];
            memberList.toArray(arr);

            DataTableUserList dataTableFormat;

            // Counts are computed only in server-side mode. The client-side constructor takes
            // neither draw nor counts.
            if (isServerSideProcEnabled) {
                int filteredRecords = 0;
                int totalRecords = 0;

                if (serverSideGroupSelected(selectedGroup)) {
                    String[] split = selectedGroup.split(",");

                    // Same split as above. The total ignores searchVal, while the filtered count
                    // applies it.
                    totalRecords = fGroupUtil.getTotalGroupMembersCount(split[1]);

                    if (searchVal != null && !searchVal.isEmpty()) {
                        filteredRecords = fGroupUtil.getFilteredGroupMembersCount(split[1], searchVal);
                    } else {
                        filteredRecords = totalRecords;
                    }
                }

                dataTableFormat = new DataTableUserList(arr, fUserAccessor, fGroupManager, fCacheManager, fGroupUtil, draw, totalRecords, filteredRecords);
            } else {
                dataTableFormat = new DataTableUserList(arr, fUserAccessor, fGroupManager, fCacheManager, fGroupUtil);
            }

            response = Response.ok(dataTableFormat).build();
        } catch (EntityMissingException ex) {
            LOG.error("Could not get group members for: " + (group != null ? group : "null"), ex);
            response = Response.status(Response.Status.NOT_FOUND)
                    .entity(ex.getClass().getSimpleName() + ": " + ex.getLocalizedMessage())
                    .build();
        } catch (EntityException ex) {
            LOG.error("Could not get group members for: " + (group != null ? group : "null"), ex);
            response = Response.serverError()
                    .entity(ex.getClass().getSimpleName() + ": " + ex.getLocalizedMessage())
                    .build();
        }
        return response;
    }

    /**
     * Finds delegated groups for the given query text, up to 100 results, and returns them as a
     * "groups" array. No space key is involved, so only the XSRF token is checked.
     */
    @GET
    @Path("/group/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchGroups(@Context HttpServletRequest hsr,
            @QueryParam("query") String groupPrefix,
            @QueryParam("dlggroupid") int dlgGroupId,
            @QueryParam("atl_token") String atlToken) throws EntityException,
            JAXBException {

        if (isTokenInvalid(hsr)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        Response response;
        ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();

        // Unlike the list endpoint, a request without an authenticated user gets 401 here.
        if (remoteUser != null) {
            List<String> groupList = fDgm.performSpaceDlgGroupSearch(groupPrefix, 100, remoteUser);

            String[] groupArr = new String[groupList.size()];
            groupList.toArray(groupArr);

            Map<String, String[]> result = new HashMap<>();
            result.put("groups", groupArr);

            response = Response.ok(result).build();
        } else {
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        }

        return response;
    }

    /**
     * Adds users to the delegated groups of a space. The dlggroups value names the target groups.
     * Members come from spaceusers, from importViaGroups, or from both. The reply is the array of
     * per-user result beans built by DlgGroupManager.
     */
    @PUT
    @Path("/addusers")
    @Produces("application/json")
    public Response addUsersToGroups(@Context HttpServletRequest hsr,
            @QueryParam("spacekey") String spaceKey,
            @QueryParam("dlggroups") String dlgGroups,
            @FormParam("spaceusers") String spaceUsers,
            @FormParam("importViaGroups") String importViaGroups,
            @QueryParam("atl_token") String atlToken) {

        Space validSpace;

        try {
            // An unknown space gives 400, with the rejected key as the body.
            validSpace = getValidSpaceFromKey(spaceKey);
        } catch (InvalidSpaceException ex) {
            LOG.error("Invalid Space, cannot add members in delegated resource", ex);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(spaceKey)
                    .build();
        }

        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Blank means null or whitespace only. For example, dlggroups "a" with spaceusers "  " and
        // no importViaGroups gives 204, and nothing is changed.
        if (dlgGroups == null || dlgGroups.trim().isEmpty()
                || ((spaceUsers == null || spaceUsers.trim().isEmpty())
                && (importViaGroups == null || importViaGroups.trim().isEmpty()))) {
            LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + spaceUsers);
            return Response.status(Response.Status.NO_CONTENT).build();
        }

        Response response;

        try {
            JSONAddUserResultBean[] result = fDgm.addUsersToGroups(validSpace, dlgGroups, spaceUsers, importViaGroups);
            response = Response.ok(result).build();
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername()
                    + " is not authorized to add users to delegated groups: " + dlgGroups);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (EntityException e) {
            LOG.error("Could not get group members for space: " + spaceKey, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(exceptionBean)
                    .build();
        } catch (Exception e) {
            LOG.error("Unhandled error when adding users: "
                    + (spaceUsers != null ? spaceUsers : "null")
                    + " to group(s): " + dlgGroups + ", "
                    + (importViaGroups != null ? importViaGroups : "null"), e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }

        return response;
    }

    /**
     * Removes members from delegated groups: either the named users, or those given through
     * viamembership groups, or both. Here the token query parameter is named atltoken, not
     * atl_token.
     */
    @DELETE
    @Path("/removeusers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeGroupMembers(@Context HttpServletRequest hsr,
            @QueryParam("spacekey") String spaceKey,
            @QueryParam("dlggroups") String dlgGroups,
            @QueryParam("usernames") String userNames,
            @QueryParam("viamembership") String viaMembershipGroups,
            @QueryParam("atltoken") String atlToken) throws EntityException {

        Space validSpace;

        try {
            // An unknown space gives 412 here, where the other endpoints give 400.
            validSpace = getValidSpaceFromKey(spaceKey);
        } catch (InvalidSpaceException ex) {
            LOG.error("Invalid Space, cannot remove members in delegated resource", ex);
            return Response.status(Response.Status.PRECONDITION_FAILED)
                    .entity(spaceKey)
                    .build();
        }

        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Same blank rule as for adding: without target groups, or with neither user source filled
        // in, the reply is 204 and nothing changes.
        if (dlgGroups == null || dlgGroups.trim().isEmpty()
                || ((userNames == null || userNames.trim().isEmpty())
                && (viaMembershipGroups == null || viaMembershipGroups.trim().isEmpty()))) {
            LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + userNames);
            return Response.status(Response.Status.NO_CONTENT).build();
        }

        // Runs before any removal. If the manager reports that the request would remove the last
        // user, the reply is 403 and nothing changes. Only userNames is passed to this check, not
        // viaMembershipGroups.
        if (fDgm.isRemovingLastUser(dlgGroups, userNames, validSpace)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        Response response;

        try {
            // The list returned by the manager is sent as the 200 body.
            List<String> failedToRemove = fDgm.removeUsersSpaceDlgGroups(dlgGroups, userNames, viaMembershipGroups, validSpace);
            response = Response.ok(failedToRemove).build();
        } catch (RemoveAllUsersException ex) {
            LOG.error("Attempting to remove last member from group(s): " + dlgGroups);
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(ex.getClass().getSimpleName() + ": " + ex.getLocalizedMessage())
                    .build();
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername()
                    + " is not authorized to remove users from delegated groups: " + dlgGroups);
            // Any other failure gives 303 with an ExceptionBean, as in the add endpoint.
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (Exception e) {
            LOG.error("Unhandled error when removing group members: "
                    + (userNames != null ? userNames : "null")
                    + " from: " + dlgGroups + ", "
                    + (viaMembershipGroups != null ? viaMembershipGroups : "null"), e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }

        return response;
    }

    /**
     * Null, the empty string and the text "null" all count as no selection. Any other string
     * counts as selected, even one without a comma.
     */
    private boolean serverSideGroupSelected(String spaceGroup) {
        return spaceGroup != null && !spaceGroup.equals("") && !spaceGroup.equals("null");
    }
}
