package com.jalvevik.confluence.csum.rest;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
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
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.beans.DataTableUserList;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.rest.beans.Select2ResponseBean;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedDlgGroup;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgEntryXmlStrConv;
import com.jalvevik.confluence.csum.util.DlgGroupManager;
import com.jalvevik.confluence.csum.util.GroupUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.JAXBException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegated group endpoints for a space. Each one first authenticates the caller as an admin of
 * the given space.
 */
@LicensedOnly
@Path("/space/dlg")
public class SpaceDelegatedResource extends AbstractCSUMRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(SpaceDelegatedResource.class);

    private final GroupUtil fGroupUtil;
    private final UserAccessor fUserAccessor;
    private final GroupManager fGroupManager;
    private final ICSUMCacheManager fCacheManager;
    private final DlgGroupManager fDgm;
    private final PluginAccessor fPluginAccessor;


    @Inject
    public SpaceDelegatedResource(@ComponentImport SpaceManager spaceManager, GroupUtil groupUtil, @ComponentImport UserAccessor userAccessor, @ComponentImport GroupManager groupManager, ICSUMCacheManager cacheManager, DlgGroupManager dGm, CSUMPermissionUtil permissionUtil, @ComponentImport XsrfTokenService tokenService, @ComponentImport PluginAccessor pluginAccessor, @ComponentImport AccessModeService accessModeService) {
        super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
        fGroupUtil = groupUtil;
        fUserAccessor = userAccessor;
        fGroupManager = groupManager;
        fCacheManager = cacheManager;
        fDgm = dGm;
        fPluginAccessor = pluginAccessor;
    }


    /**
     * Lists the delegated groups visible to the current user, in DataTables format. Here the space
     * is checked before the prefix or suffix config.
     */
    @GET
    @Path("/list")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getDelegatedGroups(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("searchVal") String search, @QueryParam("isGroupProc") boolean isServerSideProcEnabled, @QueryParam("length") int maxRows, @QueryParam("draw") int draw, @QueryParam("start") int offset, @QueryParam("atl_token") String atlToken) throws EntityException, JAXBException {

        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
        Response response;

        if (!rab.isAuthenticated()) {
            //reject with the response code given by the authentication check
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        }
        else {
            boolean validSpace = false;
            try {
                // An InvalidSpaceException and a null space both leave validSpace false, which
                // gives 400.
                validSpace = getValidSpaceFromKey(spaceKey) != null;
            }
            catch (InvalidSpaceException is) {
                LOG.error("Invalid Space, cannot retrieve dlgGroups in delegated resource", is);
            }
            if (!validSpace) {
                //The space key is invalid and does not belong to a space that exists
                response = Response.status(Response.Status.BAD_REQUEST).build();
            }
            else {
                if (invalidPrefixAndSuffix()) {
                    LOG.error("Neither the prefix or suffix is set in the CSUM config");
                    return Response.status(Response.Status.UNAUTHORIZED).build();
                }

                ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();

                if (remoteUser != null) {
                    String[] groupEntryBeans;

                    if (isServerSideProcEnabled) {
                        // With server-side processing only one page is fetched. The full filtered
                        // list is then fetched again just to count it.
                        groupEntryBeans = fCacheManager.getPagedDlgGroupsForUser(remoteUser, maxRows, offset, search);

                    }
                    else {
                        groupEntryBeans = fCacheManager.getDlgGroupsForUser(remoteUser, search);
                    }

                    // The filtered count is passed as both totals. For example, a search that
                    // narrows 50 groups to 8 reports 8 and 8.
                    int total = isServerSideProcEnabled ? fCacheManager.getDlgGroupsForUser(remoteUser, search).length : groupEntryBeans.length;

                    CSUMCachedDlgGroup[] visibleGroupList = new CSUMCachedDlgGroup[groupEntryBeans.length];
                    // Cached entries are XML strings and are converted back to beans one by one.
                    for (int i = 0; i < groupEntryBeans.length; i++)
                        visibleGroupList[i] = DlgEntryXmlStrConv.stringToBean(groupEntryBeans[i]);

                    response = Response.ok(fDgm.formatSpaceDelegatedGroupData(visibleGroupList, draw, total, total)).build();
                }
                else {
                    // With no authenticated user the response is 204, not 401.
                    response = Response.noContent().build();
                }
            }
        }
        return response;
    }

    /**
     * Gets the users for a given group. Depending on whether server-side processing is enabled or not, this can work one of two ways.
     * If server-side processing is disabled, the full list of users will be returned and the user cache will be used to work out the showing/total entries for this group.
     * If server-side processing is enabled, the group member list will be paged by the offset and maxRows and the results will be filtered according to these parameters.
     * If search value is not null and not empty then it filters the users by the search value.
     * After the page of user list has been returned, it is then processed to figure out information about the user (delegated groups, is admin, is member) from the cache
     *
     * @param hsr                     -  HttpServlet Request
     * @param spaceKey                -  The space key for a given space the members are required for
     * @param draw                    - the (naturally cyclic) index of this call that helps determine which cached object from the UI to grab
     * @param offset                  - the first entry of the group member list to return
     * @param maxRows                 - the maximum number of entries to return (the size of the page)
     * @param searchVal               - the value to filter the queried list of users
     * @param isServerSideProcEnabled - true if server-side processing is required by the viewer (in the UI)
     * @param group                   - the group to get the users for
     * @param selectedGroup           - the highlighted group as a comma separated string, the group name being the second entry
     * @return the group members in data table format
     */
    @GET
    @Path("/members")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getGroupMembers(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("draw") int draw, @QueryParam("start") int offset, @QueryParam("length") int maxRows, @QueryParam("searchVal") String searchVal, @QueryParam("isUserProc") boolean isServerSideProcEnabled, @QueryParam("group") String group, @QueryParam("highlightedGroup") String selectedGroup, @QueryParam("atl_token") String atlToken) {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
        Response response;

        if (!rab.isAuthenticated()) {
            //reject with the response code given by the authentication check
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        }
        else {
            boolean validSpace = false;
            try {
                validSpace = getValidSpaceFromKey(spaceKey) != null;
            }
            catch (InvalidSpaceException is) {
                LOG.error("Invalid Space, cannot retrieve group members in delegated resource", is);
            }
            if (!validSpace) {
                //The space key is invalid and does not belong to a space that exists
                response = Response.status(Response.Status.BAD_REQUEST).build();
            }
            else {
                if (invalidPrefixAndSuffix()) {
                    LOG.error("Neither the prefix or suffix is set in the CSUM config");
                    return Response.status(Response.Status.UNAUTHORIZED).build();
                }

                try {
                    List<User> memberList;
                    // The group name is the second comma-separated entry of selectedGroup. For
                    // example, "12,team-a" gives "team-a".
                    if (isServerSideProcEnabled && serverSideGroupSelected(selectedGroup)) {
                        String groupName = null;
                        String[] split = selectedGroup.split(",");
                        if (split.length > 0)
                            groupName = split[1];

                        // An empty search value is passed as null, so the page is not filtered.
                        if (searchVal != null && !searchVal.isEmpty())
                            memberList = fGroupUtil.getPagedGroupMembers(groupName, offset, maxRows, searchVal);
                        else
                            memberList = fGroupUtil.getPagedGroupMembers(groupName, offset, maxRows, null);
                    }
                    else {
                        if (!isServerSideProcEnabled) {
                            memberList = fGroupUtil.getGroupMembers(group);
                        }
                        else {
                            // Server-side processing with no selected group returns an empty page
                            // with zero counts.
                            memberList = new ArrayList<>();
                        }
                    }


                    User[] arr = new User[memberList.size()];
                    memberList.toArray(arr);

                    DataTableUserList dataTableFormat;

                    if (isServerSideProcEnabled) {
                        int filteredRecords = 0;
                        int totalRecords = 0;

                        if (serverSideGroupSelected(selectedGroup)) {
                            String[] split = selectedGroup.split(",");
                            // The total counts all members of the group. The filtered count only
                            // counts matches of searchVal, and equals the total when there is no
                            // search.
                            totalRecords = fGroupUtil.getTotalGroupMembersCount(split[1]);
                            if (searchVal != null && !searchVal.isEmpty()) {
                                filteredRecords = fGroupUtil.getFilteredGroupMembersCount(split[1], searchVal);
                            }
                            else
                                filteredRecords = totalRecords;
                        }
                        dataTableFormat = new DataTableUserList(arr, fUserAccessor, fGroupManager, fCacheManager, fGroupUtil, draw, totalRecords, filteredRecords);
                    }
                    else {
                        // Client-side mode passes the full member list and no counts.
                        dataTableFormat = new DataTableUserList(arr, fUserAccessor, fGroupManager, fCacheManager, fGroupUtil);
                    }

                    response = Response.ok(dataTableFormat).build();

                }
                catch (EntityException e) {
                    // A group lookup failure gives 404 with the exception type and message.
                    LOG.error("Could not get group members for: " + ((group != null) ? group : "null"), e);
                    return Response.status(Response.Status.NOT_FOUND).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
                }
            }
        }
        return response;
    }

    /**
     * Returns a JSON list for the select2 drop down boxes in space delegation
     *
     * @param hsr         - Http request
     * @param spaceKey    - The spaceKey to verify to ensure they can edit the space
     * @param groupPrefix - value in the search text box to get a list of confluence groups
     * @return A list of matching delegated groups for the select2 plugin
     * @throws EntityException
     * @throws JAXBException
     */

    @GET
    @Path("/group/search")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response searchGroups(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("query") String groupPrefix, @QueryParam("atl_token") String atlToken) throws EntityException, JAXBException {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
        Response response;

        if (!rab.isAuthenticated()) {
            //reject with the response code given by the authentication check
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        }
        else {
            // Unlike the GET list endpoints, this one checks the prefix or suffix config without
            // checking the space.
            if (invalidPrefixAndSuffix()) {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();
            if (remoteUser != null) {
                List<String> groupList = fDgm.performSpaceDlgGroupSearch(groupPrefix, 100, remoteUser);

                String[] groupArr = new String[groupList.size()];
                groupList.toArray(groupArr);
                List<Select2ResponseBean> result = getSelect2OptionsForArray(groupArr);
                response = Response.ok(result).build();
            }
            else {
                // With no authenticated user this endpoint returns 401, whereas the list endpoints
                // return 204.
                response = Response.status(Response.Status.UNAUTHORIZED).build();
            }
        }
        return response;
    }

    /**
     * Adds a list of users to the confluence space delegated groups
     *
     * @param hsr             - A servlet HTTP request
     * @param spaceKey        - The space key to verify to ensure they can edit the space
     * @param dlgGroups       - A comma separated list of groups to add the confluence users to
     * @param spaceUsers      - A comma separated list of users to add to the selected groups
     * @param importViaGroups - A comma separated list of groups to import space members from
     * @return - The results of adding the users
     */

    @PUT
    @Path("/addusers")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    public Response addUsersToGroups(@Context HttpServletRequest hsr, @FormParam("spaceKey") String spaceKey, @FormParam("dlgGroups") String dlgGroups, @FormParam("spaceUsers") String spaceUsers, @FormParam("importViaGroups") String importViaGroups, @QueryParam("atl_token") String atlToken) {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
        Response response;

        if (!rab.isAuthenticated()) {
            //reject with the response code given by the authentication check
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        }
        else {
            // Here the prefix or suffix is checked before the space key.
            if (invalidPrefixAndSuffix()) {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            Space validSpace = null;
            try {
                validSpace = getValidSpaceFromKey(spaceKey);
            }
            catch (InvalidSpaceException is) {
                LOG.error("Invalid Space, cannot add members in delegated resource", is);
            }
            // An invalid space gives 400 with the space key as the body.
            if (validSpace == null) {
                //The space key is invalid and does not belong to a space
                response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
            }
            else if (dlgGroups == null || dlgGroups.trim().isEmpty() || ((spaceUsers == null || spaceUsers.trim().isEmpty()) && (importViaGroups == null || importViaGroups.trim().isEmpty()))) {
                LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + spaceUsers);
                response = Response.status(Response.Status.NO_CONTENT).build();
            }
            else {
                try {
                    //Check that delegated group actions are enabled in the global configuration
                    ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
                    // The global setting is read on every request. Missing cached config counts as
                    // disabled, which gives 401.
                    if (cachedConfig == null || !cachedConfig.isDlgGrpActPerm())
                        throw new AuthorizationException("Delegated group actions are disabled within your global CSUM configuration.");

                    JSONAddUserResultBean[] result = fDgm.addUsersToGroups(validSpace, dlgGroups, spaceUsers, importViaGroups);

                    response = Response.ok(result).build();
                }
                catch (AuthorizationException ae) {
                    LOG.error(AuthenticatedUserThreadLocal.getUsername() + " is not authorized to add users to delegated groups: " + dlgGroups);
                    return Response.status(Response.Status.UNAUTHORIZED).build();
                }
                catch (EntityException e) {
                    LOG.error("Could not get group members for space: " + spaceKey, e);
                    ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                }
                catch (Exception e) {
                    LOG.error("Unhandled error when adding users: " + ((spaceUsers != null) ? spaceUsers : "null") + " to group(s): " + dlgGroups + ", " + ((importViaGroups != null) ? importViaGroups : "null"), e);
                    ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    // Unexpected errors return 303 with an ExceptionBean body, not a 5xx.
                    response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                }
            }
        }
        return response;
    }


    /**
     * Removes users from one or more delegated group(s)
     *
     * @param hsr                 - HttpServletRequest
     * @param spaceKey            - The space key to delete the user from the delegated group
     * @param dlgGroups           - A list of comma separated delegated groups to delete this user from
     * @param userNames           - A list of comma separated users to delete from the delegated group
     * @param viaMembershipGroups - A list of comma separated group names to remove members from, from the context of this group
     * @return The list of entries that could not be removed
     * @throws EntityException
     */
    @DELETE
    @Path("/removeusers")
    @Produces({ MediaType.APPLICATION_JSON })
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    public Response removeGroupMembers(@Context HttpServletRequest hsr, @FormParam("spaceKey") String spaceKey, @FormParam("dlgGroups") String dlgGroups, @FormParam("userNames") String userNames, @FormParam("viaMembership") String viaMembershipGroups, @QueryParam("atl_token") String atlToken) throws EntityException {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
        Response response;

        if (!rab.isAuthenticated()) {
            //reject with the response code given by the authentication check
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        }
        else {
            if (invalidPrefixAndSuffix()) {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            Space validSpace = null;
            try {
                validSpace = getValidSpaceFromKey(spaceKey);
            }
            catch (InvalidSpaceException ie) {
                LOG.error("Invalid Space, cannot remove members in delegated resource", ie);
            }

            // An invalid space here gives 412, where adding users gives 400.
            if (validSpace == null) {
                //The space key is invalid and does not belong to an existing space
                response = Response.status(Response.Status.PRECONDITION_FAILED).entity(spaceKey).build();
            }
            else if (dlgGroups == null || dlgGroups.trim().isEmpty() || ((userNames == null || userNames.trim().isEmpty()) && (viaMembershipGroups == null || viaMembershipGroups.trim().isEmpty()))) {
                LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + userNames);
                response = Response.status(Response.Status.NO_CONTENT).build();
            }
            else {
                // This check runs before the global permission check. A request that would empty a
                // group gets 403 even when delegated actions are disabled.
                if (fDgm.isRemovingLastUser(dlgGroups, userNames, validSpace)) {
                    //if the user is trying to remove every member from the dlgGroup, then block
                    response = Response.status(Response.Status.FORBIDDEN).build();
                }
                else {
                    try {
                        //Check that delegated group actions are enabled in the global configuration
                        ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
                        if (cachedConfig == null || !cachedConfig.isDlgGrpActPerm())
                            throw new AuthorizationException("Delegated group actions are disabled within your global CSUM configuration.");

                        List<String> failedToRemove = fDgm.removeUsersSpaceDlgGroups(dlgGroups, userNames, viaMembershipGroups, validSpace);

                        response = Response.ok(failedToRemove).build();
                    }
                    catch (RemoveAllUsersException rae) {
                        LOG.error("Attempting to remove last member from group(s): " + dlgGroups);
                        return Response.status(Response.Status.BAD_REQUEST).entity(rae.getClass().getSimpleName() + ": " + rae.getLocalizedMessage()).build();
                    }
                    catch (AuthorizationException ae) {
                        LOG.error(AuthenticatedUserThreadLocal.getUsername() + " is not authorized to remove users from delegated groups: " + dlgGroups);
                        return Response.status(Response.Status.UNAUTHORIZED).build();
                    }
                    catch (Exception e) {
                        LOG.error("Unhandled error when removing group members: " + ((userNames != null) ? userNames : "null") + " from: " + dlgGroups + ", " + ((viaMembershipGroups != null) ? viaMembershipGroups : "null"), e);

                        ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                        response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                    }
                }
            }

        }
        return response;
    }


    /**
     * Determines if a group has been selected for server side processing
     *
     * @param spaceGroup     - A string representing the groupId and spaceGroupId parsed using a comma delimiter
     * @return - A boolean representing if the group we are requesting is selected
     */
    private boolean serverSideGroupSelected(String spaceGroup) {
        // Null, the empty string and the literal text "null" all count as no selection.
        return spaceGroup != null && !spaceGroup.equals("") && !spaceGroup.equals("null");
    }

}
