/*
 * Serves the REST endpoints under /space/group, through which a space administrator inspects,
 * creates, renames and deletes space groups, searches groups, and adds or removes group members.
 * Most endpoints run the same gates in the same order: authenticateEndpointForAdmin from the base
 * class, then the invalidPrefixAndSuffix configuration check, then resolving the space key with
 * getValidSpaceFromSpaceKey. Each gate failure maps to its own HTTP status before any group work
 * starts. The group logic itself sits in SpaceGroupUtil, the cache manager and the TaskManager,
 * and this class turns their results and checked exceptions into Response objects. A rename is not
 * done inline: a task entity is persisted and handed to the TaskManager, and two polling endpoints
 * report whether rename tasks for the space or for one group are still in progress.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.api.beans.AddUserOutcomeBean;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.beans.DataTableGroupList;
import com.jalvevik.confluence.csum.rest.beans.DataTableUserList;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.rest.beans.GroupInformationBean;
import com.jalvevik.confluence.csum.rest.beans.Select2ResponseBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.task.TaskManager;
import com.jalvevik.confluence.csum.task.TaskType;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.GroupUtil;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides all of the end points for managing Groups in relation to Confluence spaces
 */

@Path("/space/group")
@LicensedOnly
public class SpaceGroupResource extends AbstractCSUMRestResource {
	
	private static final Logger LOG = LoggerFactory.getLogger(SpaceGroupResource.class);
	/**
	 * Log message fragments that are joined around request values; for example SPACE_KEY + "DOC" +
	 * IS_NOT_ASSOCIATED_WITH_GROUP + "doc-editors" reads "Space key: DOC is not associated with
	 * group: doc-editors".
	 */
	private static final String NOT_AUTHORIZED_FOR_THIS_ACTION = " is not authorized for this action";
	private static final String SPACE_KEY = "Space key: ";
	private static final String IS_NOT_ASSOCIATED_WITH_GROUP = " is not associated with group: ";
	/**
	 * Task status values compared with CSUMTaskEntity.getStatus(). The space-wide poll counts only
	 * QUEUED and RUNNING, while the per-group poll also counts UPLOADING.
	 */
	private final static String QUEUED = "queued";
	private final static String UPLOADING = "uploading";
	private final static String RUNNING = "running";

	/**
	 * Shared with the base class through the constructor. It supplies the cached configuration,
	 * the per-entry group maximum used for the cache-limit flag, and space group invalidation.
	 */
	private final ICSUMCacheManager fCacheManager;
	private final UserAccessor fUserAccessor;

	private final GroupManager fGm;
	private final GroupUtil fGroupUtil;
	private final SpaceGroupUtil fSpaceGroupUtil;
	private final I18nResolver fI18n;
	private final PluginAccessor fPluginAccessor;
	private final TaskManager fTaskManager;
	private final ICSUMActiveObjectService fAos;
	private final CrowdDirectoryService fCrowdDirectoryService;

	/**
	 * Not final: it starts null and is filled lazily by getDirectoryManager, so read it only
	 * through that method.
	 */
	private DirectoryManager fCrowdDirectoryManager;

	@Inject
	public SpaceGroupResource(@ComponentImport final SpaceManager spaceManager, final SpaceGroupUtil grpUtil,
							  @ComponentImport final CrowdDirectoryService crowdDirectoryService, @ComponentImport final I18nResolver i18n,
							  @ComponentImport final XsrfTokenService tokenService,
							  @ComponentImport final DirectoryManager crowdDirectoryManager,
							  final ICSUMCacheManager cacheManager,
							  final CSUMPermissionUtil permissionUtil,
							  @ComponentImport final UserAccessor userAccessor,
							  @ComponentImport final GroupManager gm, final GroupUtil groupUtil,
							  @ComponentImport final PluginAccessor pluginAccessor,
							  final TaskManager taskManager,
							  final ICSUMActiveObjectService ao,
							  @ComponentImport final AccessModeService accessModeService) {
		super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
		this.fPluginAccessor = pluginAccessor;
		this.fSpaceGroupUtil = grpUtil;
		this.fI18n = i18n;
		this.fCacheManager = cacheManager;
		this.fUserAccessor = userAccessor;
		this.fGm = gm;
		this.fGroupUtil = groupUtil;
		this.fTaskManager = taskManager;
		this.fAos = ao;
		this.fCrowdDirectoryService = crowdDirectoryService;
	}
	
	/**
	* Checks to see if the proposed group name exists
	*
	* @param hsr                Authentication parameter
	* @param spaceKey           Key of space where group is located
	* @param partialGroupName   The group that we would like to search for
	* @param atlToken           The XSRF related this originating request
	* @return A 200 HTTP code if the Group does NOT exist and a 304 HTTP code the group does exist
	*/
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/check/group")
	public Response checkGroupExists(@Context final HttpServletRequest hsr,
    								 @QueryParam("spaceKey") final String spaceKey,
    								 @QueryParam("groupName") final String partialGroupName,
    								 @QueryParam("atl_token") final String atlToken) {

    	// The bean holds either success or a status code with a reject reason, and that code and
    	// reason are echoed back unchanged when authentication fails.
    	final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
    	Response response;

    	if (!rab.isAuthenticated()) {
    		response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
    	} else {
    		// When neither a prefix nor a suffix is configured, the request is refused with 401
    		// before the space is looked up, even though the cause is configuration rather than
    		// credentials.
    		if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
    		else {
    			// An unresolvable space key gives 400 with no body here, while the mutating
    			// endpoints put the space key in the body.
    			final Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
    			if (validSpace == null) {
    				response = Response.status(Status.BAD_REQUEST).build();
    			} else if(partialGroupName == null) {
    				response = Response.status(Status.NO_CONTENT).build();
    			} else {
    				try {
    					// The partial name the user typed is expanded into the full space group
    					// name for this space before the lookup, so existence is checked for the
    					// name that would actually be created.
    					final String groupName = fSpaceGroupUtil.computeSpaceGroupName(validSpace, partialGroupName);
							final Group group = fGm.getGroup(groupName);					
							// The answer is carried only by the status code: 304 means the name is
							// taken and 200 means it is free. No body is sent either way.
							if (group != null) {
								response = Response.status(Status.NOT_MODIFIED).build();
							} else {
								response = Response.status(Status.OK).build();
							}
						} catch (com.atlassian.user.EntityException e) {
							SpaceGroupResource.LOG.error("EntityException triggered Space group validation: " +
									e.getLocalizedMessage(), e);
							response = Response.status(Status.INTERNAL_SERVER_ERROR).build();
					}
    			}            	            	 
    		}
    	}            
    	return response;
    }	

    /**
     * Renames a space group with newGroupStr
     * uses a background task queue manager to process the actual rename
     *
     * @param hsr
     * @param spaceKey The space that contains the group to rename (in the current link path)
     * @param oldGroupStr The original name of the group to rename
     * @param newGroupStr The new name that will be given to the space group
     * @param renameScope description of rename scope
     * @param cleanSpacePermsScope description of clean space permissions scope
     * @param cleanPagePermsScope description of clean page permissions scope
     * @param atlToken atl_token parameter in request
     * @return
     */
	@POST
	@Path("/rename")
	@Produces({MediaType.APPLICATION_JSON})	
	@Consumes("application/x-www-form-urlencoded")
	public Response renameSpaceGroup(@Context final HttpServletRequest hsr,
								 @FormParam("spaceKey") final String spaceKey, 
								 @FormParam("from") final String oldGroupStr, 
								 @FormParam("to") final String newGroupStr,
								 @FormParam("renameScope") final String renameScope,
								 @FormParam("cleanSpacePermsScope") final String cleanSpacePermsScope,
								 @FormParam("cleanPagePermsScope") final String cleanPagePermsScope,
								 @QueryParam("atl_token") final String atlToken) {
		
		// The parameters arrive as form fields, while atl_token still comes from the query string.
		// The gates below run in the same order as in the other endpoints.
		final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else {
                // An unknown space key returns 400 with the submitted key as the body, so the
                // client can show which key failed.
                final Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
                if (validSpace == null) {
                    response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
                } else {
                    try {

                        // The naming pattern is checked against the raw name the user entered,
                        // before any prefix or suffix is added. A mismatch gives 406 and no task
                        // is created.
                        final boolean matchesGroupNameRegex = fSpaceGroupUtil.doesMatchRegex(newGroupStr);

                        if(!matchesGroupNameRegex)
                        {
                            response = Response.status(Status.NOT_ACCEPTABLE).build();
                        }
                        else
                        {
                            // The full space group name is what gets stored on the task and given
                            // to the task manager, while the success response echoes the raw
                            // newGroupStr.
                            final String newGroupName = fSpaceGroupUtil.computeSpaceGroupName(validSpace, newGroupStr);

                            // When the task manager declines to queue this rename, the response is
                            // 304 and nothing is persisted, so a refused request leaves no task
                            // record behind.
                            final boolean canQueueRename = fTaskManager.canQueueRenameTask(validSpace,oldGroupStr,newGroupName);

                            if(!canQueueRename)
                            {
                                response = Response.notModified().build();
                            }
                            else
                            {
                                // A false result gives 401. The same call may also throw the
                                // pattern-mismatch or permission exceptions that are handled by
                                // the catch blocks below.
                                final boolean renameValid = fSpaceGroupUtil.validateRenameGroupIsAllowed(validSpace, oldGroupStr);

                                if(renameValid)
                                {
                                    // The user key taken from the request thread becomes the task
                                    // owner recorded on the entity.
                                    final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

                                    // The entity is created with the task type, space key and
                                    // owner; the rename details are set on it before it is saved.
                                    final CSUMTaskEntity taskEntity =
                                            fAos.createTaskEntity(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER,
                                                                          validSpace.getKey(),
                                                                          currentUser.getKey().getStringValue());

                                    // All five rename parameters are copied onto the entity before
                                    // it is saved, so the persisted record carries the full
                                    // request. processTask receives the same values again as
                                    // arguments.
                                    taskEntity.setOriginalGroupName(oldGroupStr);
                                    taskEntity.setNewGroupName(newGroupName);
                                    taskEntity.setRenameScope(renameScope);
                                    taskEntity.setCleanSpacePermsScope(cleanSpacePermsScope);
                                    taskEntity.setCleanPagePermsScope(cleanPagePermsScope);

                                    // Persist the task before handing it to the task manager
                                    fAos.saveTaskEntity(taskEntity);

                                    // processTask returns an Integer, and any value above zero is
                                    // treated as success. Zero or a negative value leads to the
                                    // 500 branch below.
                                    final Integer successfulTask =
                                            fTaskManager.processTask(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER,
                                                                             validSpace,
                                                                             oldGroupStr,
                                                                             taskEntity,
                                                                             newGroupName,
                                                                     currentUser,
                                                                     renameScope,
                                                                     cleanSpacePermsScope,
                                                                     cleanPagePermsScope);

                                    if (successfulTask > 0)
                                    {
                                        // The explicit text/plain type overrides the JSON media
                                        // type declared on the method for this response, and the
                                        // body is the name as the user typed it, without prefix or
                                        // suffix.
                                        response = Response.ok(newGroupStr, "text/plain").build();
                                    } else
                                    {
                                        LOG.error("Group Rename Task did not process successfully, TaskEntity not created");
                                        response = Response.serverError().build();
                                    }

                                }
                                else
                                {
                                    response = Response.status(Status.UNAUTHORIZED).build();
                                }
                            }
                        }
                    } catch (SpaceGroupPatternMismatchException e) {
                        LOG.error(SPACE_KEY + spaceKey + IS_NOT_ASSOCIATED_WITH_GROUP + oldGroupStr, e);
                        response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
                    } catch (GroupActionNotPermittedException | AuthorizationException aex) {
                        // Both a disabled group action and a failed authorization map to 401 here,
                        // whereas deleteSpaceGroup and createSpaceGroup map a disabled group
                        // action to 503.
                        LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, aex);
                        final ExceptionBean exceptionBean = new ExceptionBean(aex, this.fPluginAccessor);
                        response = Response.status(Status.UNAUTHORIZED).entity(exceptionBean).build();
                    } catch (com.atlassian.user.EntityException e) {
                        final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
                        response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                    }
                    catch(Exception e)
                    {
                        SpaceGroupResource.LOG.error("Unhandled error when renaming " + oldGroupStr + " in space: " + spaceKey, e);
                        final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
                        response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                    }
                }
            }
		}
		
		return response;
	}    


	/**
	 * Retrieves information on given group name, searching through the CrowdDirectories configured in Confluence
	 * 
	 * @param hsr
	 * 				HTTPServletRequest
	 * @param spaceKey
	 * 				the key for a confluence space
	 * @param groupName
	 * 				the name of the group that we are searching for 
	 * @param atlToken
	 * 				atlassian token query parameter
	 * @return A response entity
	 */
	@GET
	@Path("/groupInfo")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getSpaceGroupInfo(@Context final HttpServletRequest hsr,
			@QueryParam("spaceKey") final String spaceKey,
			@QueryParam("groupName") final String groupName,
			@QueryParam("atl_token") final String atlToken) {
		
	    // 304 is the default result. It is returned unchanged when groupName is absent, when group
	    // information is turned off in the configuration, or when no DirectoryManager can be
	    // obtained.
	    Response response = Response.notModified().build();
	    
	    final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
	    
	    if (!rab.isAuthenticated()) {
	    	response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
	    }
	    else if(groupName != null) {
	    	// Only look up group information when the cached config enables it
	    	final boolean isShowGroupInfo = this.fCacheManager.getCachedConfig() != null ? this.fCacheManager.getCachedConfig().getShowGroupInformation() : false;
	    	
	    	// The flag is false when no cached configuration exists, so a missing configuration
	    	// never triggers a directory search.
	    	if(isShowGroupInfo) {
	    		try {
			    	// This is the Crowd model group type, which is not the
			    	// com.atlassian.user.Group imported at the top of the file, hence the fully
			    	// qualified name.
			    	com.atlassian.crowd.model.group.Group group = null;
			    	// Empty-string defaults mean that a group found in no directory still yields
			    	// 200 with a bean holding two empty fields, not an error.
			    	String groupSourceDirectory = "";
			    	String groupDescription = "";
					
			    	// Groups can be located in various CrowdDirectories
			    	// Hence need to check if they exist in each directory 
			    	final List<Directory> allDirectories = fCrowdDirectoryService.findAllDirectories();
	
			    	// Obtained through the lazy locator rather than the constructor, and it may be
			    	// null; the null branch below keeps the 304 default.
			    	final DirectoryManager directoryManager = getDirectoryManager();
			    	
			    	if(directoryManager != null)
			    	{
			    		// Iterate through all the CrowdDirectories to find this group
			            for (final Directory aDirectory : allDirectories){
			                // The try sits inside the loop so that GroupNotFoundException only
			                // skips to the next directory. DirectoryNotFoundException and
			                // OperationFailedException are not caught here and end the whole
			                // lookup in the outer handlers.
			                try {
			                	// If group found, break immediately
		                		group = directoryManager.findGroupByName(aDirectory.getId(), groupName);
		                    	// The first directory that holds the group wins, so when the same
		                    	// name exists in several directories, the order returned by
		                    	// findAllDirectories decides which one is reported.
		                    	groupSourceDirectory = aDirectory.getName() != null ? aDirectory.getName() : "";
		                    	groupDescription = group.getDescription() != null ? group.getDescription() : "";
			                	break;

			                } catch (final GroupNotFoundException e) {
			                    continue;
			                }
			            }
			    		
			    		// The bean carries only the directory name and the description. Null
			    		// values from the directory were already replaced with empty strings
			    		// above.
			    		final GroupInformationBean groupInformationBean = new GroupInformationBean(groupSourceDirectory, groupDescription);
			    		
			    		response = Response.ok(groupInformationBean).build();		            	
		            	
			    	} 
			    	else 
			    	{
			    		// Logged at debug level only, and the response stays the 304 default, so
			    		// clients get no sign of why no information came back.
			    		SpaceGroupResource.LOG.debug("Directory Manager could not be found. Cannot run group information query");
			    	}
	    		} 
	    		catch (final DirectoryNotFoundException e) {
	                // Both directory failures answer 303 with an ExceptionBean, and the exception
	                // text is appended to the log message rather than passed as the throwable.
	                SpaceGroupResource.LOG.error("DirectoryNotFoundException exception while attempting to retrieve group with the name: " + groupName + ". Exception: " + e);
	                final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
	                response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
	            } 
	    		catch (final OperationFailedException e) {
	                SpaceGroupResource.LOG.error("OperationFailedException exception while attempting to retrieve group with the name: " + groupName + ". Exception: " + e);
	                final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
	                response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
	            }
	    	}
    	}


	    return response;
	}
	
	/**
	 * Looks up the DirectoryManager from the component locator on first use and keeps it in the
	 * field for later calls. It returns whatever the locator gives, which may be null, so callers
	 * must check the result.
	 */
	private DirectoryManager getDirectoryManager() {
        if (this.fCrowdDirectoryManager == null) {
		    this.fCrowdDirectoryManager = ComponentLocator.getComponent(DirectoryManager.class);
		}
		return this.fCrowdDirectoryManager;
	}
	
	/**
	 * Retrieves any/all space group rename tasks that are in progress with status set to 'queued' or 'running'
	 *
	 * @param hsr                HTTPServletRequest
	 * @param spaceKey           the key for a confluence space
	 * @param atlToken           atlassian token query parameter
	 * @return True if no space group rename task is in progress, False otherwise
	 */

	@GET
    @Path("/queuedTasks")
	@Produces({MediaType.APPLICATION_JSON})
	public Response spaceQueuedOrRunningGroupRenameTasks(
			@Context HttpServletRequest hsr,
		    @QueryParam("spaceKey") String spaceKey,
		    @QueryParam("atl_token") String atlToken) 
	{
		
	    // Reports whether every group rename task in the space is finished. Note the inverted
	    // meaning: TRUE means nothing is queued or running, and FALSE means a rename is still in
	    // progress.
	    RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
	    
	    Response response = null;
	    
	    if (!rab.isAuthenticated()) {
	    	response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
	    } else 
	    {
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else
            {
                // Starts as true, so a space with no task records, or only finished ones, reports
                // TRUE.
                boolean allTasksFinished = true;
    	    	Space currentSpace = getValidSpaceFromSpaceKey(spaceKey);
    		    if(currentSpace != null)
    		    {
                    // Reads all task records for the space. The loop below filters them by type
                    // and status instead of asking the task manager for rename tasks directly.
                    CSUMTaskEntity[] tasks = fTaskManager.getTaskRecords(currentSpace);
                    
                    for(CSUMTaskEntity task : tasks)
                    {
                    	String taskType = task.getTaskType();
                    	String taskStatus = task.getStatus();
                    	// Only rename tasks with status queued or running count; uploading and any
                    	// other status are ignored here. For example, records [rename/completed,
                    	// rename/running] give FALSE, and the loop stops at the first match.
                    	if(taskType.equals(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER.getName()) &&
                    			(taskStatus.equals(QUEUED) || taskStatus.equals(RUNNING)))
                    	{
                    		allTasksFinished = false;
                    		break;
                    	}
                    }
                    
                    if(allTasksFinished)
                    {
                    	response = Response.ok(Boolean.TRUE).build();
                    }
                    else
                    {
                    	response = Response.ok(Boolean.FALSE).build();
                    }
                	
                }
                else
                {
                	// An unknown space gives 404 from both polling endpoints, while the mutating
                	// endpoints use 400 or 412.
                	response = Response.status(Status.NOT_FOUND).build();
                }
            }
	    }
	    
	    return response;
	}

    /**
     * Retrieves any/all space group rename tasks that are in progress for a given group name.
     *
     * @param hsr                HTTPServletRequest
     * @param spaceKey           the key for a confluence space
     * @param groupName			 the name of the group for which to retrieve tasks
     * @param atlToken           atlassian token query parameter
     * @return True or False dependent on whether or not a space group rename task involving the group is in progress
     */

    @GET
    @Path("/groupTasksUnderway")
    @Produces({MediaType.APPLICATION_JSON})
    public Response anyTasksUnderwayForSpaceGroup(
            @Context HttpServletRequest hsr,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("groupName") String groupName,
            @QueryParam("atl_token") String atlToken)
    {
        // null serves as the "no matching task yet" marker; the check after the loop replaces it
        // with FALSE.
        Response response = null;

        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);

        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else
        {
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else
            {
                Space currentSpace = getValidSpaceFromSpaceKey(spaceKey);
                if(currentSpace != null)
                {
                    CSUMTaskEntity[] tasks = fTaskManager.getTaskRecords(currentSpace);

                    for(CSUMTaskEntity task : tasks)
                    {
                        String taskType = task.getTaskType();

                        // Only group rename tasks are examined; tasks of any other type can never
                        // make this endpoint return TRUE.
                        boolean isRenameTask = taskType.equals(TaskType.GROUP_RENAME_PERMISSIONS_TRANSFER.getName());

                        if(isRenameTask)
                        {
                            String taskStatus = task.getStatus();

                            // Unlike the space-wide poll, uploading also counts as in progress
                            // here, so the two endpoints can disagree for a task in that state.
                            boolean isTaskInProgress = taskStatus.equals(QUEUED) ||
                                                                 taskStatus.equals(RUNNING) ||
                                                                 taskStatus.equals(UPLOADING);

                            // A task involves the group when either its original or its new name
                            // equals the query exactly and case-sensitively. For a rename from
                            // "a-team" to "b-team", asking about either name returns TRUE while
                            // the task is active.
                            boolean isGroupNameInvolved = task.getOriginalGroupName().equals(groupName) ||
                                                                  task.getNewGroupName().equals(groupName);

                            if(isTaskInProgress && isGroupNameInvolved)
                            {
                                response = Response.ok(Boolean.TRUE).build();
                                // The first active, matching task is enough to answer TRUE, so the
                                // remaining records are not read.
                                break;
                            }
                        }
                    }

                    if(response == null)
                    {
                        response = Response.ok(Boolean.FALSE).build();
                    }

                }
                else
                {
                    response = Response.status(Status.NOT_FOUND).build();
                }
            }
        }

        return response;
    }

    /**
	 * Deletes a group 
	 *
	 * @param hsr                HTTPServletRequest
	 * @param spaceKey           The space that will have a group deleted
	 * @param spaceGroup         The group to delete
	 * @param atlToken           atlassian token query parameter
	 * @return A 200 HTTP code if the space group has been deleted, a 304 HTTP code otherwise
	 */

	@DELETE
	@Path("/delete")
	@Produces({MediaType.APPLICATION_JSON})	
	public Response deleteSpaceGroup(@Context HttpServletRequest hsr,
								 @QueryParam("spaceKey") String spaceKey,
								 @QueryParam("spaceGroup") String spaceGroup, 
								 @QueryParam("atl_token") String atlToken) {
		
		// Deletion happens inline, not through the task queue, so the outcome is known when the
		// response is built.
		final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else {
                final Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
                if (validSpace == null) {
                    response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
                } else {
                    try {
                        // SpaceGroupUtil decides whether the group belongs to this space and
                        // whether deletion is allowed. A false result without an exception is
                        // answered with 304.
                        final boolean deleted = fSpaceGroupUtil.deleteSpaceGroup(validSpace, spaceGroup);
                        if (deleted) {
                            response = Response.ok().build();
                        } else {
                            response = Response.notModified().build();
                        }
                    } catch (com.atlassian.user.EntityException e) {
                        final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
                        response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                    } catch (AuthorizationException aex) {
                        SpaceGroupResource.LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, aex);
                        response = Response.status(Status.UNAUTHORIZED).build();
                    } catch (GroupActionNotPermittedException gex) {
                        SpaceGroupResource.LOG.error("Group actions disabled in CSUM config for space: " + spaceKey, gex);
                        response = Response.status(Status.SERVICE_UNAVAILABLE).build();
                    } catch (SpaceGroupPatternMismatchException sgpx) {
                        LOG.error(SPACE_KEY + spaceKey + IS_NOT_ASSOCIATED_WITH_GROUP + spaceGroup, sgpx);
                        response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
                    }
                    catch (Exception e) {
                        SpaceGroupResource.LOG.error("Unhandled error occurred when deleting space group: "
                                                             + spaceGroup, e);
                        final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
                        response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
                    }
                }
            }
		}
		
		return response;
	}

	/**
	 * Creates a space group
	 * 
	 * @param hsr 				Authentication parameter
	 * @param spaceKey			the key that is associated with the space
	 * @param spaceGroup		the name of the group we wish to create
	 * @param atlToken 			atlassian token query parameter
	 * @return A HTTP code of 200 if successful or a 500 if unsuccessful error
	 */	

	@PUT
	@Path("/create")
	@Produces({MediaType.APPLICATION_JSON})	
	public Response createSpaceGroup(@Context HttpServletRequest hsr,
								 @QueryParam("spaceKey") String spaceKey,
								 @QueryParam("spaceGroup") String spaceGroup,
								 @QueryParam("atl_token") String atlToken) {
		
		// Creation also happens inline. The name is validated against the pattern before the space
		// is resolved.
		final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);		
		Response response;
                
        if (!rab.isAuthenticated()) {
        	response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else
        {
            if (invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            } else
            {
                // The pattern check runs before the space lookup, so an invalid name gets 406 even
                // when the space key is also bad.
                final boolean matchesGroupNameRegex = fSpaceGroupUtil.doesMatchRegex(spaceGroup);

                if (!matchesGroupNameRegex)
                {
                    response = Response.status(Status.NOT_ACCEPTABLE).build();
                } else
                {
                    final Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
                    if (validSpace == null) {
                        response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
                    } else
                    {
                        try {
                            // A null group without an exception is treated as a failed creation
                            // and answered with 500 and no body.
                            final Group created = fSpaceGroupUtil.createSpaceGroup(validSpace, spaceGroup);
                            if (created != null)
                            {
                                response = Response.ok().build();
                            } else
                            {
                                response = Response.serverError().build();
                            }
                        } catch (DuplicateException dex)
                        {
                            LOG.error("space group " + spaceGroup + " already exists", dex);
                            // A duplicate gives 304, the same status checkGroupExists uses for a
                            // name that is already taken, so both endpoints agree on what 304
                            // means.
                            response = Response.status(Status.NOT_MODIFIED).build();
                        } catch (AuthorizationException aex)
                        {
                            LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, aex);
                            response = Response.status(Status.UNAUTHORIZED).build();
                        } catch (GroupActionNotPermittedException gex)
                        {
                            LOG.error("Group actions disabled in CSUM config for space: " + spaceKey, gex);
                            // Disabled group actions give 503 here, matching deleteSpaceGroup.
                            response = Response.status(Status.SERVICE_UNAVAILABLE).build();
                        } catch (com.atlassian.user.EntityException e)
                        {
                            SpaceGroupResource.LOG.error("Error fetching existing space groups", e);
                            final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
                            response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                        }
                        catch (Exception e)
                        {
                            SpaceGroupResource.LOG.error("Unhandled error occurred when creating space group: "
                                                                 + spaceGroup, e);
                            final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);
                            response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
                        }
                    }
                }
            }
		}
		
		return response;
	}

	/**
	 * Retrieves the groups of a space, optionally paged and filtered
	 * 
	 * @param hsr				Authentication parameter 
	 * @param spaceKey			Key of space containing group(s).
	 * @return DataTableGroupList containing the group names and the record counts
	 */
	@GET
	@Path("/groups")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getSpaceGroups(@Context HttpServletRequest hsr,
			  @QueryParam("spaceKey") String spaceKey, 
			  @QueryParam("atl_token") String atlToken,  
			  @QueryParam("draw") int draw,
			  @QueryParam("start") int start,
			  @QueryParam("length") int length,
			  @QueryParam("searchVal") String search,
			  @QueryParam("isGroupProc") boolean isServerSideProcEnabled) {
	    // Feeds a DataTables-style grid. draw, start and length are primitive ints, so an absent
	    // parameter arrives as 0.
	    final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
	    Response response;
	
	    if (!rab.isAuthenticated()) {
	        response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();                               
	    } else
	    {
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else {
                final Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
                if (validSpace == null) {
                    response = Response.status(Status.BAD_REQUEST).build();
                } else {
                    try {
                        String[] spaceGroups;
                        // The paged lookup is used only when the client asks for server-side
                        // processing and gives a positive length. With length 0, for example when
                        // it is absent, the full cached list is returned even if the flag is set.
                        if (isServerSideProcEnabled && length > 0) {
                            // Note the argument order of the util call: length comes before start,
                            // and the search term is applied inside the paged lookup.
                            spaceGroups = fSpaceGroupUtil.getPagedSpaceGroupsFromCache(validSpace, length, start, search);
                        } else {
                            spaceGroups = fSpaceGroupUtil.getSpaceGroupsFromCache(validSpace);
                        }

                        if (spaceGroups != null) {
                            // Global groups are removed after paging, so a page may hold fewer
                            // than length rows. For example, a page of 10 containing 2 global
                            // groups returns 8.
                            spaceGroups = fSpaceGroupUtil.removeGlobalGroups(spaceGroups).toArray(new String[0]);

                            // The array is sorted in place after filtering. On the paged path this
                            // orders only the rows within the page.
                            Arrays.sort(spaceGroups);

                            // The limit flag is set only when the filtered count equals the cache
                            // maximum exactly. For example, a maximum of 500 with 500 non-global
                            // groups sets it, while 499 or 501 would not.
                            final boolean reachedCacheSizeLimit =
                                    spaceGroups.length == this.fCacheManager.getCacheEntryGroupMaximum();

                            // Each row is a one-column array holding the group name, the shape the
                            // grid bean expects.
                            final String[][] data = new String[spaceGroups.length][];
                            for (int i = 0; i < spaceGroups.length; i++)
                            {
                                data[i] = new String[]{spaceGroups[i]};
                            }

                            // Retrieve records count for datatable
                            int totalRecords = fSpaceGroupUtil.getTotalGroupsCount(validSpace);
                            // The total and filtered counts come from separate util calls on the
                            // space, not from the rows above, so they describe the whole result
                            // set rather than the page.
                            int filteredRecords = fSpaceGroupUtil.getFilteredGroupsCount(validSpace, search);

                            // draw is passed back unchanged so the client grid can match this
                            // reply to its request.
                            final DataTableGroupList dataTableFormat =
                                    new DataTableGroupList(data, reachedCacheSizeLimit, draw, filteredRecords, totalRecords);

                            response = Response.ok(dataTableFormat).build();
                        } else {
                            // A null result from the cache is answered with 400 rather than an
                            // empty grid.
                            SpaceGroupResource.LOG.error("Could not find spaceGroups using given SpaceKey:" + spaceKey);
                            response = Response.status(Status.BAD_REQUEST).build();
                        }
                    } catch (AuthorizationException aex) {
                        SpaceGroupResource.LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, aex);
                        response = Response.status(Status.UNAUTHORIZED).entity(aex.getClass().getSimpleName() + ": " + aex.getLocalizedMessage()).build();
                    }

                }
            }
		}		
		return response;
	}

	/**
	 * Retrieves all groups of the currently selected space
	 *
	 * @param hsr                	Authentication parameter
	 * @param currentSpaceKey       Key of space into which the current user can add groups
	 * @param selectedSpaceKey      Key of space whose groups are to be imported
	 * @return a String 2D array containing Group names -> Members mapping, authorization granted/denied
	 * 		   or a 403 HTTP code if an unexpected error occurs while fetching the groups
	 */
	@GET
	@Path("/all/groups")
	@Produces({MediaType.APPLICATION_JSON})	
	public Response getAllSpaceGroupsForTargetSpace(@Context HttpServletRequest hsr,
											 @QueryParam("currentSpaceKey") String currentSpaceKey,
											 @QueryParam("selectedSpace") String selectedSpaceKey,
		                                     @QueryParam("atl_token") String atlToken) {
	   // Authentication is checked against currentSpaceKey only. The selected space is just
	   // resolved, and any permission problem for it shows up as an AuthorizationException from
	   // the util.
	   final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, currentSpaceKey, READ_ONLY_MODE_ACCESS.allow);
	   Response response;
		
	   if (!rab.isAuthenticated()) {
	       response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();                               
	   } else {
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else
            {
            	final Space currentSpace = getValidSpaceFromSpaceKey(currentSpaceKey);
                final Space selectedSpace = getValidSpaceFromSpaceKey(selectedSpaceKey);
                                
                // Both keys must resolve. One 400 covers either failure, without saying which key
                // was wrong.
                if(currentSpace == null || selectedSpace == null)
                {
                	response = Response.status(Status.BAD_REQUEST).build();
                } 
                else 
                {
                	try {
    
                		// Always reads the full cached list for the selected space; this endpoint
                		// has no paging.
                		String[] spaceGroups = fSpaceGroupUtil.getSpaceGroupsFromCache(selectedSpace);
                		
                		// Blocklisted groups are removed first and global groups second, so
                		// neither kind can be offered for import.
                		spaceGroups = fSpaceGroupUtil.removeBlocklistedGroups(spaceGroups).toArray(new String[0]);
                		spaceGroups = fSpaceGroupUtil.removeGlobalGroups(spaceGroups).toArray(new String[0]);
                		
    					// reachedCacheSizeLimit is used to indicate group missing errors to client
    					boolean reachedCacheSizeLimit = (spaceGroups.length == this.fCacheManager.getCacheEntryGroupMaximum());                                                                                                         
                        
                        // Create a 2D String array holding the Key (the group name) and the # members in a group
                        final String[][] data = new String[spaceGroups.length][];
                        
                        // Fill up the auxiliary 2D String array that stores the group name : number of members mapping
                        for (int i = 0; i < spaceGroups.length; i++) {
                        	// Looks up each group and counts its members one at a time, so the
                        	// cost grows with the number of groups in the selected space.
                        	final Group group = this.fGm.getGroup(spaceGroups[i]);                        	
							final String members;                         
                        	if (group != null) {
                            	members = String.valueOf(this.fUserAccessor.getMemberNamesAsList(group).size());
                            } else {
                            	// A group that cannot be found keeps its row, but the member
                            	// column holds an error text instead of a number, so clients must
                            	// not treat the second column as numeric.
                            	members = "Error fetching group info";
                            	LOG.error("Error fetching groups members because the group could no be found in confluence");
                            }    
                            // Save the group name and # members entry into the data string array
                    	    data[i] = new String[] { spaceGroups[i], members };                        	
                        }
    
                    	// Uses the two-argument grid bean, without draw or record counts.
                    	final DataTableGroupList dataTableFormat = new DataTableGroupList(data, reachedCacheSizeLimit);
                        response = Response.ok(dataTableFormat).build();
    				}
    				catch (AuthorizationException aex) {
                        // In-case current user is unauthorised to return group(s) from a space.
                        SpaceGroupResource.LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, aex);
                        response = Response.status(Status.UNAUTHORIZED).entity( aex.getClass().getSimpleName() + ": " +  aex.getLocalizedMessage()).build();
                    }                	
                	catch(Exception e) {
                		SpaceGroupResource.LOG.error("There was an unexpected exception thrown trying to get groups for import for space: " + selectedSpaceKey, e);
                		// Any other failure gives 403 with no body, unlike the other endpoints,
                		// which use 500 or 303 for unexpected errors.
                		response = Response.status(Status.FORBIDDEN).build();
                	}                	         	                    	
                }
                
            }
        }

		return response;
	}

	
	/**
	 * Fetches a given groups members for a specified space, presenting them to the user in a simple table format 
	 * 
	 * @param hsr Authentication parameter
	 * @param spaceKey The key of the current space.
	 * @param spaceGroup The groups whose members we wish to view
	 * @return The list of users which belong to the group
	 */
	@GET
	@Path("/members")
	@Produces({MediaType.APPLICATION_JSON})	
	public Response getGroupMembers(@Context HttpServletRequest hsr,
			 				         @QueryParam("spaceKey") String spaceKey,
									 @QueryParam("spaceGroup") String spaceGroup, 
									 @QueryParam("atl_token") String atlToken,
									 @QueryParam("highlightedGroup") String selectedGroup,
									 @QueryParam("isUserProc") boolean isServerSideProcEnabled,
									 @QueryParam("draw") int draw,
									 @QueryParam("start") int offset,
									 @QueryParam("length") int maxRows,
									 @QueryParam("searchVal") String searchVal)
	{		
		// Member listing is delegated to retrieveGroupMembers once the usual gates have passed;
		// this method only maps its exceptions.
		final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);        
		Response response;

		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();        		
		} else
		{
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else {
                final Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
                if (validSpace == null) {
                    response = Response.status(Status.BAD_REQUEST).build();
                } else {
                    try {
                        // All grid paging parameters are passed through unchanged, along with the
                        // resolved space.
                        response = retrieveGroupMembers(spaceGroup, isServerSideProcEnabled, draw, offset, maxRows, searchVal, validSpace);
                    } catch (com.atlassian.user.EntityException eEx) {
                        // An entity failure gives 404 here, while most other endpoints use 500 for
                        // the same exception type.
                        SpaceGroupResource.LOG.error("Unable to fetch group/users when getting group members for space group: " + spaceGroup, eEx);
                        response = Response.status(Status.NOT_FOUND).entity(eEx.getClass().getSimpleName() + ": " + eEx.getLocalizedMessage()).build();
                    } catch (AuthorizationException aex) {
                        SpaceGroupResource.LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, aex);
                        response = Response.status(Status.UNAUTHORIZED).entity(aex.getClass().getSimpleName() + ": " + aex.getLocalizedMessage()).build();
                    } catch (SpaceGroupPatternMismatchException sgpex) {
						// A group that does not fit the space's naming pattern gives 400 with the
						// exception class and message as the body.
						LOG.error("Problem with spacekey: " + spaceKey, sgpex);
						response = Response.status(Status.BAD_REQUEST).entity(sgpex.getClass().getSimpleName() + ": " + sgpex.getLocalizedMessage()).build();
					}
                }
            }
		}      		

		return response;
	}

    /**
     * Builds the member grid for one group. The table is filled only when a real group name was
     * sent; otherwise an empty table with zero counts is returned, so the client grid renders an
     * empty state rather than an error.
     */
    private Response retrieveGroupMembers(String spaceGroup, boolean isServerSideProcEnabled, int draw, int offset,
                                          int maxRows, String searchVal, Space aSpace)
            throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {
        Response response;
        if(serverSideGroupSelected(spaceGroup)) {
            List<User> memberList;
            // Paged lookup only with server-side processing and a positive maxRows, the same rule
            // getSpaceGroups applies to length. The last argument is passed as a fixed true.
            if (isServerSideProcEnabled && maxRows > 0) {
                memberList = fSpaceGroupUtil.getPagedSpaceGroupMembers(aSpace, spaceGroup, maxRows, offset, searchVal,
                                                                               true);
            } else {
                memberList = fSpaceGroupUtil.getSpaceGroupMembers(aSpace, spaceGroup);
            }
            // The member list is copied into an array because the grid bean takes a User array.
            final User[] arr = new User[memberList.size()];
            memberList.toArray(arr);
            // Retrieve records count for datatable
            int totalRecords = fSpaceGroupUtil.getTotalMembersCount(spaceGroup);
            int filteredRecords = fSpaceGroupUtil.getFilteredMembersCount(spaceGroup, searchVal);

            // The grid bean receives the user accessor, group manager, cache manager and group
            // util, so it can look up further per-user details itself.
            final DataTableUserList dataTableFormat =
                    new DataTableUserList(arr, fUserAccessor, fGm, fCacheManager, fGroupUtil, draw, totalRecords,
                                                 filteredRecords);
            response = Response.ok(dataTableFormat).build();
        }
        else {
            // empty user array
            final User[] arr = new User[0];
            // With no group selected, both counts are zero; for example the client receives draw
            // unchanged, 0 total and 0 filtered.
            int filteredRecords = arr.length;
            int totalRecords = arr.length;
            final DataTableUserList dataTableFormat =
                    new DataTableUserList(arr, fUserAccessor, fGm, fCacheManager, fGroupUtil, draw, totalRecords,
                                                 filteredRecords);
            response = Response.ok(dataTableFormat).build();
        }
        return response;
    }

    /**
     * Removes one or more users from space group membership.
     * 
     * @param hsr                Authentication parameter
     * @param spaceKey The key of the current space.
     * @param spaceGroups         The list of groups to remove users from.
     * @param spaceGroupMembers         The users to remove
     * @param viaMembershipGroups         The groups whose members are to be removed
     * @param atlToken                   atlassian token query parameter
     * @return A list of users who failed to be removed
     **/
    @DELETE
    @Path("/member")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes("application/x-www-form-urlencoded")
    public Response removeUsersFromGroups(@Context HttpServletRequest hsr,
                                          @FormParam("spaceKey") String spaceKey,
                                          @FormParam("spaceGroups") String spaceGroups,
                                          @FormParam("userNames") String spaceGroupMembers,
                                          @FormParam("viaMembership") String viaMembershipGroups,
                                          @QueryParam("atl_token") String atlToken) {

        // Removal is inline and reports partial failure through the body, not through the status
        // code.
        final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
        Response response;

        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else if ( spaceGroups == null || ( spaceGroupMembers == null && viaMembershipGroups == null)) {
                SpaceGroupResource.LOG.error(
                        "Insufficient data: spaceKey=" + spaceKey + ", spaceGroups=" + spaceGroups +
                        ", spaceGroupMembers=" + spaceGroupMembers +
                        "}, viaMembershipGroups=" + viaMembershipGroups);

                response = Response.status(Status.BAD_REQUEST).entity(
                        this.fI18n.getText("space.not.found", new Serializable[]{spaceKey})).build();
            } else {
                final Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
                if (validSpace == null) {
                    // An unknown space gives 412 here, not the 400 used by most other endpoints.
                    response = Response.status(Status.PRECONDITION_FAILED).entity(spaceKey).build();
                } else {                                        
                    try {
                    	final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();                                              
                    	// With no user bound to the request thread, the reply is 401 and the util
                    	// is never called.
                    	if (currentUser != null) {
		                    // The util returns the names it could not remove, and they are sent
		                    // with 200. An empty list means every requested removal went through.
		                    final List<String> failedToRemove = fSpaceGroupUtil.removeGroupMembers(validSpace,
									spaceGroups, spaceGroupMembers, viaMembershipGroups, currentUser);
		                    response = Response.ok(failedToRemove).build();  
                    	} else {
                    		response = Response.status(Status.UNAUTHORIZED).build();
                    	}
                    } catch (AuthorizationException aex) {
                        SpaceGroupResource.LOG.error(
                                AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, aex);
                        response = Response.status(Status.UNAUTHORIZED).build();
                    } catch(SpaceGroupPatternMismatchException sgpex ) {
						LOG.error("Problem with spacekey: " + spaceKey, sgpex);
						// A pattern mismatch also gives 412, so clients cannot tell it apart from
						// an unknown space by status alone.
						response = Response.status(Status.PRECONDITION_FAILED).build();
					} catch (com.atlassian.user.EntityException eex) {
                    	ExceptionBean exceptionBean = new ExceptionBean(eex, this.fPluginAccessor);
						// Entity not found for one or more of the users/groups specified.
						SpaceGroupResource.LOG.error("Could not find users/groups: " +
								spaceGroups + ", " + spaceGroupMembers, eex);	
						// Entity lookup failures give 500 with an ExceptionBean; any other
						// exception below gives 303.
						response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
						
                    } catch(Exception e) {
                    	SpaceGroupResource.LOG.error("Could not remove " + spaceGroupMembers + " from group: " + spaceGroups, e);
                        final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);			        	 
			        	response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
                    }               
                }
            }
        }

        return response;
    }

	/**
	 * As you type search for a Confluence group
	 *
	 * @param hsr Authentication parameter
	 * @param partialGroupName The group we would like to search for, i.e. the prefix or suffix includes or equals this term
	 * @param spaceKey			The current spacekey
	 * @param atlToken			atlassian token query parameter
	 * @return A response entity 
	 */

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/search")
	public Response searchForSpaceGroups(@Context final HttpServletRequest hsr,
						@QueryParam("query") String partialGroupName, 
						@QueryParam("spaceKey") String spaceKey,
						@QueryParam("atl_token") String atlToken) {

		// Drives an as-you-type picker; the reply is a list of Select2 options built by the base
		// class.
		final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		Response response; 		

		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();                   
		} else
		{
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else {
                // Unlike the other endpoints, a null space does not end the request; it only
                // switches the search below away from the space cache.
                final Space aSpace = getValidSpaceFromSpaceKey(spaceKey);

                try {
                    // With a valid space, the search runs over that space's cached groups; without
                    // one, it searches groups directly, bypassing the cache.
                    final List<String> groupList = aSpace != null ? fSpaceGroupUtil.searchGroupCache(aSpace, partialGroupName) : fSpaceGroupUtil.searchGroupsAvoidCache(
                            partialGroupName);

                    String[] groupArr = new String[groupList.size()];
                    groupList.toArray(groupArr);
                    // Blocklisted and then global groups are filtered out here, so the picker
                    // never offers them, whichever search path was taken.
                    groupArr = fSpaceGroupUtil.removeBlocklistedGroups(groupArr).toArray(new String[0]);
                    groupArr = fSpaceGroupUtil.removeGlobalGroups(groupArr).toArray(new String[0]);

                    final List<Select2ResponseBean> result = getSelect2OptionsForArray(groupArr);

                    response = Response.ok(result).build();
                } catch (AuthorizationException aex) {
                    SpaceGroupResource.LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, aex);
                    // The body is the exception class name and message joined by ": ", the same
                    // format used in getSpaceGroups.
                    response = Response.status(Status.UNAUTHORIZED).entity(aex.getClass().getSimpleName() + ": " + aex.getLocalizedMessage()).build();
                } catch (com.atlassian.user.EntityException eEx) {
                    SpaceGroupResource.LOG.error("Unable to get group with prefix: " +
                            (partialGroupName != null ? partialGroupName : "null"), eEx);
                    response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(eEx.getClass().getSimpleName() + ": " + eEx.getLocalizedMessage()).build();
                }
            }
		}        

		return response;
	}

	/**
	 * Searches for all Confluence groups with the prefix spaceGroupName
	 * 
	 * @param hsr					Authentication parameter
	 * @param groupPrefix             Group prefix to match
	 * @param spaceKey					The current spacekey
	 * @param atlToken				atlassian token query parameter
	 * @return A collection of the confluence groups matching the prefix name
	 */	
	@GET
	@Path("/search/all")
	@Produces({MediaType.APPLICATION_JSON})
	public Response searchAllGroups(@Context final HttpServletRequest hsr, 
			@DefaultValue("") @QueryParam("prefix") String groupPrefix, 
			@QueryParam("spaceKey") String spaceKey,
			@QueryParam("atl_token") String atlToken) {
		
        // groupPrefix defaults to an empty string through @DefaultValue, so it is never null when
        // it reaches the util.
        final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
        Response response; 

        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();                    
        } else
        {
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else {
                try {
                    // The limit of 100 is applied by the search before blocklisted and global
                    // groups are removed, so a reply may hold fewer than 100 options even when
                    // more groups exist.
                    final int REST_GROUP_LIMIT = 100;
                    // Unlike searchForSpaceGroups, this search does not depend on the space;
                    // spaceKey is used only for authentication.
                    final List<String> groupList = fSpaceGroupUtil.performGroupSearch(groupPrefix, REST_GROUP_LIMIT);

                    String[] groupArr = new String[groupList.size()];

                    groupList.toArray(groupArr);

                    // Always remove blocklisted groups from result at server side
                    groupArr = fSpaceGroupUtil.removeBlocklistedGroups(groupArr).toArray(new String[0]);
                    groupArr = fSpaceGroupUtil.removeGlobalGroups(groupArr).toArray(new String[0]);

                    final List<Select2ResponseBean> result = getSelect2OptionsForArray(groupArr);

                    response = Response.ok(result).build();
                } catch (com.atlassian.user.EntityException eEx) {
                    SpaceGroupResource.LOG.error("could not find group(s) with prefix: " + groupPrefix, eEx);
                    response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(eEx.getClass().getSimpleName() + ": " + eEx.getLocalizedMessage()).build();
                } catch (Exception ex) {
                    SpaceGroupResource.LOG.error(
                            "Error searching for group with search term: " + (groupPrefix != null ? groupPrefix : "null"),
                            ex);
                    final ExceptionBean exceptionBean = new ExceptionBean(ex, this.fPluginAccessor);
                    response = Response.status(Status.BAD_REQUEST).entity(exceptionBean).build();
                }
            }
        }     
		
		return response;
	}

	/**
	 * Adds one or more users from a group to a space group.
	 * 
	 * @param hsr                	Authentication parameter
	 * @param spaceKey 				The current space.
	 * @param spaceGroups         	The list of groups to add users to.
	 * @param spaceUsers       		The users to add
	 * @param importViaGroups       The groups whose users are to be added
	 * @param atlToken				atlassian token query parameter
	 * @return A response entity
	 **/
	@PUT
	@Path("/members/add")
	@Produces({MediaType.APPLICATION_JSON})	
	@Consumes("application/x-www-form-urlencoded")
	public Response addMembersToGroups(@Context HttpServletRequest hsr,
								 @FormParam("spaceKey") String spaceKey,
								 @FormParam("spaceGroups") String spaceGroups,
								 @FormParam("spaceUsers") String spaceUsers,
								 @FormParam("importViaGroups") String importViaGroups,
								 @QueryParam("atl_token") String atlToken) {

		// Adds users named directly, members of the import-via groups, or both, to the listed
		// space groups.
		final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		Response response;

		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else
		{
            if(invalidPrefixAndSuffix())
            {
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Status.UNAUTHORIZED).build();
            }
            else if ((spaceUsers == null || spaceUsers.trim().isEmpty()) && 
            			(importViaGroups == null || importViaGroups.trim().isEmpty()) &&
            				(spaceGroups == null || spaceGroups.trim().isEmpty())) {
            	LOG.error("No groups or users specified: spaceGroups=" + spaceGroups +
            			", importViaGroups = null, spaceUsers=null");
				response = Response.status(Status.NO_CONTENT).build();
			} else {
				final Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
				if (validSpace == null) {
					response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
				} else {
					try {                    	
						// The util returns an outcome bean, but only its failed user additions are
						// sent back, as a 200 body.
						final AddUserOutcomeBean invalidUsersAndGroups = fSpaceGroupUtil.addUsersToGroups(validSpace, spaceGroups, spaceUsers, importViaGroups);
						response = Response.ok(invalidUsersAndGroups.getFailedUserAdditions()).build();
					} catch (AuthorizationException aex) {
                        LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION);                        
                        final ExceptionBean exceptionBean = new ExceptionBean(aex, this.fPluginAccessor);
                        response = Response.status(Status.UNAUTHORIZED).entity(exceptionBean).build();
                    } catch (com.atlassian.user.EntityException eEx) {
                        SpaceGroupResource.LOG.error("Unable to get group/user for : " + spaceGroups, eEx);
                        final ExceptionBean exceptionBean = new ExceptionBean(eEx, this.fPluginAccessor);
			        	response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                    } catch (SpaceGroupPatternMismatchException sgpex) {
						// Unlike the rename and delete endpoints, no group name is appended after
						// the fragment in this log message.
						LOG.error(SPACE_KEY + spaceKey + IS_NOT_ASSOCIATED_WITH_GROUP, sgpex);
						response = Response.status(Status.BAD_REQUEST).entity(spaceKey).build();
					} catch(Exception e) {
                    	SpaceGroupResource.LOG.error("Unhandled error when adding users: " + spaceUsers + " to groups: " + spaceGroups, e);
                        final ExceptionBean exceptionBean = new ExceptionBean(e, this.fPluginAccessor);			        	 
			        	// Unexpected failures give 303 with an ExceptionBean, matching the delete
			        	// and remove endpoints.
			        	response = Response.status(Status.SEE_OTHER).entity(exceptionBean).build();
                    }
				}
			}
		}		

		return response;
	}
	
	/**
	 * Clears all/any cache records associated with the present Space key
	 * 
	 * @param hsr		Authentication parameter
	 * @param spaceKey 	Key of space whose cache records are to be cleared.
	 * @param atlToken                   atlassian token query parameter
	 * @return a response entity with an ok http status code OR a bad request code depending on whether the key
	 *		   is valid or not
	 */		
	@DELETE
	@Path("cache")		
	@Produces({MediaType.APPLICATION_JSON})	
	public Response clearSpaceCache(@Context HttpServletRequest hsr,
									@QueryParam("spaceKey") String spaceKey,
									@QueryParam("atl_token") String atlToken) {

        // Skips the prefix/suffix check and needs only authentication and a valid space, so the
        // cache can be cleared even when the naming configuration is incomplete.
        final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
        final Response response; 

        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } else {        	
        	
        	final Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
            if (validSpace == null) {
            	// terminate invalid spaceKey request
            	response = Response.status(Status.BAD_REQUEST).build();
            } else {
            	// Only this space's group entries are invalidated, and a successful call always
            	// answers 200 with no body.
            	this.fCacheManager.invalidateSpaceGroups(validSpace);
            	response = Response.ok().build();
            }
        }
		
		return response;		
	}
	/**
	 * Checks whether a group name matches the configured group name regular expression
	 *
	 * @param hsr				Authentication parameter
	 * @param spaceKey			Key of the current space.
	 * @param groupName			The group name to check
	 * @return "true" if the group name matches, "false" otherwise
	 */
	@GET
	@Path("/matchesRegexp")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getGroupNameMatchesRegExp(@Context HttpServletRequest hsr,
							  @QueryParam("spaceKey") String spaceKey,
							  @QueryParam("groupName") String groupName,
							  @QueryParam("atl_token") String atlToken) {

		// Needs only authentication: the space key is not resolved and the prefix/suffix
		// configuration is not checked.
		final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		final Response response;

		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else
		{
			// The same pattern check that createSpaceGroup and renameSpaceGroup apply, so clients
			// can validate a name before submitting it.
			final boolean matchesGroupNameRegex = fSpaceGroupUtil.doesMatchRegex(groupName);

			if(!matchesGroupNameRegex)
			{
				// The result is the string "false" or "true" inside a 200 response, not a JSON
				// boolean and not a status code, so clients must compare the text.
				response = Response.ok("false").build();
			}
			else
			{
				response = Response.ok("true").build();
			}
		}
		return response;
	}


	/**
	 * Both a real null and the literal text "null" count as no group selected, which makes
	 * retrieveGroupMembers return an empty table.
	 */
	private boolean serverSideGroupSelected(final String spaceGroup) {
		// spaceGroup is sent as "null" string resulting in true for !spaceGroup.isEmpty()
		return spaceGroup != null && !spaceGroup.equals("null");
	}

	/**
	 * Wraps the base class lookup and turns InvalidSpaceException into a logged null, so every
	 * caller has to check for null and choose its own status (400, 404 or 412).
	 */
	private Space getValidSpaceFromSpaceKey(@QueryParam("spaceKey") String spaceKey) {
		Space validSpace = null;
		try {
			validSpace = getValidSpaceFromKey(spaceKey);
		} catch (InvalidSpaceException e) {
			LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
		}
		return validSpace;
	}
}
