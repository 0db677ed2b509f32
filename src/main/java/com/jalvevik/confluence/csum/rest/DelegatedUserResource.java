/*
 * Exposes read endpoints under /dlguser for delegated groups. One lists the authorized users of a
 * delegated group in a data-table shape, and the others search authorized users, either overall or
 * within one delegated group. Each method first runs the inherited admin authentication with
 * read-only mode allowed. Only after that succeeds does it pass the query to DlgGroupManager and
 * return the manager's result as JSON.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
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

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LicensedOnly
@Path("/dlguser")
public class DelegatedUserResource extends AbstractCSUMRestResource  {

	/** Our log */
	private static final Logger LOG = LoggerFactory.getLogger(DelegatedUserResource.class);
	
	/**
	 * Holds the delegated-group manager that does all lookups; everything else is kept by the
	 * superclass.
	 */
	private final DlgGroupManager fDgm;
	
	/**
	 * Constructor.
	 */
    @Inject
    public DelegatedUserResource( final XsrfTokenService tokenService,
    		CSUMPermissionUtil permissionUtil,
    		final DlgGroupManager dGm,
    		final SpaceManager spaceManager,
    		final ICSUMCacheManager cacheManager,
    		@ComponentImport AccessModeService accessModeService)
    {
    	// The shared dependencies go to the superclass, which performs the authentication each
    	// endpoint starts with.
    	super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
    	this.fDgm		= dGm;
    }

    /**
     *  List the authorized users of the delegated group
     */
	@GET
    @Path("/list/auth")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAuthUsers(@Context HttpServletRequest hsr
						            , @QueryParam(value = "dlgGroupId") int dlgGroupId
						            , @QueryParam(value="atl_token") String atlToken
            ) throws EntityException {
		//Authenticate this request
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
		
		Response response;
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
	        
	        try {
		        // The dlgGroupId is an int query parameter, so a request without it arrives as 0.
		        DataTableUserList dataTableFormat = fDgm.listAuthUsers(dlgGroupId);
	
		        response = Response.ok(dataTableFormat).build();
	        } catch (EntityException e) {
	        	// The group name for the log is fetched with a second manager call, and only for
	        	// positive ids; 0 or a negative id logs "null" instead.
	        	LOG.error("Error getting list of authorized users for: " + (dlgGroupId>0 ? fDgm.getDlgGroup(dlgGroupId).getGroupName() : "null"), e); 
	        	// The error body has the form "ExceptionSimpleName: message" and is sent with
	        	// status 500.
	        	String rval = e.getClass().getSimpleName() + ": " + e.getLocalizedMessage();
	        	response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(rval).build();
	        }
		}
		return response;
    }	
	
	@GET
	@Path("/search/auth/users")
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchAuthUsers(@Context HttpServletRequest hsr
							 	, @QueryParam(value = "query") String query
							 	, @QueryParam(value="atl_token") String atlToken) {
	    
		//Authenticate this request
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
		Response response;
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
		
			// Searches authorized users across all delegated groups and returns the manager's
			// result array unchanged.
			UserSearchResult[] result = fDgm.searchAuthUsers(query);
			response = Response.ok(result).build();
		}
		return response;
	}
	
	/**
	 * Searches authorized users within a single delegated group given by dlgGroupId, which
	 * defaults to 0 when the parameter is absent.
	 */
	@GET
	@Path("/search/auth/users/from/group")
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchAuthUsersFromGroup(@Context HttpServletRequest hsr
			, @QueryParam(value = "query") String query
			, @QueryParam(value = "dlgGroupId") int dlgGroupId
			, @QueryParam(value="atl_token") String atlToken) {
		
		//Authenticate this request
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
		Response response;
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
			
			// The result starts as null so that it stays null when the manager rejects the search.
			UserSearchResult[] result = null;
			try {
				result = fDgm.searchAuthUsersFromGroup(query, dlgGroupId);
			} catch (AuthorizationException e ) {
				LOG.error("Authorization Exception, could not search auth users without an authorized user", e);
			}
			// After an AuthorizationException the response is still 200 OK, built with a null
			// result, so the caller receives no user list rather than an error status.
			response = Response.ok(result).build();
		}
		return response;
	}
}
