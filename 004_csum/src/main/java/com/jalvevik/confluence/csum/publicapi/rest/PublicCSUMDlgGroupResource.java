/*
 * Exposes PUT and DELETE endpoints that add users to, or remove users from, a space's delegated
 * groups. Each request first turns null query parameters into empty strings and resolves the space
 * key; an unknown key gets 400 on add and 412 on remove. It then applies the inherited permission
 * test and answers 204 when no groups are named, or when neither users nor import groups are
 * named. The membership work is handed to DlgGroupManager, and its exceptions are mapped to HTTP
 * statuses. Before a removal, the manager is asked whether the last user would go, and if so the
 * request gets 403.
 */
package com.jalvevik.confluence.csum.publicapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.security.PermissionManager;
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
import com.jalvevik.confluence.csum.rest.AbstractCSUMRestResource;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgGroupManager;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//- REST Resource
@Path("/public/dlggroup")
@PublicApi
public class PublicCSUMDlgGroupResource extends AbstractCSUMRestResource {
	private final static Logger LOG = LogManager.getLogger(PublicCSUMDlgGroupResource.class );
	
	ICSUMActiveObjectService fAos;
	/**
	 * Used only to build ExceptionBean response bodies for failed operations.
	 */
	private final PluginAccessor fPluginAccessor;
    /**
     * Performs the membership changes and the last-user check for both endpoints.
     */
    private final DlgGroupManager fDgm;
	
	private final static String EMPTY_STRING ="";
	
	public PublicCSUMDlgGroupResource(@ComponentImport SpaceManager spaceManager,
			ICSUMActiveObjectService aos, CSUMPermissionUtil permissionUtil, XsrfTokenService tokenService, PermissionManager permissionManager,
			@ComponentImport PluginAccessor pluginAccessor, DlgGroupManager dGm)
	{
		super(spaceManager, permissionUtil, tokenService, permissionManager);			
		this.fAos = aos;
		this.fPluginAccessor = pluginAccessor;
		this.fDgm = dGm;	    
	}
	
	@PUT
    @Path("/addusers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addUsersToGroups(
            @QueryParam("spaceKey") String spaceKeyStr,
            @QueryParam("dlgGroups") String dlgGroupsStr,            
            @QueryParam("spaceUsers") String spaceUsersStr,
            @QueryParam("importViaGroups") String importViaGroupsStr
            )
	{	  
		// Null parameters become empty strings so the trim and equals calls below cannot throw.
		final String spaceKey = spaceKeyStr != null ? spaceKeyStr : EMPTY_STRING;
		final String dlgGroups = dlgGroupsStr != null ? dlgGroupsStr : EMPTY_STRING;
        final String spaceUsers = spaceUsersStr != null ? spaceUsersStr : EMPTY_STRING;
        final String importViaGroups = importViaGroupsStr != null ? importViaGroupsStr : EMPTY_STRING;
		
		Space validSpace = null;
		
		try
		{
			// Unlike the audit endpoint, a space is required here; an empty or unknown key returns
			// 400 with the key as the body.
			validSpace = this.getValidSpaceFromKey(spaceKey);
		}
		catch(final InvalidSpaceException e)
		{									
			LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e );			
			return Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();			
		}	
		
		final boolean isPermitted = isPermitted(validSpace);
		
		if(!isPermitted)							
		{
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		
		// Groups are always required, but either a user list or importViaGroups is enough; for
		// example, dlgGroups="g1", spaceUsers=" " and importViaGroups="" trim to empty for both
		// sources, so the request returns 204 and changes nothing.
		if(dlgGroups.trim().isEmpty() ||
		   (spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty()))
		{
		    LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + spaceUsers);		    
			return Response.status(Response.Status.NO_CONTENT).build();
		}
				    	        
		Response response = addDlgUsersToGroup(spaceKey, dlgGroups, spaceUsers, importViaGroups, validSpace);	
		return response;
	}
	
	/**
	 * Returns 200 with the manager's result beans, 401 on AuthorizationException, 500 with an
	 * ExceptionBean on EntityException, and 303 with an ExceptionBean for any other exception; the
	 * specific catches must stay above the general one or Java rejects them as unreachable.
	 */
	private Response addDlgUsersToGroup(final String spaceKey, final String dlgGroups, final String spaceUsers, final String importViaGroups, final Space validSpace)
	{
		Response response;
		
	    try {	  		    	
            JSONAddUserResultBean[] result = fDgm.addUsersToGroups(validSpace, dlgGroups, spaceUsers, importViaGroups);
            response = Response.ok(result).build();
    
        }
        catch (final AuthorizationException e)
        {
            // Only the current user's name and the groups are logged here, with no stack trace.
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + " is not authorized to add users to delegated groups: " + dlgGroups);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        }
        catch (final EntityException e)
        {
        	LOG.error("Could not get group members for space: " + spaceKey, e);
    		final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
            response =  Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
		}		    
		catch (final Exception e)
		{
		    // Empty user and import strings are logged as the word null so blank values stay
		    // visible.
		    LOG.error("Unhandled error when adding users: " + ((!spaceUsers.equals("") ? spaceUsers : "null") +
		            " to group(s): " + dlgGroups + ", " + (!importViaGroups.equals("") ? importViaGroups : "null")), e);	    
		    final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
            response =  Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
		}
        
        return response;
	}
	
    /**
     * Any EntityException thrown outside the guarded removal call is not mapped to a response and
     * leaves this method.
     */
    @DELETE
    @Path("/removeusers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeGroupMembers(
            @QueryParam("spaceKey") String spaceKeyStr,	
            @QueryParam("dlgGroups") String dlgGroupsStr,            
            @QueryParam("spaceUsers") String spaceUsersStr,
            @QueryParam("importViaGroups") String importViaGroupsStr
            ) throws EntityException
    {
        final String spaceKey = spaceKeyStr != null ? spaceKeyStr : EMPTY_STRING;
        final String dlgGroups = dlgGroupsStr != null ? dlgGroupsStr : EMPTY_STRING;
        final String spaceUsers = spaceUsersStr != null ? spaceUsersStr : EMPTY_STRING;
        final String importViaGroups = importViaGroupsStr != null ? importViaGroupsStr : EMPTY_STRING;
        
        Space validSpace = null;
        
        try
        {
            validSpace = this.getValidSpaceFromKey(spaceKey);
        }
        catch(final InvalidSpaceException e)
        {                                    
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e );            
            // A missing space gives 412 here, while the add endpoint answers 400 for the same
            // case.
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(spaceKey).build();                
        }    
        
        final boolean isPermitted = isPermitted(validSpace);
        
        if(!isPermitted)                            
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
              
        if(dlgGroups.trim().isEmpty() ||
           (spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty()))
        {
            LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + spaceUsers);            
            return Response.status(Response.Status.NO_CONTENT).build();
        }        
        
        final Response response;
        
        // This check runs before any change and receives dlgGroups and spaceUsers only, so users
        // named only through importViaGroups are not part of it.
        if(fDgm.isRemovingLastUser(dlgGroups, spaceUsers, validSpace))
        {
            // Removing the last user from the delegated groups is not permitted
              response = Response.status(Response.Status.FORBIDDEN).build();
        }
        else
        {                    
            response = removeDlgUsersFromGroup(dlgGroups, spaceUsers, importViaGroups, validSpace);
        }
        
        return response;
	}
    
    /**
     * Returns 200 with the list of strings the manager reports, 400 on RemoveAllUsersException,
     * 401 on AuthorizationException, and 303 with an ExceptionBean for any other exception.
     */
    private Response removeDlgUsersFromGroup(final String dlgGroups, final String spaceUsers, final String importViaGroups, final Space validSpace)
    {
        Response response;
        
        try 
        {   
            List<String> failedToRemove = fDgm.removeUsersSpaceDlgGroups(dlgGroups, spaceUsers, importViaGroups, validSpace);
            response = Response.ok(failedToRemove).build();
        }
        catch (final RemoveAllUsersException e)
        {
            LOG.error("Attempting to remove last member from group(s): " + dlgGroups);
            // The body reads as the exception's simple class name, a colon, then its message, for
            // example "RemoveAllUsersException: " followed by the message text.
            response =  Response.status(Response.Status.BAD_REQUEST).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
        }
        catch (final AuthorizationException e)
        {        
            // Logs the acting user's name and the groups without a stack trace before answering
            // 401.
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + " is not authorized to remove users from delegated groups: " + dlgGroups);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        }
        catch (final Exception e)
        {
            LOG.error("Unhandled error when removing group members: " + ((!spaceUsers.equals("") ? spaceUsers : "null") +
                    " from: " + dlgGroups + ", " + (!importViaGroups.equals("") ? importViaGroups : "null")), e);        
            final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                
        }
        
        return response;                    
    }    
}
