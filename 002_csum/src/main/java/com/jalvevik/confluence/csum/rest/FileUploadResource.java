package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.rest.beans.DataTableTaskList;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.task.TaskManager;
import com.jalvevik.confluence.csum.task.TaskType;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for bulk tasks driven by uploaded CSV files
 *
 */
@ReadOnlyAccessAllowed
@Path("bulktasks")
@RequiresLicensedConfluenceAccess
public class FileUploadResource extends AbstractCSUMRestResource
{ 
	/**
	 * Session attribute under which the upload progress listener is kept for the current user.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(FileUploadResource.class);
	private final TaskManager fTaskManager;
	private final ICSUMActiveObjectService fAos;
	private static final String CSUM_PROGRESS = "csumUploadProgress";
	/**
	 * Constructor
	 * @param tokenService Injected by spring
	 * @param taskManager Injected by spring
	 */
	public FileUploadResource(final XsrfTokenService tokenService,
							  final TaskManager taskManager, 
							  final SpaceManager spaceManager,
							  final CSUMPermissionUtil permissionUtil,
							  final PermissionManager permissionManager,
							  final ICSUMActiveObjectService ao, 
							  final ICSUMCacheManager cacheManager) 
	{
		super(spaceManager,permissionUtil,tokenService, permissionManager, cacheManager);
		fTaskManager = taskManager;
		fAos = ao;
	}

	/**
	 * Get Task Info by Task Id (for refresh)
	 * @param hsr injected by framework
	 * @param spaceKey used to validate the request in case spaceKey needed for bread crumb
	 * @param taskId Task ID
	 * @param atlToken XSRF Token
	 * @return JSON Task for given ID
	 */
	@GET
	@Path("info")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTaskInfo(@Context final HttpServletRequest hsr,
			                      @QueryParam("spaceKey") final String spaceKey,
								  @QueryParam("id") final int taskId, 
								  @QueryParam("atl_token") final String atlToken)
	{
		//Check if user is authorized
		if(isUnauthorizedOrBadXsrfToken(hsr,spaceKey)) return Response.status(Response.Status.UNAUTHORIZED).build();
		
        // A missing prefix and suffix in the CSUM config is answered as 401, not as a server
        // error. The same check runs before the space check in every endpoint here.
        if (invalidPrefixAndSuffix()) {
        	LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
		//verify space.
		if (isUnknownSpaceKey(spaceKey)) 
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		// The task must belong to the requested space, so a task ID from another space cannot be
		// read here. Any lookup failure also gives 404.
		if (!isTaskInSpace(spaceKey, taskId))
		{
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		// Only runs after authorization, config, space and task ownership have all passed, in that
		// order.
		return Response.ok(fTaskManager.getTaskInfo(taskId)).build();
	}
	
	/**
	 * Gets the latest uploaded csv file for the given task 
	 * @param hsr Request
	 * @param spaceKey Key of Space requested in breadcrumb
	 * @param taskId Task ID
	 * @param atlToken XSRF Token
	 * @return String should contain comma separated values
	 */
	@GET
	@Path("downloadcsv")
	@Produces("text/plain")
	public Response getLastUploadedCsv(@Context final HttpServletRequest hsr,
			                           @QueryParam("spaceKey") final String spaceKey,
								       @QueryParam("id") final int taskId, 
								       @QueryParam("atl_token") final String atlToken)
	{
		Response response;
		//Check if user is authorized
		if(isUnauthorizedOrBadXsrfToken(hsr,spaceKey)) return Response.status(Response.Status.UNAUTHORIZED).build();
        if (invalidPrefixAndSuffix()) {
        	LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
		//verify space.
		if (isUnknownSpaceKey(spaceKey)) 
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		
		try
		{
			Space validSpace = getValidSpaceFromKey(spaceKey);
			
			// Null means no stored file for this task. That is answered with 204, not as an error.
			byte[] latestUploadedFileContent = fTaskManager.getLatestUploadedFile(validSpace,taskId) ;
			if ( latestUploadedFileContent != null ) {
				// Decoded with the platform default charset.
				String latestFileData = new String(latestUploadedFileContent);
				response =  Response.ok(latestFileData).build(); 
			} else {
				LOG.error( "No files found in shared home. Was this file deleted by mistake?" );
				response =  Response.noContent().build();
			}
		}
		catch ( IOException e )
		{
			LOG.error("Access to tmp csv uploaded files not granted, could not read data from shared home",e);
			response =  Response.serverError().entity(e).build();
		}
		catch (InvalidSpaceException e)
		{
			LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey ,e);
			response =  Response.serverError().entity(e).build();
		}
		catch ( Exception e )
		{
			LOG.error("Unable to retrieve latest csv uploaded file from shared home",e);
			response =  Response.serverError().entity(e).build();
		}
		return response;
	}
	
	/**
	 * Get all task info for the tasks entries
	 * @param hsr injected by framework
	 * @param spaceKey used to validate the request in case spaceKey needed for bread crumb
	 * @param atlToken XSRF Token
	 * @return JSON list of the tasks for the space
	 */
	@GET
	@Path("tasks")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTasks(@Context final HttpServletRequest hsr,
			                 @QueryParam("spaceKey") final String spaceKey,
							 @QueryParam("atl_token") final String atlToken)
	{
		Response response;
		//Check if user is authorized
		if(isUnauthorizedOrBadXsrfToken(hsr,spaceKey)) return Response.status(Response.Status.UNAUTHORIZED).build();
        if (invalidPrefixAndSuffix()) {
        	LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
		//verify space.
		if (isUnknownSpaceKey(spaceKey)) 
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		try
		{
			Space validSpace = getValidSpaceFromKey(spaceKey);
			// The task list is scoped to the space. An unknown key has already returned 400.
			CSUMTaskEntity[] records = fTaskManager.getTaskRecords(validSpace);
			DataTableTaskList list = new DataTableTaskList(records);
			response = Response.ok(list).build();
		} catch (InvalidSpaceException e) {
			LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey ,e);
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
		} catch (Exception e) {
			LOG.error(e.getLocalizedMessage());
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
		}
		return response;
	}
	
	/**
	 * Add users via file upload
	 * Store it on the file system and create task
	 * @param hsr injected by framework
	 * @param spaceKey Used to get space and validate request
	 * @param opType used to determine if we are adding or removing members
	 * @param delimiterType The ascii value of the delimiter char
	 * @param willNotify determines notifications on adding users
	 * @param atlToken XSRF token
	 * @return Response
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("addusers")
	public Response addUsersViaUpload(@Context final HttpServletRequest hsr,
							          @QueryParam("spaceKey") final String spaceKey,
			                          @QueryParam("type") final String opType,
			   		                  @QueryParam("delimiter") final String delimiterType,
							          @QueryParam("willnotify") final boolean willNotify,
			   						  @QueryParam("atl_token") final String atlToken) 
	{
		Response response;
		//Check if user is authorized
		if(isUnauthorizedOrBadXsrfToken(hsr,spaceKey)) return Response.status(Response.Status.UNAUTHORIZED).build();
        if (invalidPrefixAndSuffix()) {
        	LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
		//verify space.
		if (isUnknownSpaceKey(spaceKey)) 
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		// Stays null until the entity is created. The catch blocks test it, so a failure before
		// creation does not mark any task.
		CSUMTaskEntity taskEntity = null;
		
		try
		{
			Space aSpace = getValidSpaceFromKey(spaceKey);
			// Any type other than the exact ADD_GROUP_MEMBERS name, including a missing one,
			// becomes a remove operation.
			TaskType type = TaskType.ADD_GROUP_MEMBERS.getName().equals(opType) ? TaskType.ADD_GROUP_MEMBERS : TaskType.REMOVE_GROUP_MEMBERS;
			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
			// The entity is created before the file is stored because its ID names the stored
			// file.
			taskEntity = fAos.createTaskEntity(type, aSpace.getKey(), currentUser.getName());
			Space validSpace = getValidSpaceFromKey(spaceKey);
			// Runs before the new file is stored, so the space's upload cleanup cannot remove the
			// file for this task.
			cleanupOldRecordsForSpace( validSpace );
			storeFileFromRequest(hsr,taskEntity,validSpace);
			// Processing starts only after the file is written and the entity is saved.
			response = processCsvUpload(delimiterType, willNotify, taskEntity, aSpace, type);
		}
		catch ( IOException e ) {
			LOG.error("IOException creating file directory for uploaded CSV file - Does confluence shared home have correct read/write permissions?",e);
			// The task already exists, so it is marked "failure" instead of being left pending.
			// Every catch below does the same.
			if ( taskEntity != null){ 
				taskEntity.setStatus("failure");
				taskEntity.save();
			}
			response = Response.serverError().entity(e.getLocalizedMessage()).build();
		}
		catch ( FileUploadException e ) {
			LOG.error("FileUploadException thrown creating Directory",e);
			if ( taskEntity != null){ 
				taskEntity.setStatus("failure");
				taskEntity.save();
			}
			response =  Response.serverError().entity(e.getLocalizedMessage()).build();
		}
		catch (InvalidSpaceException e)
		{
			LOG.error("InvalidSpaceException from spacekey: " + spaceKey + " Upload failed as Space not found.", e);
			if ( taskEntity != null){ 
				taskEntity.setStatus("failure");
				taskEntity.save();
			}
			response = Response.serverError().entity(e.getLocalizedMessage()).build();
		}
		catch ( Exception e ) {
			LOG.error("Unknown Exception thrown attempting csv upload for group members",e);
			if ( taskEntity != null){ 
				taskEntity.setStatus("failure");
				taskEntity.save();
			}
			response = Response.serverError().entity(e.getLocalizedMessage()).build();
		}
		return response;
	}

	/**
	 * Process CSV upload
	 * @param delimiterType delimiter (ascii character code as string as per CSV)
	 * @param willNotify to notify the users of membership
	 * @param taskEntity Task Entity created for upload
	 * @param aSpace The pending Task space
	 * @param type The type of membership action (ADD or REMOVE members)
	 * @return The result of this upload request
	 */
	private Response processCsvUpload ( String delimiterType, boolean willNotify, CSUMTaskEntity taskEntity, Space aSpace, TaskType type) 
	{
		Response response;
		// The delimiter comes in as a decimal character code: "44" gives ',' and "9" gives a tab.
		int asciiValue = Integer.parseInt(delimiterType);
		char delimiter = (char)asciiValue;
		
		Integer successfulTask = fTaskManager.processTask(type, aSpace, delimiter, willNotify, taskEntity );
		// A positive result is answered with 202 Accepted. Zero or less gives 500.
		if(successfulTask > 0){
			response = Response.status(Response.Status.ACCEPTED).build();
		}else{
			LOG.error("CSV Task did not process successfully, TaskEntity not created");
			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		return response;
	}

	/**
	 * Remove task record
	 * @param hsr injected by framework
	 * @param spaceKey Used to validate the space key being passed
	 * @param taskId Task ID to be deleted
	 * @param atlToken XSRF Token
	 * @return Object in JSON indicating success/failure
	 */
	@DELETE
	@Path("remove")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeTaskRecord(@Context final HttpServletRequest hsr,
			                         @QueryParam("spaceKey") final String spaceKey,
								     @QueryParam("id") final int taskId, 
								     @QueryParam("atl_token") final String atlToken)
	{
		Response response  ;
		//Check if user is authorized
		if(isUnauthorizedOrBadXsrfToken(hsr,spaceKey)) return Response.status(Response.Status.UNAUTHORIZED).build();
        if (invalidPrefixAndSuffix()) {
        	LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
		//verify space.
		if (isUnknownSpaceKey(spaceKey)) 
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		// Without this check, any task ID could be deleted through a space the caller is allowed
		// in.
		if (!isTaskInSpace(spaceKey, taskId))
		{
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		try
		{
			fTaskManager.deleteTaskRecord(taskId);
			response = Response.ok().build();
		}
		catch(IOException e) {
			LOG.error(e.getLocalizedMessage());
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
		}
		return response;
	}
	
	/**
	 * Cancel a task
	 * @param hsr injected by framework
	 * @param spaceKey Used to validate the space key being passed
	 * @param taskId Task ID to be cancelled
	 * @param atlToken XSRF Token
	 * @return Object in JSON indicating success/failure
	 */
	@DELETE
	@Path("cancel")
	@Produces(MediaType.APPLICATION_JSON)
	public Response cancelTask(@Context final HttpServletRequest hsr,
			                         @QueryParam("spaceKey") final String spaceKey,
								     @QueryParam("id") final int taskId, 
								     @QueryParam("atl_token") final String atlToken)
	{
		Response response;
		//Check if user is authorized
		if(isUnauthorizedOrBadXsrfToken(hsr,spaceKey)) return Response.status(Response.Status.UNAUTHORIZED).build();
        if (invalidPrefixAndSuffix()) {
        	LOG.error("Neither the prefix or suffix is set in the CSUM config");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
		//verify space.
		if (isUnknownSpaceKey(spaceKey)) 
		{
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		// Same ownership rule as for remove: only tasks of the given space can be cancelled.
		if (!isTaskInSpace(spaceKey, taskId))
		{
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		try
		{
			fTaskManager.cancelTask(taskId);
			response = Response.ok().build();
		}
		catch(Exception e) {
			LOG.error(e.getLocalizedMessage());
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
		}
		return response;
	}
	
	/**
	 * @param spaceKey to check validity of space in CSUM
	 * @return true if no valid space could be found for the key
	 */
	private boolean isUnknownSpaceKey(@QueryParam("spaceKey") final String spaceKey)
	{
		// Resolves the space only to see whether the lookup throws. The Space itself is discarded.
		try
		{
			getValidSpaceFromKey(spaceKey);
		}
		catch (InvalidSpaceException e)
		{
			LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey ,e);
			return true;
		}
		return false;
	}
	
	/**
	 * @param spaceKey key of the space the request is made for
	 * @param taskId Task ID
	 * @return true if the task is one of the task records of the space
	 */
	private boolean isTaskInSpace(final String spaceKey, final int taskId)
	{
		try
		{
			Space validSpace = getValidSpaceFromKey(spaceKey);
			CSUMTaskEntity[] records = fTaskManager.getTaskRecords(validSpace);
			if (records != null)
			{
				for (CSUMTaskEntity record : records)
				{
					// Null entries in the record array are skipped.
					if (record != null && record.getID() == taskId) return true;
				}
			}
		}
		catch (Exception e)
		{
			LOG.error("Could not look up tasks for spacekey: " + spaceKey, e);
		}
		return false;
	}
	
	/**
	 * Delete Tasks older than one week and the uploaded files for the space
	 * @throws IOException 
	 */
	private void cleanupOldRecordsForSpace( Space validSpace ) throws IOException {
		// Tasks submitted more than 7 days before now are deleted. The call gets no space, so the
		// threshold is not limited to this space.
		LocalDateTime threshold = LocalDateTime.now().minusDays(7);
		
		// cleanup old task records
		fAos.deleteTasksSubmittedBefore(threshold);

		// cleanup old file system uploads
		fTaskManager.deleteUploadedFilesForSpace( validSpace );
		
	}

	/**
	 * Method that will store the CSV as a temp file
	 * @param request The servlet request
	 * @param taskEntity The Task DB entity
	 * @param validSpace The Confluence Space for this task
	 * @throws FileUploadException
	 */
	@SuppressWarnings("unchecked")
	private void storeFileFromRequest(HttpServletRequest request, CSUMTaskEntity taskEntity, Space validSpace) throws FileUploadException
	{   
		
        // Rejected before any parsing, so a non-multipart request never registers a progress
        // listener.
        if (!ServletFileUpload.isMultipartContent(request)) {
               throw new FileUploadException("Request does not contain multipart content");
        }
        ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
        FileUploadProgressListener progressListener = new FileUploadProgressListener();
        fileUpload.setProgressListener(progressListener);

        HttpSession session = request.getSession();
        if (session == null) {
               throw new FileUploadException("HTTP session was found to be null");
        }
        // Registered in the session before parseRequest, so it is there while the request body is
        // being read.
        session.setAttribute(CSUM_PROGRESS, progressListener);

        List<FileItem> fileItems = fileUpload.parseRequest(request);
        // Only the first part is used. It must be the file, not a form field, so the file has to
        // come first in the multipart body.
        if (fileItems.isEmpty() || fileItems.get(0).isFormField()) {
               throw new FileUploadException("No file was found as a result of parsing request");
        }
        
        saveFileToSharedHome(taskEntity, validSpace, fileItems);
	}
	
	/**
	 * Writes the first uploaded file to the location the task manager gives for this task, then
	 * saves the entity. Every failure is rethrown as FileUploadException, so the caller marks the
	 * task as failed.
	 */
	private void saveFileToSharedHome( CSUMTaskEntity taskEntity, Space validSpace, 
			                           List<FileItem> fileItems) throws FileUploadException{
		try
		{
		
			// Get the first file item and add filename to task entity
			DiskFileItem fileItem = (DiskFileItem) fileItems.get(0);
			// This is the file name as the client sent it.
			taskEntity.setFilename(fileItem.getName());
			
			//Store request in the location and get the file handle
			File storedFile = fTaskManager.storeFileFromRequest(validSpace, taskEntity.getID());
			// When no location is returned, nothing is written and the file path stays unset. The
			// entity is still saved.
			if ( storedFile != null ) {
				fileItem.write(storedFile);
				taskEntity.setFilePath(storedFile.getAbsolutePath());
			}
			
			//Save entity before handing to processor
			taskEntity.save();		
		}catch(IOException ioe){
            throw new FileUploadException("IO problem building the disk file item", ioe);
		}catch(Exception e){
            throw new FileUploadException("General problem building the disk file item", e);
		}	
	}

}
