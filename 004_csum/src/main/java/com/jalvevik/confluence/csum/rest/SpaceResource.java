/*
 * Offers two POST endpoints under "/space": importing groups, and optionally their users, from one
 * space into another, and searching spaces. The import checks that both space keys resolve and
 * that the caller passes the permission and token check for each space before delegating to
 * ImportSpaceGroupUtil. The search applies those checks only when a spaceKey form value is sent
 * and otherwise runs the search directly.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.rest.beans.JSONImportGroupsResult;
import com.jalvevik.confluence.csum.rest.beans.SpaceSearchResult;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.ImportSpaceGroupUtil;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 *
 * REST interface for space related activity
 */
@ReadOnlyAccessAllowed
@RequiresLicensedConfluenceAccess
@Path("/space")
public class SpaceResource extends AbstractCSUMRestResource {

    private final SpaceGroupUtil fSpaceGroupUtil;
    private final ImportSpaceGroupUtil fImportSpaceGroupUtil;

    public SpaceResource(@ComponentImport SpaceManager spaceManager, @ComponentImport XsrfTokenService tokenService, CSUMPermissionUtil permissionUtil,
            @ComponentImport PermissionManager permissionManager, 
            ImportSpaceGroupUtil importSpaceGroupUtil,
            SpaceGroupUtil grpUtil) {
        super(spaceManager, permissionUtil, tokenService, permissionManager);

        fSpaceGroupUtil = grpUtil;
        fImportSpaceGroupUtil = importSpaceGroupUtil;
    }

    /**
     * Imports the groups named in the comma-separated groupsToImport value from the space given by
     * targetSpaceKey into the space given by currentSpaceKey; importUsers controls whether their
     * members come along.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importGroupsAndUsers(@Context HttpServletRequest hsr,
            @QueryParam("atl_token") String atlToken,
            @QueryParam("currentSpaceKey") String currentSpaceKey,
            @QueryParam("groupsToImport") String groupsToImportCsv,
            @QueryParam("targetSpaceKey") String importFromSpaceKey,
            @QueryParam("importUsers") boolean importUsers) {
        Response response;

        // Both keys are resolved before any authorization check. The first key that fails is
        // returned as the body of a 412, so a bad current key is reported before a bad target key.
        try {
            getValidSpaceFromKey(currentSpaceKey);
        } catch (InvalidSpaceException ex) {
            return Response.status(Response.Status.PRECONDITION_FAILED)
                    .entity(currentSpaceKey)
                    .build();
        }

        try {
            getValidSpaceFromKey(importFromSpaceKey);
        } catch (InvalidSpaceException ex) {
            return Response.status(Response.Status.PRECONDITION_FAILED)
                    .entity(importFromSpaceKey)
                    .build();
        }

        // Authorization is checked against each space in turn, current first; the caller must pass
        // for both, or the answer is 401.
        if (isUnauthorizedOrBadXsrfToken(hsr, currentSpaceKey)) {
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } else if (isUnauthorizedOrBadXsrfToken(hsr, importFromSpaceKey)) {
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } else {
            // The CSV of group names and the users flag are passed through unparsed, and the
            // util's result object is returned as the JSON body.
            JSONImportGroupsResult ret = fImportSpaceGroupUtil.importGroupsAndUsers(
                    currentSpaceKey, importFromSpaceKey, groupsToImportCsv, importUsers);
            response = Response.ok(ret).build();
        }

        return response;
    }

    /**
     * Searches spaces by term, returning at most pageLimit results as decided by SpaceGroupUtil.
     * spaceKey is optional and only selects whether checks apply.
     */
    @POST
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchSpaces(@Context HttpServletRequest hsr,
            @FormParam("spaceKey") String spaceKey,
            @QueryParam("atl_token") String atlToken,
            @FormParam("term") String term,
            @FormParam("pageLimit") int pageLimit) {
        Response response;

        // With a space key, the key must resolve (412 otherwise) and the caller must pass the
        // permission and token check for that space (401 otherwise).
        if (spaceKey != null) {
            try {
                getValidSpaceFromKey(spaceKey);
            } catch (InvalidSpaceException ex) {
                return Response.status(Response.Status.PRECONDITION_FAILED)
                        .entity(spaceKey)
                        .build();
            }

            if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
                response = Response.status(Response.Status.UNAUTHORIZED).build();
            } else {
                final List<SpaceSearchResult> results = fSpaceGroupUtil.searchForSpaces(term, pageLimit);
                response = Response.ok(results).build();
            }
        } else {
            // Without a space key, no token or permission check is made in this method before
            // searching.
            final List<SpaceSearchResult> results = fSpaceGroupUtil.searchForSpaces(term, pageLimit);
            response = Response.ok(results).build();
        }

        return response;
    }
}
