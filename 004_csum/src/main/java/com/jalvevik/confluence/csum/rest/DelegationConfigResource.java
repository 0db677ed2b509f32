/*
 * Serves JSON REST endpoints that let an administrator search groups, list delegated groups and
 * the groups authorized on one, count authorized users and groups, add and delete delegated
 * groups, authorize and de-authorize users and groups, and clear the cached authorized users.
 * Every endpoint first passes the servlet request to the inherited isTokenInvalidOrNotGlobalAdmin
 * and answers 401 when it returns true; the token parameters declared on the methods are never
 * read in their bodies. Past that guard, the work goes to DlgGroupManager and its result is
 * wrapped in a Response, with the manager's exceptions mapped to status codes. Adding and deleting
 * also require dlgGroupActionsPermitted to be true, else 412.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.beans.AddDlgConfirmBean;
import com.jalvevik.confluence.csum.api.beans.AuthGroupBean;
import com.jalvevik.confluence.csum.api.beans.AuthUserBean;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.rest.beans.AuthCreateResult;
import com.jalvevik.confluence.csum.rest.beans.CountForAuthEntities;
import com.jalvevik.confluence.csum.rest.beans.CountForAuthGrps;
import com.jalvevik.confluence.csum.rest.beans.CountForAuthUsers;
import com.jalvevik.confluence.csum.rest.beans.DataTableGroupList;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.rest.beans.JSONAddGroupResultParent;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgGroupManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/dlggroup")
public class DelegationConfigResource extends AbstractCSUMRestResource {

    private static final Logger LOG = LogManager.getLogger(DelegationConfigResource.class);
    /**
     * Holds the cached authorized users; only clearSpaceCache touches it, through deleteAuthUsers.
     */
    private final ICSUMCacheManager fICSUMCacheManager;
    /**
     * Does every lookup, validation and write behind the endpoints once a request has passed the
     * guard.
     */
    private final DlgGroupManager fDgm;
    /**
     * Used only to build the ExceptionBean bodies of error responses.
     */
    private final PluginAccessor fPluginAccessor;
    /**
     * Read only when addGroups logs a GroupActionNotPermittedException, to record the cached
     * isGroupActionsPermitted flag.
     */
    private final ICSUMActiveObjectService fICSUMActiveObjectService;


    public DelegationConfigResource(SpaceManager spaceManager,
                                    ICSUMCacheManager cacheManager,
                                    DlgGroupManager dGm,
                                    CSUMPermissionUtil permissionUtil,
                                    XsrfTokenService tokenService,
                                    PermissionManager permissionManager,
                                    @ComponentImport PluginAccessor pluginAccessor,
                                    ICSUMActiveObjectService icsumActiveObjectService) {
        super(spaceManager, permissionUtil, tokenService, permissionManager);
        fICSUMCacheManager = cacheManager;
        fDgm = dGm;
        fPluginAccessor = pluginAccessor;
        fICSUMActiveObjectService = icsumActiveObjectService;
    }

    /**************************************************Group Controls ********************************************************************/

    @GET
    @Path("/search")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchForGroups(@Context HttpServletRequest hsr, @QueryParam("prefix") String groupPrefix,
                                    @QueryParam("dlggroupid") int dlgGroupId,
                                    @QueryParam("atl_token") String atlToken) {
        Response response;
        if (isTokenInvalidOrNotGlobalAdmin(hsr))
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        else {
            try {

                // The prefix, a fixed 100 and the delegated group id are passed through unchanged;
                // which names match is decided entirely by the manager.
                List<String> groupList = fDgm.performGroupSearch(groupPrefix, 100, dlgGroupId);
                // The list is copied into an array so the body serializes as a single "groups"
                // key; for matches a and b the JSON is {"groups":["a","b"]}, and no matches give
                // an empty array with 200.
                String[] groupArr = new String[groupList.size()];
                groupList.toArray(groupArr);
                Map<String, String[]> result = new HashMap<>();
                result.put("groups", groupArr);
                response = Response.ok(result).build();
            } catch (EntityException e) {
                // A directory lookup failure gives 500 with a plain-text body made of the
                // exception's simple class name, a colon and its localized message.
                LOG.error("could not find group(s) with prefix: " + (groupPrefix != null ? groupPrefix : "null"), e);
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
            } catch (Exception e) {
                // Any other exception, including runtime ones from the manager, becomes 400 with
                // an ExceptionBean body instead of 500.
                LOG.error("Error searching for group with search term: " + (groupPrefix != null ? groupPrefix : "null"), e);
                ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                response = Response.status(Response.Status.BAD_REQUEST).entity(exceptionBean).build();
            }
        }
        return response;
    }


    @GET
    @Path("/searchauthusersfromgroup")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchAuthorizedGroups(@Context HttpServletRequest hsr, @QueryParam("dlggroupid") int dlgGroupId,
                                           @QueryParam("prefix") String groupPrefix,
                                           @QueryParam("atl_token") String atlToken) {
        Response response;
        if (isTokenInvalidOrNotGlobalAdmin(hsr))
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        else {
            try {

                // Same response shape as searchForGroups but uses the manager's authorized-group
                // search. Only EntityException is caught here, so any other exception leaves the
                // method and is handled by the REST framework.
                List<String> groupList = fDgm.performAuthGroupSearch(groupPrefix, 100, dlgGroupId);
                String[] groupArr = new String[groupList.size()];
                groupList.toArray(groupArr);
                Map<String, String[]> result = new HashMap<>();
                result.put("groups", groupArr);
                response = Response.ok(result).build();
            } catch (EntityException e) {
                LOG.error("Could not find group(s) with prefix: " + (groupPrefix != null ? groupPrefix : "null"), e);
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
            }
        }
        return response;
    }


    @GET
    @Path("/list/groups")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEnabledGroups(@Context HttpServletRequest hsr, @QueryParam("atl_token") String atlToken) {
        Response response;
        if (isTokenInvalidOrNotGlobalAdmin(hsr)) {
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } else {
            DlgGroupBean[] enabledGroups = fDgm.getDlgGroups();
            // One row per delegated group, in the order the manager returns them, shaped [id,
            // name]: a group with entity id 7 named devs becomes ["7","devs"]. No delegated groups
            // give an empty data list, still with 200.
            String[][] data = new String[enabledGroups.length][];
            for (int i = 0; i < enabledGroups.length; i++) {
                data[i] = new String[]{String.valueOf(enabledGroups[i].getDlgGroupEntityId()), enabledGroups[i].getGroupName()};
            }
            DataTableGroupList dataTableGroupList = new DataTableGroupList(data, false);
            response = Response.ok(dataTableGroupList).build();
        }
        return response;
    }

    @GET
    @Path("/list/auth")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAuthorizedGroups(@Context HttpServletRequest hsr, @QueryParam("dlggroupid") int dlgGroupId,
                                        @QueryParam("atl_token") String atlToken) {
        Response response;
        if (isTokenInvalidOrNotGlobalAdmin(hsr))
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        else {
            try {
                // Rows for the groups authorized on one delegated group carry only the group name,
                // so group x becomes the one-column row ["x"].
                List<AuthGroupBean> authGroups = fDgm.getDlgAuthGroups(dlgGroupId);
                String[][] data = new String[authGroups.size()][];
                for (int i = 0; i < authGroups.size(); i++) {
                    data[i] = new String[]{authGroups.get(i).getGroupName()};
                }
                response = Response.ok(new DataTableGroupList(data, false)).build();
            } catch (EntityException e) {
                LOG.error("Could not find group(s) for delegated group with id: " + dlgGroupId, e);
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
            }
        }
        return response;
    }

    @GET
    @Path("/fill/auth")
    @Produces({MediaType.APPLICATION_JSON})
    public Response fillAuthorizedGroups(@Context HttpServletRequest hsr, @QueryParam("dlggroupid") int dlgGroupId,
                                         @QueryParam("atl_token") String atlToken) {
        Response response;
        if (isTokenInvalidOrNotGlobalAdmin(hsr))
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        else {
            try {
                // Same lookup as /list/auth, but fillFormatData turns the beans into a flat string
                // array, which is returned as a JSON array instead of table rows.
                List<AuthGroupBean> authGroups = fDgm.getDlgAuthGroups(dlgGroupId);
                String[] formattedData = fDgm.fillFormatData(authGroups);
                response = Response.ok(formattedData).build();
            } catch (EntityException e) {
                LOG.error("Could not find group(s) for delegated group with id: " + dlgGroupId, e);
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
            }
        }
        return response;
    }


    /*
     * Returns only the number of authorized users and groups of a delegated group.
     */
    @GET
    @Path("/count/auth")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAuthUsersCount(@Context HttpServletRequest hsr, @QueryParam("dlggroupid") int dlgGroupId,
                                      @QueryParam("atl_token") String atlToken) {
        Response response;
        if (isTokenInvalidOrNotGlobalAdmin(hsr))
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        else {
            try {
                //get the users
                List<AuthUserBean> authorizedUsers = fDgm.getDlgAuthUsers(dlgGroupId);
                // Two separate manager reads whose lists serve only for their sizes: 3 users and 2
                // groups give counts 3 and 2, wrapped with the group count first. A failure in
                // either read gives 500 and no partial counts.
                List<AuthGroupBean> authorizedGroups = fDgm.getDlgAuthGroups(dlgGroupId);
                int userCount = authorizedUsers.size();
                int groupCount = authorizedGroups.size();
                CountForAuthUsers countForUsers = new CountForAuthUsers(userCount, false);
                CountForAuthGrps countForGroups = new CountForAuthGrps(groupCount, false);
                CountForAuthEntities countForAuthEntities = new CountForAuthEntities(countForGroups, countForUsers);
                response = Response.ok(countForAuthEntities).build();
            } catch (EntityException e) {
                LOG.error("Could not find user(s) for delegated group with id: " + dlgGroupId, e);
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
            }
        }
        return response;
    }

    /**********************************************ADD group Controls ********************************************************************/

    @POST
    @Path("/add")
    @Produces({MediaType.APPLICATION_JSON})
    public Response addGroups(@Context HttpServletRequest hsr, @FormParam("groupnames") String groupNames,
                              @QueryParam("atl_token") String atlToken) {
        Response response;
        if (isTokenInvalidOrNotGlobalAdmin(hsr))
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        else if (!fDgm.dlgGroupActionsPermitted()) {
            // This runs before the names are examined, so a disabled flag gives 412 even for an
            // empty request.
            response = Response.status(Response.Status.PRECONDITION_FAILED).build();
        }
        else if (groupNames != null && !groupNames.isEmpty()) try {
            // Splits on commas only, without trimming: "a,b" yields a and b, while "a, b" yields a
            // and " b". A trailing comma adds nothing because split drops trailing empty strings,
            // but "a,,b" keeps an empty middle name.
            String[] groupNameArr = groupNames.split(",");
            AddDlgConfirmBean confirmationsBean = fDgm.validateDlgGroupCreate(groupNameArr);
            // Confirmation runs only if validation returned a bean listing at least one duplicate
            // or successful group. A null bean, or one with both arrays empty, gives 204 and an
            // error log.
            if (confirmationsBean != null && (confirmationsBean.getDuplicateGroups().length > 0 || confirmationsBean.getSuccessfulGroups().length > 0)) {
                JSONAddGroupResultParent result = fDgm.addDlgGroupConfirmation(confirmationsBean);
                response = Response.ok(result).build();
            } else {
                LOG.error("Unsuccessful validation of group(s): " + groupNames);
                response = Response.noContent().build();
            }
        } catch (GroupActionNotPermittedException e) {
            // Mapped to 412, the same status as the upfront dlgGroupActionsPermitted check; the
            // log line records the cached isGroupActionsPermitted flag next to the exception.
            LOG.error("Group actions appear to be disabled, GroupActionsPermitted Status: " + fICSUMActiveObjectService.getCachedConfig().isGroupActionsPermitted(), e);
            response = Response.status(Response.Status.PRECONDITION_FAILED).build();
        } catch (AuthorizationException e) {
            // An AuthorizationException raised by the manager maps to 401, the same status as the
            // guard.
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (Exception e) {
            LOG.error("Unhandled error occurred adding group(s): " + groupNames, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            // Any other failure is returned with status 303 and an ExceptionBean body.
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }

        else {
            LOG.error("No groups were received by rest resource groups: " + groupNames);
            response = Response.status(Response.Status.NO_CONTENT).build();
        }
        return response;
    }

    /******************************************************** AUTHORIZE DLG GROUPS *****************************************************************/

    @POST
    @Path("/authorize")
    @Produces({MediaType.APPLICATION_JSON})
    public Response authorize(@Context HttpServletRequest hsr, @FormParam("dlggroupid") int dlgGroupId,
                              @FormParam("groups") String groups,
                              @FormParam("userNames") String userNames,
                              @FormParam("importViaGroups") String importViaGroups,
                              @QueryParam("atl_token") String atlToken) {
        if (isTokenInvalidOrNotGlobalAdmin(hsr))
            return Response.status(Response.Status.UNAUTHORIZED).build();
        Response response;
        try {
            // The raw form strings, including importViaGroups, reach the manager unparsed, and the
            // manager alone decides how they are split. Only EntityException is mapped, to 500
            // with an ExceptionBean.
            AuthCreateResult result = fDgm.authorizeUsersAndGroups(dlgGroupId, groups, userNames, importViaGroups);
            response = Response.ok(result).build();
        } catch (EntityException e) {
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
        }
        return response;
    }

    /**********************************************************REMOVE DLG GROUP Controls *************************************************************/


    @DELETE
    @Path("/group/remove")
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeDlgGroupAndAuthorizations(@Context HttpServletRequest hsr, @QueryParam("dlggroupid") int dlgGroupId,
                                                    @QueryParam("atl_token") String atlToken) {
        if (isTokenInvalidOrNotGlobalAdmin(hsr))
            return Response.status(Response.Status.UNAUTHORIZED).build();
        // The checks run in a fixed order: guard (401), action flag (412), id 0 (204), no
        // delegated groups at all (204). An absent int query parameter arrives as 0, so a request
        // with no dlggroupid stops at the third check.
        if (!fDgm.dlgGroupActionsPermitted()) {
            return Response.status(Response.Status.PRECONDITION_FAILED).build();
        }
        if (dlgGroupId == 0) {
            LOG.error("could not delete group, server received delegated group id of 0");
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        DlgGroupBean[] dlgGroups = fDgm.getDlgGroups();
        if (dlgGroups.length == 0) {
            LOG.error("Did not find a delegated group with ID: " + dlgGroupId);
            return Response.status(Response.Status.NO_CONTENT).build();
        }
        // Stays null when no delegated group has the requested id; JAX-RS sends a null Response as
        // 204.
        Response response = null;
        // The loop does not stop at a match, so if several beans shared the id each would be
        // deleted and the outcome of the last one would be returned.
        for (DlgGroupBean bean : dlgGroups) {
            if (bean.getDlgGroupEntityId() == dlgGroupId) {
                // A true result gives 200; false is logged with the group name and answered with
                // 304.
                boolean deleted = fDgm.deleteDlgGroup(bean, "via-event-listener");
                if (deleted) {
                    response = Response.ok().build();
                } else {
                    LOG.error("could not delete " + bean.getGroupName() + " please contact support with the confluence log attached");
                    response = Response.status(Response.Status.NOT_MODIFIED).build();
                }
            }
        }
        return response;
    }

    /*********************************************UN-AUTHORIZE DLG GROUP Controls ***********************************************************************/

    @DELETE
    @Path("/deauthorize")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deAuthorizeGroupsAndUsers(@Context HttpServletRequest hsr, @QueryParam("dlggroupid") int dlgGroupId,
                                              @QueryParam("usernames") String userNames,
                                              @QueryParam("groupnames") String groupNames,
                                              @QueryParam("targetviamembership") String viaMembership,
                                              @QueryParam("atl_token") String atlToken) {
        if (isTokenInvalidOrNotGlobalAdmin(hsr))
            return Response.status(Response.Status.UNAUTHORIZED).build();
        Response response;
        try {
            // The manager parses the usernames, groupnames and targetviamembership strings and
            // returns rows that are sent as a JSON array of arrays. EntityException becomes 500
            // with an ExceptionBean body.
            String[][] data = fDgm.deauthUsersAndGroups(dlgGroupId, userNames, groupNames, viaMembership);
            response = Response.ok(data).build();
        } catch (EntityException e) {
            LOG.error("Error attempting to unauthorize users/groups: " + (userNames != null ? userNames : "null") + ", " + (groupNames != null ? groupNames : "null") + ", " + (viaMembership != null ? viaMembership : "null"), e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
        }
        return response;
    }

    /*********************************************CACHE CONTROLS***********************************************************************/
    @DELETE
    @Path("cache")
    @Produces({MediaType.APPLICATION_JSON})
    public Response clearSpaceCache(@Context HttpServletRequest hsr, @QueryParam("atlToken") String atlToken) {

        if (isTokenInvalidOrNotGlobalAdmin(hsr)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Clears the cached authorized users without reading any request parameter, then answers
        // 200 unless the call throws.
        fICSUMCacheManager.deleteAuthUsers();
        return Response.ok().build();
    }
}
