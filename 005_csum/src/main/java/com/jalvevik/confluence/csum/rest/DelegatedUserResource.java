/*
 * Serves three GET endpoints for global administrators that list or search the users authorized
 * for delegation groups. Every method first runs the inherited token and global-admin check, then
 * passes the work to DlgGroupManager and returns its result as JSON. The endpoints handle failures
 * differently. listAuthUsers turns an EntityException into a 500 whose body names the exception.
 * searchAuthUsersFromGroup logs an AuthorizationException and still answers 200.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugins.rest.common.security.RequiresXsrfCheck;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.rest.beans.DataTableUserList;
import com.jalvevik.confluence.csum.rest.beans.UserSearchResult;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgGroupManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@ReadOnlyAccessAllowed
@RequiresLicensedConfluenceAccess
@Path("/dlguser")
public class DelegatedUserResource extends AbstractCSUMRestResource {

    private static final Logger LOG = Logger.getLogger(DelegatedUserResource.class);

    /**
     * Group manager that all three endpoints delegate their lookups to.
     */
    private final DlgGroupManager fDgm;

    public DelegatedUserResource(XsrfTokenService tokenService, CSUMPermissionUtil permissionUtil, DlgGroupManager dGm,
            SpaceManager spaceManager, PermissionManager permissionManager, ICSUMCacheManager cacheManager) {
        super(spaceManager, permissionUtil, tokenService, permissionManager, cacheManager);
        this.fDgm = dGm;
    }

    /**
     * Gets the list of users which are authorized for the target delegation
     * group
     * 
     * @param hsr
     *            The HttpServletRequest
     * @param dlgGroupId
     *            The delegation group for which the users authorized will be
     *            returned
     * @throws EntityException
     */
    @GET
    @RequiresXsrfCheck
    @Path("/list/auth")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAuthUsers(@Context HttpServletRequest hsr, @QueryParam("dlggroupid") int dlgGroupId,
            @QueryParam("atl_token") String atlToken) throws EntityException {

        // The check runs before the group lookup; a caller who is not a global admin, or who sends
        // a bad token, gets a bare 401.
        if (isTokenInvalidOrNotGlobalAdmin(hsr)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        Response response;
        try {
            // Returns the group's authorized users already shaped as a DataTableUserList, which is
            // serialized unchanged.
            DataTableUserList dataTableFormat = fDgm.listAuthUsers(dlgGroupId);
            response = Response.ok(dataTableFormat).build();
        } catch (EntityException e) {
            // The group name is looked up only for positive ids; an id of 0 or less, such as a
            // missing dlggroupid parameter that binds to 0, logs "null" instead.
            LOG.error("Error getting list of authorized users for: "
                    + (dlgGroupId > 0 ? fDgm.getDlgGroup(dlgGroupId).getGroupName() : "null"), e);
            // The body joins the exception's simple class name and its message, for example
            // "EntityException: " followed by the message text.
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        }

        return response;
    }

    /**
     * Searches for Confluence Users based on the passed in query text value
     */
    @GET
    @RequiresXsrfCheck
    @Path("/searchauthusers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchAuthUsers(@Context HttpServletRequest hsr, @QueryParam("query") String query,
            @QueryParam("atl_token") String atlToken) {

        // Same admin gate as the other endpoints, applied before the user search runs.
        if (isTokenInvalidOrNotGlobalAdmin(hsr)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The manager's map of string keys to UserSearchResult arrays is returned as the JSON body
        // without change.
        Map<String, UserSearchResult[]> result = fDgm.searchAuthUsers(query);
        return Response.ok(result).build();
    }

    /**
     * Searches for Confluence Users based on the passed in query text value from
     * a delegation group, only does this for admins access
     */
    @GET
    @RequiresXsrfCheck
    @Path("/searchauthusersfromgroup")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchAuthUsersFromGroup(@Context HttpServletRequest hsr, @QueryParam("query") String query,
            @QueryParam("dlggroupid") int dlgGroupId, @QueryParam("atl_token") String atlToken) {

        // Rejected requests return 401 before the manager is called, so no group search is
        // attempted.
        if (isTokenInvalidOrNotGlobalAdmin(hsr)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Stays null when the manager throws AuthorizationException, and that null becomes the
        // response entity.
        Map<String, UserSearchResult[]> result = null;

        try {
            result = fDgm.searchAuthUsersFromGroup(query, dlgGroupId);
        } catch (AuthorizationException e) {
            LOG.error("Authorization Exception, could not search auth users without an authorized user", e);
        }
        // Answers 200 even after an AuthorizationException, with a null entity in place of search
        // results.
        return Response.ok(result).build();
    }
}
