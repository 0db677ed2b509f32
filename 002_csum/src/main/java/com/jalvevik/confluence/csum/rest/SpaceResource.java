/*
 * Serves two JSON endpoints under /space: importing the listed groups, and optionally their users,
 * from a source space into the current one, and searching spaces by term. Both check the
 * prefix/suffix configuration first and answer 401 when it is missing. Space keys are then
 * validated, with 412 and the rejected key as body, before the inherited authorization and XSRF
 * check. The work itself is handed to ImportSpaceGroupUtil and SpaceGroupUtil, whose results
 * become the JSON body.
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
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotations let these endpoints answer in read-only access mode and limit them to licensed
 * users.
 */
@ReadOnlyAccessAllowed
@RequiresLicensedConfluenceAccess
@Path("/space")
public class SpaceResource extends AbstractCSUMRestResource {
	private static final Logger LOG = LoggerFactory.getLogger(SpaceResource.class);
	private final SpaceGroupUtil fSpaceGroupUtil;
	private final ImportSpaceGroupUtil fImportSpaceGroupUtil;

	public SpaceResource(
			@ComponentImport final SpaceManager spaceManager,
			@ComponentImport XsrfTokenService tokenService,
			final CSUMPermissionUtil permUtil,
			@ComponentImport final PermissionManager permissionManager,
			final ImportSpaceGroupUtil importSpaceGroupUtil,
			final SpaceGroupUtil grpUtil,
			final ICSUMCacheManager cacheManager) {
		super(spaceManager, permUtil, tokenService, permissionManager, cacheManager);
		this.fSpaceGroupUtil = grpUtil;
		this.fImportSpaceGroupUtil = importSpaceGroupUtil;
	}

	/**
	 * currentSpaceKey is the space receiving the import and targetSpaceKey is the space imported
	 * from; groupsToImport is passed on as a comma-separated string together with the importUsers
	 * flag.
	 */
	@POST
	@Path("/import")
	@Consumes(value = { MediaType.APPLICATION_JSON })
	@Produces(value = { MediaType.APPLICATION_JSON })
	// authenticated user
	public Response importGroupsAndUsers(
			@Context final HttpServletRequest hsr,
			@QueryParam("atl_token") final String atlToken,
			@QueryParam("currentSpaceKey") final String currentSpaceKey,
			@QueryParam("groupsToImport") final String groupsToImportCsv,
			@QueryParam("targetSpaceKey") final String importFromSpaceKey,
			@QueryParam("importUsers") final boolean importUsers) {

		// check if csum config is valid
		if(invalidPrefixAndSuffix()) {
			LOG.error("Neither the prefix or suffix is set in the CSUM config");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// Both keys are validated before any authorization check, and the failing key is echoed as
		// the 412 body, which lets the client see which of the two was rejected.
		try {
			getValidSpaceFromKey(currentSpaceKey);
		} catch (final InvalidSpaceException e) {
			return Response.status(Response.Status.PRECONDITION_FAILED).entity(currentSpaceKey).build();
		}

		try {
			getValidSpaceFromKey(importFromSpaceKey);
		} catch (final InvalidSpaceException e) {
			return Response.status(Response.Status.PRECONDITION_FAILED).entity(importFromSpaceKey).build();
		}

		final Response response;

		// check whether user is authenticated
		if (isUnauthorizedOrBadXsrfToken(hsr, currentSpaceKey)) {
			response = Response.status(Response.Status.UNAUTHORIZED).build();
		} else if (isUnauthorizedOrBadXsrfToken(hsr, importFromSpaceKey)) {
			response = Response.status(Response.Status.UNAUTHORIZED).build();
		} else {
			final JSONImportGroupsResult ret = fImportSpaceGroupUtil
					.importGroupsAndUsers(currentSpaceKey, importFromSpaceKey,
							groupsToImportCsv, importUsers);
			response = Response.ok(ret).build();
		}
		return response;
	}

	/**
	 * Searches spaces by term, passing pageLimit to the search; the form field spaceKey decides
	 * which gates apply.
	 */
	@POST
	@Path("/search")
	@Produces(value = { MediaType.APPLICATION_JSON })
	// authenticated user
	public Response searchSpaces(
			@Context final HttpServletRequest hsr,
			@FormParam("spaceKey") final String spaceKey,
			@QueryParam("atl_token") final String atlToken,
			@FormParam("term") final String term,
			@FormParam("pageLimit") final int pageLimit) {

		// check if csum config is valid
		if(invalidPrefixAndSuffix()) {
			LOG.error("Neither the prefix or suffix is set in the CSUM config");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		final Response response;
		// With spaceKey present, the search is gated by that space's lookup (412 on failure) and
		// its inherited check; without it, only the XSRF token is checked before the same search
		// runs.
		if (spaceKey != null) {
			try {
				getValidSpaceFromKey(spaceKey);
			} catch (final InvalidSpaceException e) {
				return Response.status(Response.Status.PRECONDITION_FAILED).entity(spaceKey).build();
			}
			// check whether user is authenticated
			if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
				response = Response.status(Response.Status.UNAUTHORIZED).build();
			}
			else {
				final List<SpaceSearchResult> results = fSpaceGroupUtil.searchForSpaces(term, pageLimit);
				response = Response.ok(results).build();
			}
		} else if (isTokenInvalid(hsr)) {
			// check the XSRF token
			response = Response.status(Response.Status.UNAUTHORIZED).build();
		} else {
				final List<SpaceSearchResult> results = fSpaceGroupUtil.searchForSpaces(term, pageLimit);
				response = Response.ok(results).build();
		}
		return response;
	}

}
