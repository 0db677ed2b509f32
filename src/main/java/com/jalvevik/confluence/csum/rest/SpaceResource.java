/*
 * Provides licensed-only REST endpoints under /space that let a space administrator copy groups
 * and users from one space into another, and search for spaces. Each handler first authenticates
 * the caller as admin of the given space through the inherited authenticateEndpointForAdmin,
 * passing READ_ONLY_MODE_ACCESS.allow. It then checks through invalidPrefixAndSuffix that a prefix
 * or suffix is configured, and confirms the space keys resolve through getValidSpaceFromKey. Only
 * then does it hand the work to CloneSpaceGroupUtil or SpaceGroupUtil and wrap the result in a
 * JSON response.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.beans.JSONCloneGroupsResult;
import com.jalvevik.confluence.csum.rest.beans.SpaceSearchResult;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.CloneSpaceGroupUtil;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perform operations related to a Space
 *
 */

@Path("/space")
@LicensedOnly
public class SpaceResource extends AbstractCSUMRestResource
{
    private static final Logger LOG = LoggerFactory.getLogger(SpaceResource.class);

    /**
     * Runs the space search for searchSpaces.
     */
    private final SpaceGroupUtil fSpaceGroupUtil;
    /**
     * Does the group and user copy for cloneGroupsAndUsers.
     */
    private final CloneSpaceGroupUtil fCloneSpaceGroupUtil;

    @Inject
    public SpaceResource(@ComponentImport SpaceManager spaceManager,
                         @ComponentImport XsrfTokenService tokenService,
                         CSUMPermissionUtil permissionUtil,
                         CloneSpaceGroupUtil cloneSpaceGroupUtil,
                         SpaceGroupUtil grpUtil,
                         ICSUMCacheManager cacheManager, @ComponentImport AccessModeService accessModeService)
    {
        super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
        fSpaceGroupUtil = grpUtil;
        fCloneSpaceGroupUtil = cloneSpaceGroupUtil;
    }

    /**
     * Copies the groups in groupsToCloneCsv, and their users when cloneUsers is true, from the
     * space sent as the form field targetSpaceKey into currentSpaceKey. Mind the direction: the
     * form's "target" is the source of the copy, as the debug log below shows. Possible results
     * are 200 with the clone result, 401 with no body, or 412 with no body or with the bad space
     * key as body.
     */
    @POST
    @Path ("/clone")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response cloneGroupsAndUsers(@Context HttpServletRequest hsr,
                                        @QueryParam("atl_token") String atlToken,
                                        @FormParam ("currentSpaceKey") String currentSpaceKey,
                                        @FormParam ("groupsToClone") String groupsToCloneCsv,
                                        @FormParam ("targetSpaceKey") String cloneFromSpaceKey,
                                        @FormParam ("cloneUsers") boolean cloneUsers
                                        )
    {
        Response response;
        // Both checks run before either result is read, so the caller must be admin of both the
        // destination and the source space.
        RequestAuthenticationBean currentRab = authenticateEndpointForAdmin(hsr, currentSpaceKey, READ_ONLY_MODE_ACCESS.allow);
        RequestAuthenticationBean targetRab = authenticateEndpointForAdmin(hsr, cloneFromSpaceKey, READ_ONLY_MODE_ACCESS.allow);
        if (currentRab.isAuthenticated() && targetRab.isAuthenticated())
        {
            // Missing prefix/suffix config yields 412 here, while the search endpoints answer the
            // same case with 401.
            if (invalidPrefixAndSuffix())
            {
                LOG.debug("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Response.Status.PRECONDITION_FAILED).build();
            }
            else {
                boolean currentSpaceValid = false;
                boolean targetSpaceValid = false;
                try
                {
                    // If the first lookup throws, the second is skipped and both flags stay false.
                    // A null return also counts as invalid.
                    currentSpaceValid = getValidSpaceFromKey(currentSpaceKey) != null;
                    targetSpaceValid = getValidSpaceFromKey(cloneFromSpaceKey) != null;
                }
                catch (InvalidSpaceException e)
                {
                    LOG.error("InvalidSpaceException: " + e.getLocalizedMessage(), e);
                }

                if (currentSpaceValid && targetSpaceValid)
                {
                    JSONCloneGroupsResult ret = fCloneSpaceGroupUtil.cloneGroupsAndUsers(currentSpaceKey, cloneFromSpaceKey, groupsToCloneCsv, cloneUsers);
                    response = Response.ok(ret)
                            .build();
                } else {
                    // The body names the first failing key. If currentSpaceKey is invalid, or its
                    // lookup threw, it is reported. Otherwise the source key is reported. For
                    // example, with a valid current space and an unknown source key, the body is
                    // the source key.
                    response = Response.status(Response.Status.PRECONDITION_FAILED)
                            .entity(!currentSpaceValid ? currentSpaceKey : cloneFromSpaceKey)
                            .build();
                }
            }
        }
        else
        {
            // The rejection is logged only at debug level, and the 401 carries no reason.
            LOG.debug("Request user was authenticated to Clone FROM Space [" + cloneFromSpaceKey + "]: [" + targetRab.isAuthenticated() + "], " +
                    "and Clone TO Space [" + currentSpaceKey + "]: [" + currentRab.isAuthenticated() + "]");
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        }
        return response;
    }


    /**
     * Returns the list from SpaceGroupUtil.searchForSpaces for term, passing pageLimit through
     * unchanged. A failed authentication returns the bean's own status code and reject reason,
     * unlike the clone endpoint.
     */
    @POST
    @Path("/search")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchSpaces(@Context HttpServletRequest hsr,
                               @FormParam ("spaceKey") String spaceKey,
                                 @QueryParam("atl_token") String atlToken,
                                 @FormParam ("term") String term,
                                 @FormParam ("pageLimit") int pageLimit)
    {
        Response response;

        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);

        if (!rab.isAuthenticated())
        {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        }
        // Check that we should even run, not if General Config of CSUM are not complete
        else if (invalidPrefixAndSuffix())
        {
            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        }
        else
        {
            // With no spaceKey the search runs without any space check. A non-null key must
            // resolve to a valid space, or the answer is 412 with the key as body.
            if (spaceKey != null)
            {
                boolean isValidSpace = false;
                try
                {
                    isValidSpace = getValidSpaceFromKey(spaceKey) != null;
                }
                catch (InvalidSpaceException e)
                {
                    LOG.error("InvalidSpaceException: " + e.getLocalizedMessage(), e);
                }
                if (isValidSpace)
                {
                    List<SpaceSearchResult> results = fSpaceGroupUtil.searchForSpaces(term, pageLimit);

                    response = Response.ok(results).build();
                }
                else
                {
                    response = Response.status(Response.Status.PRECONDITION_FAILED)
                            .entity(spaceKey)
                            .build();
                }
            } else {
                List<SpaceSearchResult> results = fSpaceGroupUtil.searchForSpaces(term, pageLimit);

                response = Response.ok(results).build();
            }
        }
        return response;
    }
}
