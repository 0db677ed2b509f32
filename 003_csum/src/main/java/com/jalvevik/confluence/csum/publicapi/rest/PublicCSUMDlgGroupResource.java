/*
 * Exposes public REST endpoints that add users to, or remove users from, the delegated groups of
 * one Confluence space, with the actual membership work delegated to DlgGroupManager. Each
 * endpoint runs the same sequence: it normalises null query parameters to empty strings, resolves
 * the space key, authenticates the caller for that space, and rejects requests naming no groups or
 * no users. It then checks that the cached configuration enables delegated-group actions before
 * calling the manager. The manager's results and exceptions are mapped onto HTTP status codes
 * here; removal adds a last-member check before the configuration gate.
 */
package com.jalvevik.confluence.csum.publicapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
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
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgGroupManager;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public REST endpoints for adding and removing members of a space's delegated groups.
 */
@Path("/public/dlggroup")
@ReadOnlyAccessAllowed
@PublicApi
public class PublicCSUMDlgGroupResource extends AbstractCSUMRestResource  {
    private static final Logger LOG = LoggerFactory.getLogger(PublicCSUMDlgGroupResource.class);

    ICSUMActiveObjectService fAos;
    private final PluginAccessor fPluginAccessor;
    private final DlgGroupManager fDgm;
    private final ICSUMCacheManager fCacheManager;

    /**
     * Null query parameters are replaced by this value so later trim(), isEmpty() and equals()
     * calls never see null.
     */
    private static final String EMPTY_STRING = "";

    public PublicCSUMDlgGroupResource(@ComponentImport SpaceManager spaceManager, ICSUMActiveObjectService aos,
                                      CSUMPermissionUtil permissionUtil, XsrfTokenService tokenService,
                                      @ComponentImport PluginAccessor pluginAccessor, DlgGroupManager dGm,
                                      ICSUMCacheManager cacheManager, @ComponentImport  AccessModeService accessModeService) {
        // The cache manager goes to the superclass and is also kept in fCacheManager, which the
        // endpoints read for the delegated-group configuration flag.
        super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
        this.fAos = aos;
        this.fPluginAccessor = pluginAccessor;
        this.fDgm = dGm;
        this.fCacheManager = cacheManager;
    }

    /**
     * Adds the users listed in spaceUsers, or the members of the groups in importViaGroups, to the
     * groups in dlgGroups; the raw comma or other list format is interpreted by DlgGroupManager,
     * not here.
     */
    @XsrfProtectionExcluded
    @PUT
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Path("/addusers")
    public Response addUsersToGroups(@QueryParam("spaceKey") String spaceKeyStr,
                                     @QueryParam("dlgGroups") String dlgGroupsStr,
                                     @QueryParam("spaceUsers") String spaceUsersStr,
                                     @QueryParam("importViaGroups") String importViaGroupsStr) {
        Response response;
        String spaceKey = spaceKeyStr != null ? spaceKeyStr : EMPTY_STRING;
        String dlgGroups = dlgGroupsStr != null ? dlgGroupsStr : EMPTY_STRING;
        String spaceUsers = spaceUsersStr != null ? spaceUsersStr : EMPTY_STRING;
        String importViaGroups = importViaGroupsStr != null ? importViaGroupsStr : EMPTY_STRING;
        Space validSpace = null;
        try {
            // An InvalidSpaceException is only logged, leaving validSpace null so the check below
            // turns it into a response instead of an exception.
            validSpace = getValidSpaceFromKey(spaceKey);
        } catch (InvalidSpaceException e) {
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        }

        if(validSpace == null) {
            // Unknown spaces answer 400 with the requested key echoed as the body; the remove
            // endpoint uses 412 for the same case.
            response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        } else {
            // Authentication is checked against the resolved space, and read-only access mode is
            // passed as allowed, so a rejected bean carries its own status code and reason.
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            } else if (dlgGroups.trim().isEmpty() || (spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty())) {
                LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + spaceUsers);
                response = Response.status(Response.Status.NO_CONTENT).build();
            } else {
                ICachedConfig cachedConfig = fCacheManager.getCachedConfig();
                // A missing cached config is treated the same as the feature being off, giving
                // 401.
                if (cachedConfig != null && cachedConfig.isDlgGrpActPerm()) {
                    response = addDlgUsersToGroup(spaceKey, dlgGroups, spaceUsers, importViaGroups, validSpace);
                } else {
                    response = Response.status(Response.Status.UNAUTHORIZED).build();
                }
            }
        }
        return response;
    }

    /**
     * Calls the manager and maps its outcome: a result array becomes 200, and each exception type
     * becomes its own status.
     */
    private Response addDlgUsersToGroup(String spaceKey,
                                        String dlgGroups,
                                        String spaceUsers,
                                        String importViaGroups,
                                        Space validSpace) {
        Response response;
        try {
            // Returns one result bean per processed entry; the array is serialised as the JSON
            // body as is.
            JSONAddUserResultBean[] result = fDgm.addUsersToGroups(validSpace, dlgGroups, spaceUsers, importViaGroups);
            response = Response.ok(result).build();
        } catch(AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername()
                    + " is not authorized to add users to delegated groups: " + dlgGroups);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (EntityException e) {
            LOG.error("Could not get group members for space: " + spaceKey, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
        } catch (Exception e) {
            // Empty inputs are logged as the word null so an omitted parameter is distinguishable
            // from real text in the log line.
            LOG.error("Unhandled error when adding users: "
                    + (!spaceUsers.equals(EMPTY_STRING)?spaceUsers:"null")
                    + " to group(s): " + dlgGroups + ", " + (!importViaGroups.equals(EMPTY_STRING) ? importViaGroups : "null"), e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }
        return response;
    }

    /**
     * Removes the listed users, or members of importViaGroups, from the delegated groups, using
     * the same parameter normalisation, space lookup and authentication order as the add endpoint.
     */
    @XsrfProtectionExcluded
    @DELETE
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Path("/removeusers")
    public Response removeGroupMembers(@QueryParam("spaceKey") String spaceKeyStr,
                                       @QueryParam("dlgGroups") String dlgGroupsStr,
                                       @QueryParam("spaceUsers") String spaceUsersStr,
                                       @QueryParam("importViaGroups") String importViaGroupsStr) throws EntityException {
        Response response;

        String spaceKey = spaceKeyStr != null ? spaceKeyStr : EMPTY_STRING;
        String dlgGroups = dlgGroupsStr != null ? dlgGroupsStr : EMPTY_STRING;
        String spaceUsers = spaceUsersStr != null ? spaceUsersStr : EMPTY_STRING;
        String importViaGroups = importViaGroupsStr != null ? importViaGroupsStr : EMPTY_STRING;
        Space validSpace = null;
        try {
            validSpace = getValidSpaceFromKey(spaceKey);
        } catch (InvalidSpaceException e) {
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        }

        if(validSpace == null) {
            // Unlike the add endpoint, an unknown space here answers 412 with the key as body.
            response = Response.status(Response.Status.PRECONDITION_FAILED).entity(spaceKey).build();
        } else {
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            } else if (dlgGroups.trim().isEmpty() || (spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty())) {
                LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + spaceUsers);
                response = Response.status(Response.Status.NO_CONTENT).build();
            } else {
                // The last-member check runs before the configuration gate and is given only
                // dlgGroups and spaceUsers, so a request that would empty a group gets 403 even
                // when delegated-group actions are disabled.
                if (fDgm.isRemovingLastUser(dlgGroups, spaceUsers, validSpace)) {
                    response = Response.status(Response.Status.FORBIDDEN).build();
                } else {
                    ICachedConfig cachedConfig = fCacheManager.getCachedConfig();
                    // Same gate as for adding: a null config or a false flag yields 401.
                    if (cachedConfig != null && cachedConfig.isDlgGrpActPerm()) {
                        response = removeDlgUsersFromGroup(dlgGroups, spaceUsers, importViaGroups, validSpace);
                    } else {
                        response = Response.status(Response.Status.UNAUTHORIZED).build();
                    }
                }
            }
        }
        return response;
    }

    /**
     * Runs the removal and maps outcomes; unlike the add helper it has no dedicated
     * EntityException branch, so those reach the generic catch.
     */
    private Response removeDlgUsersFromGroup(String dlgGroups,
                                             String spaceUsers,
                                             String importViaGroups,
                                             Space validSpace) {
        Response response;
        try {
            // The returned list names entries that could not be removed; a 200 with a non-empty
            // list therefore still means partial failure.
            List<String> failedToRemove = fDgm.removeUsersSpaceDlgGroups(dlgGroups, spaceUsers, importViaGroups, validSpace);
            response = Response.ok(failedToRemove).build();
        } catch(RemoveAllUsersException e) {
            LOG.error("Attempting to remove last member from group(s): " + dlgGroups);
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        } catch(AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername()
                    + " is not authorized to remove users from delegated groups: " + dlgGroups);
            // Authorization failures give a bare 401 and only the current username is logged, not
            // the exception.
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (Exception e) {
            LOG.error("Unhandled error when removing group members: "
                    + (!spaceUsers.equals(EMPTY_STRING)?spaceUsers:"null") + " from: " + dlgGroups + ", " + (!importViaGroups.equals(EMPTY_STRING)?importViaGroups:"null"), e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }
        return response;
    }
}
