/*
 * Serves REST lookups under /dlguser for delegated groups: listing a group's authorized users, and
 * searching authorized users either overall or within one delegated group. Each handler first runs
 * the inherited authenticateEndpointForAdmin check and, on rejection, returns the bean's status
 * and reason. Otherwise the handler passes the work to the injected DlgGroupManager and returns
 * that manager's result as JSON.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest for Delegated Group Manager
 */
@RequiresLicensedConfluenceAccess
@ReadOnlyAccessAllowed
@Path("/dlguser")
public class DelegatedUserResource extends AbstractCSUMRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(DelegatedUserResource.class);
    /**
     * The only collaborator beyond those handed to the base class; every user list and search
     * result here comes from it.
     */
    private final DlgGroupManager fDgm;

    public DelegatedUserResource(XsrfTokenService tokenService,
                                 CSUMPermissionUtil permissionUtil,
                                 DlgGroupManager dGm,
                                 SpaceManager spaceManager,
                                 ICSUMCacheManager cacheManager,
                                 @ComponentImport AccessModeService accessModeService) {

        super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
        fDgm = dGm;
    }

    @GET
    @Path("/list/auth")
    @Produces({MediaType.APPLICATION_JSON})
    public Response listAuthUsers(@Context HttpServletRequest hsr, @QueryParam("dlgGroupId") int dlgGroupId,
                                  @QueryParam("atl_token") String atlToken) throws EntityException {


        Response response;

        // The same check as in the other handlers: null as the second argument and
        // READ_ONLY_MODE_ACCESS.allow as the third.
        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

        if (!rab.isAuthenticated()) {
            response =  Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();

        } else {
            try {
                // A request without a dlgGroupId parameter binds it to 0, because JAX-RS gives a
                // primitive int its default value.
                DataTableUserList dataTableFormat = fDgm.listAuthUsers(dlgGroupId);
                response = Response.ok(dataTableFormat).build();
            } catch (EntityException e) {
                // The group name is looked up for the log only when the ID is positive. For 0 or a
                // negative ID, the text null is logged instead.
                LOG.error("Error getting list of authorized users for: " +
                        ((dlgGroupId > 0) ? fDgm.getDlgGroup(dlgGroupId).getGroupName() : "null"),
                        e);
                // The failure is reported with status 500 and a body such as "EntityException:
                // <message>", built from the exception's simple class name and its localized
                // message.
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
            }
        }

        return response;
    }

    /**
     * Searches the authorized users matching the given query
     *
     * @param query - the search string
     * @return the matching users
     */
    @GET
    @Path("/search/auth/users")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchAuthUsers(@Context HttpServletRequest hsr, @QueryParam("query") String query,
                                  @QueryParam("atl_token") String atlToken) {

        Response response;

        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

        if (!rab.isAuthenticated()) {
            response =  Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();

        } else {

            // The query is passed to DlgGroupManager unchanged, null included, and the map it
            // returns is serialized as the body.
            Map<String, UserSearchResult[]> result = fDgm.searchAuthUsers(query);

            response = Response.ok(result).build();

        }

        return response;
    }

    /**
     * Searches the authorized users of the given delegated group matching the query
     *
     * @param query - the search string
     * @param dlgGroupId - the delegated group id
     * @return the matching users, or null if the search was not authorized
     */
    @GET
    @Path("/search/auth/users/from/group")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchAuthUsersFromGroup(@Context HttpServletRequest hsr, @QueryParam("query") String query, @QueryParam("dlgGroupId") int dlgGroupId,
                                    @QueryParam("atl_token") String atlToken) {

        Response response;

        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

        if (!rab.isAuthenticated()) {
            response =  Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();

        } else {

            Map<String, UserSearchResult[]> result = null;
            try {
                // An AuthorizationException is logged and not rethrown, so result stays null.
                result = fDgm.searchAuthUsersFromGroup(query, dlgGroupId);
            } catch (AuthorizationException e) {
                LOG.error("Authorization Exception, could not search auth users without an authorized user", e);
            }

            // The response is built as OK even when result is null, so a failed authorization
            // reaches the client as a missing body rather than as an error status.
            response = Response.ok(result).build();
        }

        return response;
    }

}
