package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.fugue.Pair;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.impl.EntityMissingException;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.rest.beans.DataTableGroupList;
import com.jalvevik.confluence.csum.rest.beans.DataTableUserList;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.task.TaskManager;
import com.jalvevik.confluence.csum.task.TaskType;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.GroupUtil;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rest API handler for the Space Group Access interface 
 *
 */
@ReadOnlyAccessAllowed
@Path("/spacegroup")
@RequiresLicensedConfluenceAccess
public class SpaceGroupResource extends AbstractCSUMRestResource {
	private static final Logger LOG = LogManager.getLogger(SpaceGroupResource.class);
	/**
	 * Task statuses are compared with these values using equals, so they must match the stored
	 * status text exactly, including case.
	 */
	private static final String QUEUED = "queued";
	private static final String NOT_AUTHORIZED_FOR_THIS_ACTION = " is not authorized for this action";
	private static final String SPACE_KEY = "Space key: ";
	private static final String IS_NOT_ASSOCIATED_WITH_GROUP = " is not associated with group: ";
	private static final String UPLOADING = "uploading";
	private static final String RUNNING = "running";
	private final ICSUMCacheManager fCacheManager;
	private final UserAccessor fUserAccessor;
	private final GroupManager fGm;
	private final GroupUtil fGroupUtil;
	private final SpaceGroupUtil fSpaceGroupUtil;
	private final I18nResolver fI18n;
	private final PluginAccessor fPluginAccessor;
	private final TaskManager fTaskManager;
	private final ICSUMActiveObjectService fAos;
	

	
	public SpaceGroupResource(@ComponentImport SpaceManager spaceManager, SpaceGroupUtil grpUtil, @ComponentImport I18nResolver i18n, 
								@ComponentImport XsrfTokenService tokenService,
								ICSUMCacheManager cacheManager, 
								CSUMPermissionUtil permissionUtil, 
								@ComponentImport UserAccessor userAccessor,
								@ComponentImport GroupManager gm, 
								GroupUtil groupUtil,
								@ComponentImport PermissionManager permissionManager,
								@ComponentImport PluginAccessor pluginAccessor,
								TaskManager taskManager, 
								ICSUMActiveObjectService ao) {
		super(spaceManager, permissionUtil, tokenService, permissionManager);
		fPluginAccessor=pluginAccessor;
		fSpaceGroupUtil = grpUtil;
		fI18n = i18n;
		fCacheManager = cacheManager;
		fUserAccessor = userAccessor;
		fGm = gm;
		fGroupUtil = groupUtil;		
		fTaskManager=taskManager;
		fAos=ao;
	}    
	
	@GET
	@Path("/group")
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkGroupExists(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, 
												@QueryParam("groupName") String partialGroupName, @QueryParam("atl_token") String atlToken) {
		// The token and permission check runs before the space is resolved, so a failed check
		// returns 401 whether or not the key names a real space.
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
		// if space is invalid then return bad request response
		if(validSpace==null){
			return Response.status(Status.BAD_REQUEST).build();
		}    	
		
		// Only null ends with 204. An empty string is still passed on to computeSpaceGroupName.
		if(partialGroupName==null){
			// If no Group is passed, then no content response is sent (204)
			return Response.status(Status.NO_CONTENT).build();
		}
		Response response;
		try {
			// The existence check is made against the full computed group name, not the partial
			// name the client typed. A 200 response means the name is free.
			String groupName= fSpaceGroupUtil.computeSpaceGroupName(validSpace, partialGroupName);			
			Group group=fGm.getGroup(groupName);
			if (group != null) {
				// NOT modified standard REST response when the group already exists (304)
				return Response.notModified().build();
			}
			// OK standard REST response (200)
			response=Response.ok().build();
		} catch (EntityException e) {
			// A lookup failure gives 500 with no body.
			response=Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		return response;			    		  
	} 	 
	
	@POST
	@Path("/rename")
	@Produces(MediaType.APPLICATION_JSON)
	public Response renameSpaceGroup(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, 
			@QueryParam("from") String oldGroupStr, @QueryParam("to") String newGroupStr, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
		// if space is invalid then return bad request response
		if(validSpace==null){
			return Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
		}    	
		
		Response response;
		try {
			String newGroupName=fSpaceGroupUtil.computeSpaceGroupName(validSpace, newGroupStr);
			// The queue check uses the fully computed new name, while the old name is passed
			// exactly as the client sent it. When no rename task can be queued, the request ends
			// with 304 before any permission check or task record is created.
			if(!fTaskManager.canQueueRenameTask(validSpace, oldGroupStr,newGroupName))
				return Response.notModified().build();
			// When this returns false, the response is 401 with no body. Refusals that arrive as
			// exceptions carry an ExceptionBean instead.
			boolean renameValid=fSpaceGroupUtil.validateRenameGroupIsAllowed(validSpace,oldGroupStr);
			if(renameValid){
				ConfluenceUser currentUser=AuthenticatedUserThreadLocal.get();
				// The task record is created and saved before processing starts, so it already
				// holds both group names when processTask receives it. The original name is stored
				// as given, and the new name is stored in its computed full form.
				CSUMTaskEntity taskEntity = fAos.createTaskEntity(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER,
						validSpace.getKey(), currentUser.getName());
				taskEntity.setOriginalGroupName(oldGroupStr);
				taskEntity.setNewGroupName(newGroupName);		
				taskEntity.save();
				
				Integer successfulTask = fTaskManager.processTask(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER,
						validSpace, oldGroupStr, taskEntity, newGroupName, currentUser);	
				// Only a positive count from processTask counts as success. Zero or a negative
				// value gives 500. A null count would fail on unboxing and end in the generic
				// handler as 303.
				if (successfulTask > 0) {
					// The body is the partial name the client sent, not the computed full group
					// name.
					response = Response.ok(newGroupStr,MediaType.TEXT_PLAIN).build();
				} else {		
					LOG.error("Group Rename Task did not process successfully, TaskEntity not created");
					response=Response.serverError().build();			
				}
			}else
				response=Response.status(Status.UNAUTHORIZED).build();		
			return response;					
		}
		catch (SpaceGroupPatternMismatchException e) {
			LOG.error(SPACE_KEY + spaceKey + IS_NOT_ASSOCIATED_WITH_GROUP + oldGroupStr, e);
			response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
		} catch (GroupActionNotPermittedException | AuthorizationException e) {
			LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
			ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);			
			response = Response.status(Status.UNAUTHORIZED).entity(exceptionBean).build();
		} catch (EntityException e) {
			ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
		} catch (Exception e) {
			LOG.error("Unhandled error when renaming " + oldGroupStr + " in space: " + spaceKey, e);
			ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
			// Unhandled failures in this resource are reported as 303 with an ExceptionBean, not
			// as 500.
			response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
		}
		return response;
	}
	
	@GET
	@Path("/queuedTasks")
	@Produces(MediaType.APPLICATION_JSON)
	public Response spaceQueuedOrRunningGroupRenameTasks(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		// This starts at true and is cleared by the first rename task that is queued or running.
		// Tasks with status "uploading" are not counted here, unlike in
		// anyTasksUnderwayForSpaceGroup, and tasks of other types are ignored.
		boolean allTasksFinished = true; // Assume all tasks are finished for a given space
		Response response;
		Space currentSpace = getValidSpaceFromSpaceKey(spaceKey);
		if(currentSpace!=null){
			CSUMTaskEntity [] tasks = fTaskManager.getTaskRecords(currentSpace);
			for(CSUMTaskEntity task : tasks) {
				if(task.getTaskType().equals(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER.getName())) {
					if(task.getStatus().equals(QUEUED) || task.getStatus().equals(RUNNING)) {
						allTasksFinished = false;
						break;
					}
				}
			}
			if(allTasksFinished) {
				response=Response.ok(Boolean.TRUE).build();
			} else {
				response=Response.ok(Boolean.FALSE).build();
			}
			return response;
		}
		response=Response.status(Status.NOT_FOUND).build();		
		return response;
	}
	
	@GET
	@Path("/groupTasksUnderway")
	@Produces(MediaType.APPLICATION_JSON)
	public Response anyTasksUnderwayForSpaceGroup(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("groupName") String groupName, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Response response=null;
		boolean isRenameTask;
		boolean isTaskInProgress;
		boolean isGroupNameInvolved;		
		Space currentSpace = getValidSpaceFromSpaceKey(spaceKey);
		if(currentSpace!=null){
			CSUMTaskEntity [] tasks = fTaskManager.getTaskRecords(currentSpace);
			for(CSUMTaskEntity task : tasks) {
				isRenameTask=task.getTaskType().equals(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER.getName());
				if(isRenameTask) {
					// Here "uploading" counts as in progress, alongside "queued" and "running".
					isTaskInProgress = task.getStatus().equals(QUEUED) || task.getStatus().equals(RUNNING) ||
														task.getStatus().equals(UPLOADING);
					// The group name must match one of the stored names exactly. A rename task
					// stores the original name as the client sent it and the new name in its full
					// computed form.
					isGroupNameInvolved= task.getOriginalGroupName().equals(groupName) || task.getNewGroupName().equals(groupName);
					if(isTaskInProgress && isGroupNameInvolved) {
						response=Response.ok(Boolean.TRUE).build();
						break;
					}
				}
			}	
			// A null response means the loop found no task in progress for this group, so the
			// answer is false rather than an error.
			if(response==null) {
				response=Response.ok(Boolean.FALSE).build();
			}
			return response;			
		}
		response=Response.status(Status.NOT_FOUND).build();
		return response;

	}  

	@DELETE
	@Path("/delete")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteSpaceGroup(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("spaceGroup") String spaceGroup, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
		// if space is invalid then return bad request response
		if(validSpace==null){
			return Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
		}    	
		
		Response response;
		try {
			// A false result means there was nothing to delete, and it is reported as 304.
			if (fSpaceGroupUtil.deleteSpaceGroup(validSpace, spaceGroup)) {
				// OK standard REST response (200)
				response=Response.ok().build();			
			} else {
				// NOT modified standard REST response that the item deleted does not exist (304)
				response=Response.notModified().build();
			}
		} catch (EntityMissingException e) {
			ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
			response= Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
		}  catch (AuthorizationException e) {
			LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
			response=Response.status(Status.UNAUTHORIZED).build();			
		} catch (GroupActionNotPermittedException e) {
			LOG.error("Group actions disabled in CSUM config for space: " + spaceKey, e);
			response=Response.status(Status.SERVICE_UNAVAILABLE).build();			
		} catch (SpaceGroupPatternMismatchException e) {
			LOG.error(SPACE_KEY + spaceKey + IS_NOT_ASSOCIATED_WITH_GROUP + spaceGroup, e);
			response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
		} catch (Exception e) {
			LOG.error("Unhandled error occurred when deleting space group: " + spaceGroup, e);
			ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
			response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
		}
		return response;
	}  
	
	@PUT
	@Path("/create")
	@Produces(MediaType.APPLICATION_JSON)
	public Response createSpaceGroup(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("spaceGroup") String spaceGroup, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
		// if space is invalid then return bad request response
		if(validSpace==null){
			return Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
		}    	

		Response response;
		try {
			// A null group from createSpaceGroup gives 500 with no body. An existing group arrives
			// as DuplicateException and gives 304.
			Group createdGroup = fSpaceGroupUtil.createSpaceGroup(validSpace, spaceGroup);

			if (createdGroup != null) {
				// OK standard REST response (200)
				response= Response.ok().build();
			} else {
				response= Response.serverError().build();
			}
		} catch (DuplicateException e) {
			LOG.error("space group " + spaceGroup + " already exists", e); 
			response = Response.status(Status.NOT_MODIFIED).build();
		} catch (AuthorizationException e) {
			LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
			response = Response.status(Status.UNAUTHORIZED).build();
		} catch (GroupActionNotPermittedException e) {
			// Group actions switched off in the configuration give 503 here and in
			// deleteSpaceGroup.
			LOG.error("Group actions disabled in CSUM config for space: " + spaceKey, e);
			response = Response.status(Status.SERVICE_UNAVAILABLE).build();
		} catch (EntityException e) {
			LOG.error("Error fetching existing space groups", e);
			ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
		} catch (Exception e) {
			LOG.error("Unhandled error occurred when creating space group: " + spaceGroup, e);
			ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
			response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
		}
		return response;
	}  

	/**
	 * Get a list of representations of Space groups given a particular space.
	 * 
	 * @param spaceKey The Key that uniquely identifies a confluence space
	 * @param atlToken a security token used to process the request.
	 * @param draw sequence number of request from client
	 * @param start first row to retrieve (0 for default)
	 * @param length The number of results to retrive
	 * @param search search criteria term for group name 
	 * @param isServerSideProcEnabled Indicates if server side processing is enabled
	 * @return  A Response object containing the groups as JSON data table data or 
	 * an error status if an error occurs during processing 
	 */
	@GET
	@Path("/groups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSpaceGroups(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("atl_token") String atlToken, @QueryParam("draw") int draw, 
					@QueryParam("start") int start, @QueryParam("length") int length, @QueryParam("searchVal") String search, @QueryParam("isGroupProc") boolean isServerSideProcEnabled) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
		// if space is invalid then return bad request response
		if(validSpace==null){
			return Response.status(Status.BAD_REQUEST).build();
		}    	

		Response response;
		try {
			String[] spaceGroups;
			// Paging is used only when server-side processing is on and the length is positive. A
			// length of zero or less returns the whole cached list and ignores start and search.
			if (isServerSideProcEnabled && length > 0) {
				spaceGroups = fSpaceGroupUtil.getPagedSpaceGroupsFromCache(validSpace, length, start, search);			
			} else {
				//TODO: Handle these differently (special dataTable), maybe filter using this parameter on the client side?
				spaceGroups = fSpaceGroupUtil.getSpaceGroupsFromCache(validSpace);
			}
			
			if (spaceGroups != null) {
				// This flag is set when the number of returned names equals the cache's per-entry
				// maximum, which signals that the list may have been cut at that limit. For
				// example, with a maximum of 500 and 500 names returned, the flag is true; with
				// 499, it is false. With paging, a page whose length equals the maximum also sets
				// the flag.
				boolean reachedCacheSizeLimit = spaceGroups.length ==  fCacheManager.getCacheEntryGroupMaximum();
				String [][] data = new String[spaceGroups.length][];
				for(int i=0; i < spaceGroups.length; i++){
					// Each name becomes a one-column row, the shape the data table expects.
					data[i] = new String[]{spaceGroups[i]};
				}
				// The total and filtered counts are computed independently of the page, so they
				// describe the whole set rather than this slice.
				int totalRecords = fSpaceGroupUtil.getTotalGroupsCount(validSpace);
				int filteredRecords = fSpaceGroupUtil.getFilteredGroupsCount(validSpace, search);
				
				DataTableGroupList dataTableFormat = new DataTableGroupList(data, reachedCacheSizeLimit, draw, filteredRecords, totalRecords);
				response = Response.ok(dataTableFormat).build();
			} else {
				LOG.error("Could not find spaceGroups using given SpaceKey:" + spaceKey);
				response = Response.status(Status.BAD_REQUEST).build();
			}
		} catch (AuthorizationException e) {
			LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
			response = Response.status(Status.UNAUTHORIZED).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		}
		return response;
	}

	/**
	 * Get a list of group names that exist in a given space.
	 * @param hsr The HttpServlet Request instance
	 * @param currentSpaceKey the space key of the currently viewed space
	 * @param selectedSpaceKey the space key of the selected space to display its groups
	 * @param atlToken this will be present if CSRF is necessary
	 * @return the group names of the selected space together with their member counts
	 */
	@GET
	@Path("/groups/import")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSpaceGroupsForSpace(@Context HttpServletRequest hsr, @QueryParam("currentSpaceKey") String currentSpaceKey, @QueryParam("selectedSpace") String selectedSpaceKey, 
																																			@QueryParam("atl_token") String atlToken) {
		// The token and permission check uses the current space key only. The selected space is
		// only checked for existence here. Any access check on it must come from
		// getSpaceGroupsFromCache, which surfaces as AuthorizationException.
		if(isUnauthorizedOrBadXsrfToken(hsr, currentSpaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Space currentSpace = getValidSpaceFromSpaceKey(currentSpaceKey);
		// if space is invalid then return bad request response
		if(currentSpace==null){
			return Response.status(Status.BAD_REQUEST).build();
		}    
		
		Space selectedSpace = getValidSpaceFromSpaceKey(selectedSpaceKey);
		if(selectedSpace==null){
			return Response.status(Status.BAD_REQUEST).build();
		}   
		
		Response response;
		try {
			String[] spaceGroup = fSpaceGroupUtil.getSpaceGroupsFromCache(selectedSpace);
			// No null check is made on the cached list here. A null would raise an exception that
			// the generic catch turns into 403.
			boolean reachedCacheSizeLimit = spaceGroup.length ==  fCacheManager.getCacheEntryGroupMaximum();
			String [][] data = new String[spaceGroup.length][];
			for(int i=0; i < spaceGroup.length; i++) {
				Group group = fGm.getGroup(spaceGroup[i]);
				String members;
				if(group != null) {
					// The member count is sent as text. A group missing from Confluence puts a
					// placeholder message in the same column instead of failing the whole list.
					members = String.valueOf(fUserAccessor.getMemberNamesAsList(group).size());
				} else {
					members = "Error fetching group info";	//TODO Fix i18n
					LOG.error("Error fetching groups members because the group could no be found in confluence");
				}
				
				data[i]= new String[]{spaceGroup[i], members };
			}

			DataTableGroupList dataTableFormat = new DataTableGroupList(data, reachedCacheSizeLimit);
			response = Response.ok(dataTableFormat).build();
		
		} catch (AuthorizationException e) {
			// If the user can't browse the space, log the action and return a 401 NOT AUTHORIZED
			LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
			response = Response.status(Status.UNAUTHORIZED).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();

		} catch (Exception e) {
			// if there is some other unanticipated error, log the stacktrace, and assume cannot view space and return a 403 forbidden response
			LOG.error("There was an unexpected exception thrown trying to get groups for import for space: " + selectedSpaceKey, e);
			// Any unexpected failure is reported as 403, on the assumption that the selected space
			// cannot be viewed.
			response = Response.status(Status.FORBIDDEN).build();
		}

		return response;
	}

	
	/**
	 * Get a List (as JSON Object) of Users associated with a particular space in the requested spaceGroup in the given JSON string. 
	 * 
	 * @param spaceKey The Key that uniquely identifies a confluence space
	 * @param spaceGroup The name of the group 
	 * @param atlToken A security token used to process the request
	 * @param selectedGroup the highlighted group (not used)
	 * @param isServerSideProcEnabled Indicates if server side processing is enabled
	 * @param draw sequence number of request from client
	 * @param offset first row to retrieve (0 for default)
	 * @param maxRows The number of results to retrive
	 * @param searchVal search criteria term for user
	 * @return A Response object containing the users as JSON data table data 
	 * or an error status if an error occurs during processing 
	 */
	@GET
	@Path("/members")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getGroupMembers(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("spaceGroup") String spaceGroup, 
			@QueryParam("atl_token") String atlToken, @QueryParam("highlightedGroup") String selectedGroup, @QueryParam("isUserProc") boolean isServerSideProcEnabled,
			@QueryParam("draw") int draw, @QueryParam("start") int offset, @QueryParam("length") int maxRows, @QueryParam("searchVal") String searchVal) {
		
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
		// if space is invalid then return bad request response
		if(validSpace==null){
			return Response.status(Status.BAD_REQUEST).build();
		}    		
		
		Response response;
		try {
			response = retrieveGroupMembers(spaceGroup, isServerSideProcEnabled, draw, offset, maxRows, searchVal, validSpace);
		} catch (EntityMissingException e) {
			LOG.error("Unable to get group or users for group: " + spaceGroup, e);
			response = Response.status(Status.NOT_FOUND).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		} catch (EntityException e) {
			LOG.error("Unable to fetch group/users when getting group members for space group: " + spaceGroup, e);
			response = Response.serverError().entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		} catch (AuthorizationException e) {
			LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
			response = Response.status(Status.UNAUTHORIZED).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		} catch (SpaceGroupPatternMismatchException e) {
			LOG.error("Problem with spacekey: " + spaceKey, e);
			response = Response.status(Status.BAD_REQUEST).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		}
		return response;
	}

	private Response retrieveGroupMembers(String spaceGroup, boolean isServerSideProcEnabled, int draw, int offset, int maxRows,
			String searchVal, Space aSpace) throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {
		Response response;
		// Both a null value and the literal text "null" count as no group selected. In that case
		// the response is an empty table with both counts at zero.
		if (serverSideGroupSelected(spaceGroup)) {
			List<User> memberList;
			// This follows the same paging rule as getSpaceGroups: paging applies only when it is
			// enabled and maxRows is positive.
			if (isServerSideProcEnabled && maxRows > 0) {
				memberList = fSpaceGroupUtil.getPagedSpaceGroupMembers(aSpace, spaceGroup, maxRows, offset, searchVal);				
			} else {
				//TODO Consider default user type value and replace these calls (like in SpaceGroupUtilImpl)
				memberList = fSpaceGroupUtil.getSpaceGroupMembers(aSpace, spaceGroup);				
			}

			User[] arr = new User[memberList.size()];
			memberList.toArray(arr);		
			
			// These counts are looked up by group name and search term alone, not by space.
			int totalRecords = fSpaceGroupUtil.getTotalMembersCount(spaceGroup);
			int filteredRecords = fSpaceGroupUtil.getFilteredMembersCount(spaceGroup, searchVal);
			
			DataTableUserList dataTableFormat = new DataTableUserList(arr, fUserAccessor, fGm, fCacheManager,fGroupUtil, draw, totalRecords, filteredRecords);		
			response = Response.ok(dataTableFormat).build();
		} else {
			User[] arr = new User[0];
			int filteredRecords = arr.length;
			int totalRecords = arr.length;
			DataTableUserList dataTableFormat = new DataTableUserList(arr, fUserAccessor, fGm, fCacheManager,fGroupUtil, draw, totalRecords, filteredRecords);
			response = Response.ok(dataTableFormat).build();
		}
		return response;
	}	
	
	/**
	 * Delete all the users in spaceGroupMembers that are in one of the groups in 
	 * spaceGroups param (comma separated lists).
	 * @param spaceKey The key that identifies the current space
	 * @param spaceGroups Comma separated list with names of groups to delete users from
	 * @param spaceGroupMembers The users to delete from the spaceGroups
	 * @param viaMembershipGroups The groups whose membership is to be removed from the spaceGroups
	 * @param atlToken This may be present if CSRF protection is necessary
	 * @return the list of entries that could not be removed, or an error status
	 */
	@DELETE
	@Path("/member")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeUsersFromGroups(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, 
			@QueryParam("spacegroups") String spaceGroups, @QueryParam("usernames") String spaceGroupMembers, @QueryParam("viamembership") String viaMembershipGroups, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
		// if space is invalid then return precondition failed response
		if(validSpace==null){
			// Unlike the other endpoints, an unknown space here gives 412 rather than 400.
			return Response.status(Status.PRECONDITION_FAILED).entity(spaceKey).build();
		}    		
		Response response;
		// The group list is required, along with at least one of the usernames or the
		// via-membership groups. Empty strings pass this check, since only null is tested.
		if(spaceGroups!=null && (spaceGroupMembers!=null || viaMembershipGroups!=null)) {
			try {
				ConfluenceUser currentUser=AuthenticatedUserThreadLocal.get();
				if (currentUser != null) {
					// The list holds the entries that could not be removed. An empty list means
					// every removal succeeded.
					List<String> failedToRemove= fSpaceGroupUtil.removeGroupMembers(validSpace, spaceGroups, spaceGroupMembers, viaMembershipGroups, currentUser);
					response = Response.ok(failedToRemove).build(); 
				} else {
					response = Response.status(Status.UNAUTHORIZED).build();
				}
			}catch (AuthorizationException e) {
				LOG.error(AuthenticatedUserThreadLocal.getUsername()  + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
				response = Response.status(Status.UNAUTHORIZED).build();
			}catch (SpaceGroupPatternMismatchException e) {
				LOG.error("Problem with spacekey: " + spaceKey, e);
				response = Response.status(Status.PRECONDITION_FAILED).build();
			} catch (EntityException e) {
				LOG.error("Could not find users/groups: " + spaceGroups + ", " + spaceGroupMembers, e);
				ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);				
				response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
			} catch (Exception e) {
				LOG.error("Could not remove " + spaceGroupMembers + " from group: " + spaceGroups, e);
				ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);				
				response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();		
			}
		} else {
			LOG.error("Insufficient data: spaceKey=" + spaceKey + ", spaceGroups=" + spaceGroups + ", spaceGroupMembers=" + spaceGroupMembers + "}, viaMembershipGroups=" + viaMembershipGroups);			
			// The message reuses the space-not-found text, with the space key as its argument.
			response = Response.status(Status.BAD_REQUEST).entity( 
					fI18n.getText("space.not.found", new Serializable[]{spaceKey})).build();
		}
		return response;
	} 

	/**
	 * Search for group names that match the given search term. If a valid space is found for the spaceKey, 
	 * then the search is done only on the groups for that space, otherwise
	 * all Groups with name that match the search term are returned
	 * 
	 * @param hsr
	 * @param searchTerm the search term to match for a group name
	 * @param spaceKey the key that identifies the current space
	 * @param atlToken This may be present if csrf is necessary
	 * @return The HTTP Response containing the search results for the given searchTerm 
	 *  or an error status if an error occurs during processing 
	 *  and an empty array of groups (and status code success) if no matches were found 
	 */
	@GET
	@Path("/search")
	@Produces(MediaType.APPLICATION_JSON)	
	public Response searchForSpaceGroups(@Context HttpServletRequest hsr, @QueryParam("query") String searchTerm, 
																						@QueryParam("spaceKey") String spaceKey, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		// Here the space is optional. When the key is missing or unknown, the search falls back to
		// all groups without using the cache, instead of returning an error.
		Space aSpace = getValidSpaceFromSpaceKey(spaceKey); // do not return madatory entity status as param is not mandatory
		Response response;
		try {
			Map<String, String[]> result = new HashMap<>();
			List<String> matches = (aSpace != null) ? fSpaceGroupUtil.searchGroupCache(aSpace, searchTerm) : fSpaceGroupUtil.searchGroupsAvoidCache(searchTerm);
			result.put("groups", matches.toArray(new String[0]));
			response = Response.ok(result).build();
		} catch (AuthorizationException e) {
			// If the AuthorizationException is caught, then the current user does not
			// have a given permission level required to view this space for searches			
			LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
			response = Response.status(Status.UNAUTHORIZED).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		}catch (EntityException e) {
			LOG.error("Unable to get group with prefix: " + (searchTerm != null ? searchTerm : "null"), e); 
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		}
		return response;
	}
		
	/**
	 * Search for all groups that match the given group prefix.
	 * @param hsr the HTTP Servlet Request object
	 * @param groupPrefix the first part of a group name to match for group names - a blank or null value will return all groups
	 * @return a JSON object with key array of groups (Strings) stored as a list under the key "groups"
	 */
	@GET
	@Path("/searchall")
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchAllGroups(@Context HttpServletRequest hsr, @DefaultValue("") @QueryParam("prefix") String groupPrefix, @QueryParam("spacekey") String spaceKey, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Response response;
		try {
			// Results are capped at 100 names. A missing prefix defaults to the empty string
			// through @DefaultValue.
			List<String> groupList = fSpaceGroupUtil.performGroupSearch(groupPrefix, 100);
			String[] groupArr = new String[groupList.size()];
			groupList.toArray(groupArr);
			Map<String, String[]> result = new HashMap<>();
			result.put("groups", groupArr);
			response = Response.ok(result).build();
		} catch (EntityException e) {
			LOG.error("could not find group(s) with prefix: " + groupPrefix, e);
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		} catch (Exception e) {
			LOG.error("Error searching for group with search term: " + (groupPrefix != null ? groupPrefix : "null"), e);
			ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
			response = Response.status(Status.BAD_REQUEST).entity(exceptionBean).build();
		}
		
		return response;
	}	    

	@PUT
	@Path("/addusers")
	@Produces(MediaType.APPLICATION_JSON)
	public Response addUsersToGroups(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("spaceGroups") String spaceGroups, 
														@FormParam("spaceUsers") String spaceUsers, @FormParam("importViaGroups") String importViaGroups, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		// The user, import-group and group lists must not be blank after trimming, and this is
		// checked before the space is looked up. A request with no users and no groups therefore
		// gets 204 even when the space key is unknown.
		if(((spaceUsers!=null && !spaceUsers.trim().isEmpty()) || (importViaGroups!=null && !importViaGroups.trim().isEmpty())) && (spaceGroups!=null && !spaceGroups.trim().isEmpty())) {
			Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
			// if space is invalid then return bad request response
			if(validSpace==null){
				return Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
			}    		

			Response response;
			try {
				Pair<Map<String,String>, Map<String,String>> invalidUsersAndGroups = fSpaceGroupUtil.addUsersToGroups(validSpace, spaceGroups, spaceUsers, importViaGroups);
				
				//TODO: Invalid groups to add as should be handled differently to that of invalid users, Need to make fill table a function/create json groups object
				response = Response.ok(invalidUsersAndGroups.left()).build();
			} catch (AuthorizationException e) {
				LOG.error(AuthenticatedUserThreadLocal.getUsername() + " is not authorized for this action");
				ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);				
				response= Response.status(Status.UNAUTHORIZED).entity(exceptionBean).build();
			} catch (EntityException e) {
				LOG.error("Unable to get group/user for : " + spaceGroups, e);
				ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
				response= Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
			} catch (SpaceGroupPatternMismatchException e) {
				LOG.error(SPACE_KEY + spaceKey + IS_NOT_ASSOCIATED_WITH_GROUP, e);
				response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
			} catch (Exception e) {
				LOG.error("Unhandled error when adding users: " + spaceUsers + " to groups: " + spaceGroups, e);
				ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
				response= Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
			}
			return response;
		}else{
			LOG.error("No groups or users specified: spaceGroups=" + spaceGroups + ", importViaGroups = null, spaceUsers=null");
			return Response.status(Status.NO_CONTENT).build();
		}
	}    

	@DELETE
	@Path("cache")
	@Produces(MediaType.APPLICATION_JSON)
	public Response clearSpaceCache(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("atl_token") String atlToken) {
		if(isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
		// if space is invalid then return bad request response
		if(validSpace==null){
			return Response.status(Status.BAD_REQUEST).build();
		}    		
		// This drops the cached groups for this space only. It does not change the groups
		// themselves.
		fCacheManager.deleteSpaceGroups(validSpace);
		return Response.ok().build();
	}

	private boolean serverSideGroupSelected(String spaceGroup) {
		return spaceGroup!=null && !spaceGroup.equals("null");
	}

	/**
	 * An unknown key is logged and turned into null here, so that each caller can choose its own
	 * status: 400, 404 or 412.
	 */
	private Space getValidSpaceFromSpaceKey(@QueryParam("spaceKey") String spaceKey) {
		Space validSpace=null;
		try {
			validSpace = getValidSpaceFromKey(spaceKey);
		} catch (InvalidSpaceException e) {
			LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
		}
		return validSpace;
	}

}
