package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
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
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint here requires a global admin with a valid license and token.
 */
@ReadOnlyAccessAllowed
@RequiresLicensedConfluenceAccess
@Path("/dlguser")
public class DelegatedUserResource extends AbstractCSUMRestResource { 

	private final static Logger LOG = LoggerFactory.getLogger(DelegatedUserResource.class);
	private final DlgGroupManager fDgm;

	public DelegatedUserResource(XsrfTokenService tokenService, CSUMPermissionUtil permissionUtil, DlgGroupManager dGm, SpaceManager spaceManager, PermissionManager permissionManager, ICSUMCacheManager cacheManager) {

		super(spaceManager, permissionUtil, tokenService, permissionManager, cacheManager);
		fDgm = dGm;
	}

	@GET
	@Path("/list/auth")
	@Produces({ MediaType.APPLICATION_JSON })
	/**
	 * Retrieves a DataTable formatted JSON object that will be used to build out a table (displays
	 * the users related to a specific DlgGroup record
	 * 
	 * @param hsr
	 * @param dlgGroupId the ID of the Local DlgGroup entry of which we are searching for the related Auth Users
	 * @param atlToken the XSRF token
	 * @return 200 (OK) if the object is returned correctly 
	 * @throws EntityException
	 */
	public Response listAuthUsers(@Context final HttpServletRequest hsr,  @QueryParam("dlggroupid") final int dlgGroupId, 
			@QueryParam("atl_token") final String atlToken) throws EntityException {
		
		if (isTokenInvalidOrNotGlobalAdmin(hsr)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		Response response;
		
		try {
			
			// The listing is built entirely by DlgGroupManager for the given group ID.
			DataTableUserList dataTableFormat = fDgm.listAuthUsers(dlgGroupId);
			response = Response.ok(dataTableFormat).build();
		} catch (EntityException e) {
			// The group name is looked up only for positive IDs. Otherwise "null" is logged. The
			// lookup runs inside this catch block.
			LOG.error("Error getting list of authorized users for: " + (dlgGroupId > 0 ? fDgm.getDlgGroup(dlgGroupId).getGroupName() : "null"), e);

			// The body names the exception type and message, e.g. "EntityException: " followed by
			// the message.
			response = Response
              .status(Status.INTERNAL_SERVER_ERROR)
              .entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage())
              .build();

		}

		return response;
	}
	

	/**
	 * Searches for users with the given query parameter, returning all users that match or mostly match the query
	 * @param hsr
	 * @param query what are we searching for
	 * @return returns the list of users that matches the search result
	 */
	@GET
	@Path("/searchauthusers")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response searchAuthUsers(@Context final HttpServletRequest hsr, @QueryParam("query") final String query, @QueryParam("atl_token") final String atlToken) {
		
		if (isTokenInvalidOrNotGlobalAdmin(hsr)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		// The map is returned as JSON exactly as DlgGroupManager builds it.
		final Map<String, UserSearchResult[]> result = fDgm.searchAuthUsers(query);

		return Response.ok(result).build();
	}
	
	/**
	 * Searches for users with the given query parameter, returning all users that match or mostly match the query
	 * @param hsr
	 * @param query what are we searching for
	 * @param dlgGroupId to know from which Local Delegated Group are we looking for valid users
	 * @return the list of authorized users of a certain group that match the search result
	 */
	@GET
	@Path("/searchauthusersfromgroup")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response searchAuthUsersFromGroup(@Context final HttpServletRequest hsr, @QueryParam("query") final String query, @QueryParam("dlggroupid") final int dlgGroupId, @QueryParam("atl_token") final String atlToken) {
		
		if (isTokenInvalidOrNotGlobalAdmin(hsr)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		Map<String, UserSearchResult[]> result = null;
		
		
		
		try {
				// An AuthorizationException is only logged. result then stays null, and the reply
				// is still 200 with no entity.
				result = fDgm.searchAuthUsersFromGroup(query, dlgGroupId);
		} catch (AuthorizationException e) {
			LOG.error("Authorization Exception, could not search auth users without an authorized user", e);
		}

		return Response.ok(result).build();
	}

}
