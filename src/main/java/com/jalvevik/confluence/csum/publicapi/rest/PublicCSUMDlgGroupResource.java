/*
 * Exposes public REST endpoints that add or remove users and Confluence groups in delegated space
 * groups, and that list the delegated groups the calling user may manage. Every endpoint follows
 * one order: resolve the space key, reject an unknown space, then authenticate through the base
 * class's authenticateEndpointForPublicApi before touching any group. The add and remove endpoints
 * also check the request's inputs and the cached configuration flag isDlgGrpActPerm, then hand the
 * work to DlgGroupManager. Private helpers turn the manager's exceptions into HTTP statuses. The
 * cache manager is shared by all three endpoints, serving the configuration flag and the paged
 * group names.
 */
package com.jalvevik.confluence.csum.publicapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.AbstractCSUMRestResource;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgGroupManager;

import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest API to grant/remove users permission to delegated space group.
 * 
 */
@Path ("/public/dlggroup")
@PublicApi
public class PublicCSUMDlgGroupResource extends AbstractCSUMRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(PublicCSUMDlgGroupResource.class);
    ICSUMActiveObjectService fAos;
    // Kept here as well as in the base class; it is read for the delegated-group permission flag
    // and for the paged group-name lookup.
    ICSUMCacheManager fCacheManager;
    // Passed to ExceptionBean so error responses can be built with plugin information.
    private final PluginAccessor fPluginAccessor;
    // Performs the membership changes, and for removals the check against emptying a group.
    private final DlgGroupManager fDgm;

    // Stands in for absent query parameters so the later trim() and equals() calls never
    // dereference null.
    private static final String EMPTY_STRING = "";

    // Hands the services it shares with the base class to super, and keeps its own references for
    // the endpoints below.
    @Inject
	public PublicCSUMDlgGroupResource(@ComponentImport SpaceManager spaceManager, ICSUMActiveObjectService aos, CSUMPermissionUtil permissionUtil, XsrfTokenService tokenService, @ComponentImport PluginAccessor pluginAccessor, DlgGroupManager dGm, ICSUMCacheManager cacheManager, @ComponentImport AccessModeService accessModeService) {
        super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
        fAos = aos;
        fPluginAccessor = pluginAccessor;
        fDgm = dGm;
        fCacheManager = cacheManager;
    }

    /**
     * Checks permission for requesting user to access this end point for this space context and then attempts to add space users, or space groups to delegated groups
     * 
     * @param spaceKeyStr Space key used as context for the request
     * @param dlgGroupsStr List of Delegated Group names
     * @param spaceUsersStr List of usernames to be added to delegated groups
     * @param importViaGroupsStr List of Confluence group names to import into delegated groups
     * 
     * @return JSON formatted list of add user results or error responses if request cannot be authenticated
     */
    @PUT
    @Path ("/addusers")
    @Produces ({
            MediaType.APPLICATION_JSON
    })
    @XsrfProtectionExcluded
    public Response addUsersToGroups(
        @QueryParam ("spaceKey") final String spaceKeyStr,
        @QueryParam ("dlgGroups") String dlgGroupsStr,
        @QueryParam ("spaceUsers") String spaceUsersStr,
        @QueryParam ("importViaGroups") String importViaGroupsStr) {

        // Each missing parameter becomes an empty string, so the emptiness test and the log
        // messages below work on every input.
        String spaceKey = (spaceKeyStr != null) ? spaceKeyStr : EMPTY_STRING;
        String dlgGroups = (dlgGroupsStr != null) ? dlgGroupsStr : EMPTY_STRING;
        String spaceUsers = (spaceUsersStr != null) ? spaceUsersStr : EMPTY_STRING;
        String importViaGroups = (importViaGroupsStr != null) ? importViaGroupsStr : EMPTY_STRING;

        // validSpace stays null when the lookup throws InvalidSpaceException; the null check below
        // turns that into a response instead of an exception.
        Space validSpace = null;
        try {
            validSpace = getValidSpaceFromKey(spaceKey);
        }
        catch (InvalidSpaceException e) {
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        }
        Response response;
        // An unknown space is answered with 400 and the requested key as the body, before any
        // authentication is attempted.
        if (validSpace == null) {
            response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build(); // Verifying that space context is valid first
        }
        else {
            // Read-only mode access is allowed here. On failure, the bean's own status code and
            // reject reason become the response.
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            }
            else {
                // Nothing is changed when no delegated group is named, or when neither users nor
                // import groups are given. For example, dlgGroups "g1", spaceUsers " " and
                // importViaGroups "" returns 204. Users alone or import groups alone are enough to
                // proceed.
                if (dlgGroups.trim().isEmpty() || (spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty())) {
                    LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + spaceUsers);
                    response = Response.status(Response.Status.NO_CONTENT).build();
                }
                else {
                    // Even an authenticated caller changes nothing unless a cached config exists
                    // and its isDlgGrpActPerm flag is true. A null config or a false flag gives
                    // 401.
                    ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
                    if (cachedConfig != null && cachedConfig.isDlgGrpActPerm()) {
                        response = addDlgUsersToGroup(spaceKey, dlgGroups, spaceUsers, importViaGroups, validSpace);
                    }
                    else {
                        response = Response.status(Response.Status.UNAUTHORIZED).build();
                    }
                }
            }
        }
        return response;
    }

    // Runs the add and maps its outcome. Success returns 200 with one result bean per entry.
    // AuthorizationException gives 401 with no body, EntityException gives 500 with an
    // ExceptionBean, and any other exception gives 303 with an ExceptionBean. The specific catches
    // must stay above the generic Exception catch, or they would be unreachable.
    private Response addDlgUsersToGroup(String spaceKey, String dlgGroups, String spaceUsers, String importViaGroups, Space validSpace) {
        Response response;
        try {
            JSONAddUserResultBean[] result = fDgm.addUsersToGroups(validSpace, dlgGroups, spaceUsers, importViaGroups);

            response = Response.ok(result).build();
        }
        catch (AuthorizationException e) {
            // Only the status is returned to the client; the current username and the requested
            // groups go to the log.
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + " is not authorized to add users to delegated groups: " + dlgGroups);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        }
        catch (EntityException e) {
            LOG.error("Could not get group members for space: " + spaceKey, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
        }
        catch (Exception e) {
            // Empty user or import lists are logged as "null", so the log shows which input was
            // absent.
            LOG.error("Unhandled error when adding users: " + ((!spaceUsers.equals(EMPTY_STRING)) ? spaceUsers : "null") + " to group(s): " + dlgGroups + ", " + (!importViaGroups.equals(EMPTY_STRING) ? importViaGroups : "null"), e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }
        return response;
    }

    /**
     * Removes space user or confluence group from delegated group .
     * 
     * @param spaceKeyStr Space key used as context for the request
     * @param dlgGroupsStr List of Delegated Group names
     * @param spaceUsersStr List of usernames to be removed from delegated groups
     * @param importViaGroupsStr List of confluence group names to be removed from delegated groups
     * 
     * @return JSON formatted list of entries that failed to be removed or error responses if request cannot be authenticated
     * @throws EntityException if group members could not be read
     */
    @DELETE
    @Path ("/removeusers")
    @Produces ({
            MediaType.APPLICATION_JSON
    })
    @XsrfProtectionExcluded
    public Response removeGroupMembers(
        @QueryParam ("spaceKey") final String spaceKeyStr,
        @QueryParam ("dlgGroups") String dlgGroupsStr,
        @QueryParam ("spaceUsers") String spaceUsersStr,
        @QueryParam ("importViaGroups") String importViaGroupsStr)
        throws EntityException {

        // These are the same null-to-empty defaults as in the add endpoint, needed for the same
        // emptiness test.
        String spaceKey = (spaceKeyStr != null) ? spaceKeyStr : EMPTY_STRING;
        String dlgGroups = (dlgGroupsStr != null) ? dlgGroupsStr : EMPTY_STRING;
        String spaceUsers = (spaceUsersStr != null) ? spaceUsersStr : EMPTY_STRING;
        String importViaGroups = (importViaGroupsStr != null) ? importViaGroupsStr : EMPTY_STRING;

        Space validSpace = null;
        try {
            validSpace = getValidSpaceFromKey(spaceKey);
        }
        catch (InvalidSpaceException e) {
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        }
        Response response;
        if (validSpace == null) {
            // The remove endpoint reports an unknown space as 412, where the add endpoint uses
            // 400.
            response = Response.status(Response.Status.PRECONDITION_FAILED).entity(spaceKey).build();
        }
        else {
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            }
            else {
                // The emptiness rule matches the add endpoint: at least one delegated group, plus
                // users or import groups.
                if (dlgGroups.trim().isEmpty() || (spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty())) {
                    LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + spaceUsers);
                    response = Response.status(Response.Status.NO_CONTENT).build();
                }
                else if (fDgm.isRemovingLastUser(dlgGroups, spaceUsers, validSpace)) {
                    response = Response.status(Response.Status.FORBIDDEN).build();
                }
                else {
                    ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
                    if (cachedConfig != null && cachedConfig.isDlgGrpActPerm()) {
                        response = removeDlgUsersFromGroup(dlgGroups, spaceUsers, importViaGroups, validSpace);
                    }
                    else {
                        response = Response.status(Response.Status.UNAUTHORIZED).build();
                    }
                }
            }
        }
        return response;
    }

    // Runs the removal and maps its outcome. Success returns 200 with the entries that could not
    // be removed. RemoveAllUsersException gives 400, AuthorizationException gives 401, and any
    // other exception gives 303 with an ExceptionBean.
    private Response removeDlgUsersFromGroup(String dlgGroups, String spaceUsers, String importViaGroups, Space validSpace) {
        Response response;
        try {
            List<String> failedToRemove = fDgm.removeUsersSpaceDlgGroups(dlgGroups, spaceUsers, importViaGroups, validSpace);

            response = Response.ok(failedToRemove).build();
        }
        catch (RemoveAllUsersException e) {
            LOG.error("Attempting to remove last member from group(s): " + dlgGroups);
            // The body combines the exception's simple class name and its message, for example
            // "RemoveAllUsersException: " followed by the localized text.
            response = Response.status(Response.Status.BAD_REQUEST).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        }
        catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + " is not authorized to remove users from delegated groups: " + dlgGroups);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        }
        catch (Exception e) {
            LOG.error("Unhandled error when removing group members: " + ((!spaceUsers.equals(EMPTY_STRING)) ? spaceUsers : "null") + " from: " + dlgGroups
                + ", " + (!importViaGroups.equals(EMPTY_STRING) ? importViaGroups : "null"), e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }
        return response;
    }

    /**
     * Gets a list of delegated group names for the current user
     * 
     * @param spaceKey used to verify user is allowed access
     * @param offset used for autocomplete on list of groups
     * @param query used to filter by group name
     * @param pageSize how many records to include in returned list
     * @return list of groupNames
     */
    @GET
    @Path ("/authorized/groups")
    @Produces ({
                MediaType.APPLICATION_JSON
    })
    @XsrfProtectionExcluded
    public Response getDlgGroupsForUser(
        @QueryParam ("spaceKey") final String spaceKey,
        @QueryParam ("offset") int offset,
        @QueryParam ("query") String query,
        @QueryParam ("pageSize") int pageSize) {

        // Unlike the other endpoints, spaceKey is passed on without being defaulted to an empty
        // string.
        Space validSpace = null;
        try {
            validSpace = getValidSpaceFromKey(spaceKey);
        }
        catch (InvalidSpaceException e) {
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        }
        Response response;
        if (validSpace == null) {
            // An unknown space gets 412 with the key echoed back, the same as the remove endpoint.
            response = Response.status(Response.Status.PRECONDITION_FAILED).entity(spaceKey).build();
        }
        else {
            // Performing pre authentication
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                // User was not who they claimed to be or was not authorized.
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            }
            else {
                // The caller comes from the request thread's authenticated user. If there is none,
                // the response is 401 even though authentication passed.
                ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
                if (currentUser != null) {
                    // pageSize goes through the base class's getMaxGroupRetrievalSize first, while
                    // offset and query are passed to the cache unchanged. The resulting array is
                    // returned as the JSON body.
                    String[] groups = fCacheManager.getPagedDlgGroupNamesForUser(currentUser, getMaxGroupRetrievalSize(pageSize), offset, query);
                    response = Response.ok(groups).build();
                }
                else {
                    response = Response.status(Response.Status.UNAUTHORIZED).build();
                }
            }
        }

        return response;
    }
    
}
