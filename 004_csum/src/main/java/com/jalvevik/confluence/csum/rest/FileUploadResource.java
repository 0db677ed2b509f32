/*
 * Exposes REST endpoints under bulktasks that run, list, inspect, cancel and delete bulk
 * group-membership tasks for a Confluence space, each driven by an uploaded CSV file. Every public
 * endpoint first rejects a space key that does not resolve (400), then a request that fails the
 * inherited authorization and XSRF check (401). Endpoints that address one task also return 404
 * unless that task id is among the space's task records. The upload path creates a persisted task
 * entity, prunes old records and files, writes the multipart file to a location supplied by
 * TaskManager, and then hands the task to TaskManager for processing. Task entities go through the
 * ActiveObjects service, while file storage and task execution go through TaskManager.
 */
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

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ReadOnlyAccessAllowed
@Path("bulktasks")
@RequiresLicensedConfluenceAccess
public class FileUploadResource extends AbstractCSUMRestResource
{
    private static final Logger LOG = LogManager.getLogger(FileUploadResource.class);

    private final TaskManager fTaskManager;
    private final ICSUMActiveObjectService fAos;

    /**
     * Session attribute name under which storeFileFromRequest publishes the upload progress
     * listener for the current session.
     */
    private final static String CSUM_PROGRESS = "csumUploadProgress";

    public FileUploadResource(XsrfTokenService tokenService, TaskManager taskManager, SpaceManager spaceManager, CSUMPermissionUtil permissionUtil,
                              PermissionManager permissionManager, ICSUMActiveObjectService ao)
    {
        super(spaceManager, permissionUtil, tokenService, permissionManager);
        fTaskManager = taskManager;
        fAos = ao;
    }

    @GET
    @Path("info")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTaskInfo(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("id") int taskId,
                                @QueryParam("atl_token") String atlToken)
    {
        if (isUnknownSpaceKey(spaceKey))
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // isTaskInSpace also returns false when its own lookup fails, so errors there surface as
        // 404 rather than 500.
        if (!isTaskInSpace(spaceKey, taskId))
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(fTaskManager.getTaskInfo(taskId)).build();
    }
    
    /**
     * Returns a task's stored CSV as plain text, located by TaskManager from the resolved space
     * and the task id. A null result gives 204 No Content instead of an error. Any exception gives
     * 500 with the exception object as the entity.
     */
    @GET
    @Path("downloadcsv")
    @Produces({MediaType.TEXT_PLAIN})
    public Response getLastUploadedCsv(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("id") int taskId,
		    @QueryParam("atl_token") String atlToken)
    {
    	if (isUnknownSpaceKey(spaceKey))
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    	if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey))
		{
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

    	Response response;

    	try
    	{
    		Space validSpace = getValidSpaceFromKey(spaceKey);
    		byte[] latestUploadedFileContent = fTaskManager.getLatestUploadedFile(validSpace, taskId);
    		if (latestUploadedFileContent != null)
    		{
    			// No charset is passed, so the bytes are decoded with the platform default
    			// charset.
    			String latestFileData = new String(latestUploadedFileContent);
    			response = Response.ok(latestFileData).build();
    		}
    		else
    		{
    			LOG.error("No files found in shared home. Was this file deleted by mistake?");
    			response = Response.noContent().build();
    		}
    	}
        catch (IOException e)
        {
        	LOG.error("Access to tmp csv uploaded files not granted, could not read data from shared home", e);
    		response = Response.serverError().entity(e).build();
        }
        catch (InvalidSpaceException e)
        {
        	LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        	response = Response.serverError().entity(e).build();
        }
        catch (Exception e)
        {
        	LOG.error("Unable to retrieve latest csv uploaded file from shared home", e);
        	response = Response.serverError().entity(e).build();
        }
    	return response;
    }

    /**
     * Lists the task records TaskManager holds for the space, wrapped in a DataTableTaskList bean.
     * Any failure returns 500 with the exception message as the body.
     */
    @GET
    @Path("tasks")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTasks(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("atl_token") String atlToken)
    {
        if (isUnknownSpaceKey(spaceKey))
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        Response response;
        try
        {
            Space validSpace = getValidSpaceFromKey(spaceKey);
            CSUMTaskEntity[] records = fTaskManager.getTaskRecords(validSpace);
            DataTableTaskList list = new DataTableTaskList(records);
            response = Response.ok(list).build();
        }
        catch (InvalidSpaceException e)
        {
        	LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        	response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
        }
        catch (Exception e)
        {
            LOG.error(e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
        }
        return response;
    }

    /**
     * Starts a bulk add or remove of group members from an uploaded CSV. The steps run in a fixed
     * order: the task entity is created first because its id is passed to TaskManager when the
     * file location is obtained; old records and files are cleaned next; then the file is stored
     * and finally processed. Any exception after the entity exists marks it "failure" and saves
     * it, so the stored record reflects the failed run. Every failure returns 500 with the
     * exception message.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    @Path("addusers")
    public Response addUsersViaUpload(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("type") String opType,
                                      @QueryParam("delimiter") String delimiterType, @QueryParam("willnotify") boolean willNotify,
                                      @QueryParam("atl_token") String atlToken)
    {
        if (isUnknownSpaceKey(spaceKey))
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        CSUMTaskEntity taskEntity = null;
        Response response;

        // Any type value other than the ADD_GROUP_MEMBERS name, including a missing one, selects
        // REMOVE_GROUP_MEMBERS. A null current user throws before the entity exists, so no failure
        // status is saved in that case.
        try
        {
            // Get the current space
            Space aSpace = getValidSpaceFromKey(spaceKey);

            // Determine the task type
            TaskType type = TaskType.ADD_GROUP_MEMBERS.getName().equals(opType) ? TaskType.ADD_GROUP_MEMBERS : TaskType.REMOVE_GROUP_MEMBERS;

            // Get the current user for our task record
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

            // Create the task entity
            taskEntity = fAos.createTaskEntity(type, aSpace.getKey(), currentUser.getName());

            Space validSpace = getValidSpaceFromKey(spaceKey);
            // Cleanup task list
            cleanupOldRecordsForSpace(validSpace);

            // Get the file from the request
            storeFileFromRequest(hsr, taskEntity, validSpace);

            // Process the task
            response = processCsvUpload(delimiterType, willNotify, taskEntity, aSpace, type);
        }
        catch (IOException e)
        {
        	LOG.error("IOException creating file directory for uploaded CSV file - Does confluence shared home have correct read/write permissions?", e);
        	// taskEntity is still null when the failure happens before createTaskEntity returns,
        	// so there is nothing to mark.
        	if (taskEntity != null)
        	{
        		taskEntity.setStatus("failure");
        		taskEntity.save();
        	}
        	response = Response.serverError().entity(e.getLocalizedMessage()).build();
        }
        catch (FileUploadException e)
        {	
        	LOG.error("FileUploadException thrown creating Directory", e);
        	if (taskEntity != null)
        	{
        		taskEntity.setStatus("failure");
        		taskEntity.save();
        	}
        	response = Response.serverError().entity(e.getLocalizedMessage()).build();
        }
        catch (InvalidSpaceException e)
        {
        	LOG.error("InvalidSpaceException from spacekey: " + spaceKey + " Upload failed as Space not found.", e);
        	if (taskEntity != null)
        	{
        		taskEntity.setStatus("failure");
        		taskEntity.save();
        	}
        	response = Response.serverError().entity(e.getLocalizedMessage()).build();
        }
        catch (Exception e)
        {
        	LOG.error("Unknown Exception thrown attempting csv upload for group members", e);
        	if (taskEntity != null)
        	{
        		taskEntity.setStatus("failure");
        		taskEntity.save();
        	}
        	response = Response.serverError().entity(e.getLocalizedMessage()).build();
        }
        return response;
    }

	/**
	 * Turns the delimiter parameter, a decimal character code, into a char (for example "59"
	 * becomes ';') and runs the task through TaskManager. A positive return count gives 202
	 * Accepted, and anything else gives 500. A non-numeric delimiter throws NumberFormatException
	 * and a null count throws on unboxing; both land in the caller's general catch, which marks
	 * the task as failed.
	 */
	private Response processCsvUpload(String delimiterType, boolean willNotify, CSUMTaskEntity taskEntity, Space aSpace, TaskType type)
	{
		Response response;
		// Parse the delimiter
		int asciiValue = Integer.parseInt(delimiterType);
		char delimiter = (char)asciiValue;

		// Track successful processing of file
		Integer successfulTask = fTaskManager.processTask(type, aSpace, delimiter, willNotify, taskEntity);
		if (successfulTask > 0)
		{
			response = Response.status(Response.Status.ACCEPTED).build();
		}
		else
		{
			LOG.error("CSV Task did not process successfully, TaskEntity not created");
			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		return response;
	}

    /**
     * Deletes one task record via TaskManager after confirming that it belongs to the space. Only
     * an IOException is mapped to 500 here.
     */
    @DELETE
    @Path("remove")
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeTaskRecord(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("id") int taskId,
                                     @QueryParam("atl_token") String atlToken)
    {
        if (isUnknownSpaceKey(spaceKey))
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if (!isTaskInSpace(spaceKey, taskId))
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        Response response;

        try
        {
            fTaskManager.deleteTaskRecord(taskId);
            response = Response.ok().build();
        }
        catch (IOException e)
        {
            LOG.error(e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
        }
        return response;
    }

    /**
     * Asks TaskManager to cancel a task of this space. Any exception is logged and returned as 500
     * with its message.
     */
    @DELETE
    @Path("cancel")
    @Produces({MediaType.APPLICATION_JSON})
    public Response cancelTask(@Context HttpServletRequest hsr, @QueryParam("spaceKey") String spaceKey, @QueryParam("id") int taskId,
                               @QueryParam("atl_token") String atlToken)
    {
        if (isUnknownSpaceKey(spaceKey))
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if (!isTaskInSpace(spaceKey, taskId))
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        Response response;

        try
        {
            fTaskManager.cancelTask(taskId);
            response = Response.ok().build();
        }
        catch (Exception e)
        {
            LOG.error(e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
        }
        return response;
    }
    
    // Returns true when the key does not resolve to a valid space
    private boolean isUnknownSpaceKey(@QueryParam("spaceKey") String spaceKey) {
		// The space is resolved only to see whether InvalidSpaceException is thrown; the Space
		// itself is discarded, and callers resolve it again when they need it.
		try
		{
			getValidSpaceFromKey(spaceKey);
		} catch (InvalidSpaceException e)
		{	
			LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
			return true;
		}
		return false;
    }
    
    // Returns true when the task belongs to the space with the given key
    private boolean isTaskInSpace(String spaceKey, int taskId)
    {
        // Scans the space's records linearly, comparing ids and skipping a null array or null
        // entries. Any exception, including one for an unknown space, is logged and reported as
        // false.
        try
        {
            Space space = getValidSpaceFromKey(spaceKey);
            CSUMTaskEntity[] records = fTaskManager.getTaskRecords(space);
            if (records != null)
            {
                for (CSUMTaskEntity record : records)
                {
                    if (record != null && record.getID() == taskId)
                    {
                        return true;
                    }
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
     * Runs before the new file is stored. It deletes task entities submitted more than seven days
     * ago; for example, a call on day 10 at noon removes tasks submitted before day 3 at noon. It
     * then has TaskManager delete the space's uploaded files. An IOException from that deletion
     * reaches addUsersViaUpload, which marks the new task as failed.
     */
    private void cleanupOldRecordsForSpace(Space validSpace) throws IOException
    {
    	LocalDateTime threshold = LocalDateTime.now().minusDays(7);
    	fAos.deleteTasksSubmittedBefore(threshold);
    	fTaskManager.deleteUploadedFilesForSpace(validSpace);
    }
    
	/**
	 * Parses the multipart body with a disk-backed item factory and passes only the first part on
	 * for saving. Missing multipart content, an empty part list, or a first part that is a plain
	 * form field each throw FileUploadException.
	 */
	private void storeFileFromRequest(HttpServletRequest request, CSUMTaskEntity taskEntity, Space validSpace) throws FileUploadException
	{
		if (ServletFileUpload.isMultipartContent(request))
		{
			ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
			FileUploadProgressListener progressListener = new FileUploadProgressListener();
			fileUpload.setProgressListener(progressListener);
			HttpSession session = request.getSession();
			if (session == null)
			{
				throw new FileUploadException("HTTP session was found to be null");
			}
			// The listener is placed in the session before parseRequest reads the body, so the
			// attribute is already set while the upload is being read.
			session.setAttribute(CSUM_PROGRESS, progressListener);

			List<FileItem> fileItems = fileUpload.parseRequest(request);

			// Save the attachment
			if (!fileItems.isEmpty() && !fileItems.get(0).isFormField())
			{
				saveFileToSharedHome(taskEntity, validSpace, fileItems);
			}
			else
			{
				throw new FileUploadException("No file was found as a result of parsing request");
			}
		}
		else
		{
			throw new FileUploadException("Request does not contain multipart content");
		}
	}

	/**
	 * Records the client's file name on the entity, asks TaskManager for a target file keyed by
	 * space and task id, writes the upload there and records its absolute path. When TaskManager
	 * returns null, nothing is written and the entity is saved with the name only. Every exception
	 * is rewrapped as FileUploadException, so the caller handles all of them in its
	 * FileUploadException branch.
	 */
	private void saveFileToSharedHome(CSUMTaskEntity taskEntity, Space validSpace, List<FileItem> fileItems) throws FileUploadException
	{
		try {

				// The cast holds because the items are produced by a DiskFileItemFactory.
				DiskFileItem fileItem = (DiskFileItem)fileItems.get(0);
				taskEntity.setFilename(fileItem.getName());
				File storedFile = fTaskManager.storeFileFromRequest(validSpace, taskEntity.getID());
				if (storedFile != null)
				{
					fileItem.write(storedFile);
					taskEntity.setFilePath(storedFile.getAbsolutePath());
				}
				taskEntity.save();

		} catch (IOException ioe) {
			throw new FileUploadException("IO problem building the disk file item", ioe);
		} catch (Exception e) {
			throw new FileUploadException("General problem building the disk file item", e);
		}
	}
}
