/*
 * Serves the bulk-task REST endpoints, which upload a delimited user file for a space and then
 * list, inspect, download, cancel or delete the resulting tasks. Each endpoint first calls
 * authenticateEndpointForAdmin. It then checks the configured prefix and suffix, then that the
 * space key resolves, and for per-task calls that the task ID is among the space's records; the
 * first failing check sets the status. An upload creates a task entity, purges old records and the
 * space's stored files, writes the first multipart file to a path from TaskManager, saves the
 * entity and hands off to TaskManager.processTask. Any failure after the entity exists marks it
 * "failure".
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.beans.DataTableTaskList;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.task.TaskManager;
import com.jalvevik.confluence.csum.task.TaskType;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.core.ProgressListener;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.Response.Status.ACCEPTED;
import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;

/**
 * REST resource for csv file uploads and getting file upload task information
 */
@Path ("bulktasks")
@LicensedOnly
public class FileUploadResource extends AbstractCSUMRestResource
{
	private static final Logger LOG = LoggerFactory.getLogger(FileUploadResource.class);	
	private final TaskManager fTaskManager;	
	private final ICSUMActiveObjectService fAos;
	// Kept beside the copy given to the base class because addUsersViaImport reads the file-import
	// flag from it directly.
	private final ICSUMCacheManager fCacheManager;
	// Session attribute key under which storeFileFromRequest stores the current upload's progress
	// listener; a later upload in the same session overwrites it.
	private static final String CSUM_PROGRESS = "csumUploadProgress";

	/**
	 * constructor
	 *
	 * @param xsrfTokenService Atlassian security service
	 * @param taskManager file upload task manager
	 * @param spaceManager Atlassian SpaceManager
	 * @param permissionUtil Confluence space permisisons utility
	 * @param ao CSUM active objects service
	 * @param cacheManager CSUM cached config manager
	 */
	@Inject
	public FileUploadResource(XsrfTokenService xsrfTokenService, TaskManager taskManager, SpaceManager spaceManager, CSUMPermissionUtil permissionUtil, ICSUMActiveObjectService ao, ICSUMCacheManager cacheManager,
							  @ComponentImport AccessModeService accessModeService)
	{
		// The base class receives the shared services behind the inherited
		// authenticateEndpointForAdmin, invalidPrefixAndSuffix and getValidSpaceFromKey helpers
		// used by every endpoint.
		super(spaceManager, permissionUtil, xsrfTokenService, cacheManager, accessModeService);
		fTaskManager = taskManager;
		fAos = ao;
		fCacheManager = cacheManager;
	}

	/**
	 * method called from ajax to retrieve details for a specific CSV file upload task
	 *
	 * @param taskId the task ID
	 * @return response of json containing the file upload task details
	 */
	@GET
	@Path ("info")
	@Produces ({MediaType.APPLICATION_JSON})
	public Response getTaskInfo(@Context HttpServletRequest hsr, @QueryParam ("spaceKey") String spaceKey, @QueryParam ("id") int taskId, @QueryParam ("atl_token") String atlToken)
	{
		Response response;

		// Authentication runs before any space lookup, so a rejected caller gets the bean's own
		// status code and reason rather than a 400.
		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		if(!rab.isAuthenticated())
		{
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		}
		else if (invalidPrefixAndSuffix())
		{
			LOG.error("Neither the prefix or suffix is set in the CSUM config");

			response = Response.status(Response.Status.UNAUTHORIZED).build();
		}
		else if (isUnknownSpaceKey(spaceKey))
		{
			response = Response.status(BAD_REQUEST).build();
		}
		else if (!isTaskInSpace(spaceKey, taskId))
		{
			response = Response.status(BAD_REQUEST).build();
		}
		else
		{
			response = Response.ok(fTaskManager.getTaskInfo(taskId)).build();
		}

		return response;
	}

	// Returns a task's stored upload as plain text after the same check chain as getTaskInfo. A
	// null from TaskManager gives 204 No Content, and any exception gives 500.
	@GET
	@Path ("downloadcsv")
	@Produces ({MediaType.TEXT_PLAIN})
	public Response getLastUploadedCsv(@Context HttpServletRequest hsr, @QueryParam ("spaceKey") String spaceKey, @QueryParam ("id") int taskId, @QueryParam ("atl_token") String atlToken) {
		Response response;

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else if (invalidPrefixAndSuffix()) {
			LOG.error("Neither the prefix or suffix is set in the CSUM config");
			response = Response.status(Response.Status.UNAUTHORIZED).build();
		} else if (isUnknownSpaceKey(spaceKey)) {
			response = Response.status(BAD_REQUEST).build();
		} else if (!isTaskInSpace(spaceKey, taskId)) {
			response = Response.status(BAD_REQUEST).build();
		} else {
			try {
				Space validSpace = getValidSpaceFromKey(spaceKey);
				final byte[] latestUploadedFileContent = fTaskManager.getLatestUploadedFile(validSpace, taskId);

				if (latestUploadedFileContent != null) {
					// The bytes are decoded with the JVM default charset.
					final String latestFileData = new String(latestUploadedFileContent);
					response = Response.ok(latestFileData).build();
				}
				else {
					LOG.error("No files found in shared home. Was this file deleted by mistake?");
					response = Response.noContent().build();
				}
			} catch (IOException e) {
				LOG.error("Access to tmp csv uploaded files not granted, could not read data from shared home", e);
				response = Response.serverError().entity(e).build();
			} catch (InvalidSpaceException e) {
				LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
				response = Response.serverError().entity(e).build();
			} catch (Exception e) {
				LOG.error("Unable to retrieve latest csv uploaded file from shared home", e);
				response = Response.serverError().entity(e).build();
			}
		}

		return response;
	}

	/**
	 * method called from ajax to retrieve all uploaded CSV tasks for the requested space
	 *
	 * @param spaceKey the space the tasks belong too
	 * @return response of json containing the list of file upload tasks
	 */
	@GET
	@Path ("tasks")
	@Produces ({MediaType.APPLICATION_JSON})
	public Response getTasks(@Context HttpServletRequest hsr, @QueryParam ("spaceKey") String spaceKey, @QueryParam ("atl_token") String atlToken)
	{
		Response response;

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		if(!rab.isAuthenticated())
		{
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		}
		else if (invalidPrefixAndSuffix())
		{
			LOG.error("Neither the prefix or suffix is set in the CSUM config");

			response = Response.status(Response.Status.UNAUTHORIZED).build();
		}
		else if (isUnknownSpaceKey(spaceKey))
		{
			response = Response.status(BAD_REQUEST).build();
		}
		else
		{
			// Check that a Space can be found with spaceKey
			try
			{
				// The space is resolved again even though isUnknownSpaceKey has just passed, so
				// InvalidSpaceException is still handled here as a 500 with its message.
				Space validSpace = getValidSpaceFromKey(spaceKey);
                final CSUMTaskEntity[] records = fTaskManager.getTaskRecords(validSpace);
                // Records are wrapped in DataTableTaskList, which becomes the JSON body.
                final DataTableTaskList list = new DataTableTaskList(records);
                response = Response.ok(list).build();
			}
			catch (InvalidSpaceException e)
			{
				LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);

				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
			}
			catch (Exception e)
			{
				LOG.error(e.getLocalizedMessage());

				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
			}
		}

		return response;
	}

	/**
	 * POST method called from ajax for new uploaded CSV task. This task can be a new space subscriber or the removal 
	 * of existing space subscribers.
	 *
	 * @param spaceKey the space the tasks belong to
	 * @param opType defines if users are to be added or removed to subscribed group
	 * @param delimiterType defines what character sequence separates the values in the csv file
	 * @param willNotify defines if watcher is notified (sends an email)
	 * @param atlToken is the confluence access token
	 * @return response indicating whether the import task was accepted
	 */
	@POST
	@Consumes (MediaType.MULTIPART_FORM_DATA)
	@Produces ({MediaType.APPLICATION_JSON})
	@Path("addusers")
	public Response addUsersViaImport(@Context HttpServletRequest hsr, @QueryParam ("spaceKey") String spaceKey, @QueryParam ("type") String opType,
									  @QueryParam ("delimiter") String delimiterType, @QueryParam ("willNotify") boolean willNotify, @QueryParam ("atl_token") String atlToken)
	{
		Response response;

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		if (!rab.isAuthenticated())
		{
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else
		{
			// A null cached config gives 500. Otherwise the file-import flag is checked before the
			// prefix/suffix and space checks, so a disabled import answers 401 even for an unknown
			// space key.
			ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
			if (cachedConfig != null)
			{
				boolean disableFileImport = cachedConfig.getDisableFileImport();
				if(disableFileImport)
				{
					LOG.error("Allow File Import is disabled in your global CSUM config.");

					response = Response.status(Response.Status.UNAUTHORIZED).build();
				}
				else if (invalidPrefixAndSuffix())
				{
					LOG.error("Neither the prefix or suffix is set in the global CSUM config.");

					response = Response.status(Response.Status.UNAUTHORIZED).build();
				}
				else if (isUnknownSpaceKey(spaceKey))
				{
					response = Response.status(BAD_REQUEST).build();
				}
				else
				{
					CSUMTaskEntity taskEntity = null;
					try
					{
						Space aSpace = getValidSpaceFromKey(spaceKey);
						// Any type other than the exact name of ADD_GROUP_MEMBERS, including a
						// missing or misspelled one, selects REMOVE_GROUP_MEMBERS.
						TaskType type = TaskType.ADD_GROUP_MEMBERS.getName().equals(opType) ? TaskType.ADD_GROUP_MEMBERS : TaskType.REMOVE_GROUP_MEMBERS;
						final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
						// The entity is created before the file is read because its ID names the
						// stored file in saveFileToSharedHome, and so every catch below can mark
						// it as failed.
						taskEntity = fAos.createTaskEntity(type, aSpace.getKey(), currentUser.getName());
						Space validSpace = getValidSpaceFromKey(spaceKey);
						// Cleanup runs before the new file is stored, so
						// deleteUploadedFilesForSpace acts on the space's earlier uploads and not
						// on this one.
						cleanupOldRecordsForSpace(validSpace);
						storeFileFromRequest(hsr, taskEntity, validSpace);
						// A non-numeric delimiter throws NumberFormatException inside
						// processCsvImport, which lands in the generic catch and marks the task as
						// failed.
						response = processCsvImport(delimiterType, willNotify, taskEntity, aSpace, type);
					}
					catch (FileUploadException e)
					{
						LOG.error("FileUploadException thrown creating Directory", e);
						// The entity is null here only when the failure happened before
						// createTaskEntity returned, e.g. an unknown space key.
						if (taskEntity != null)
						{
							taskEntity.setStatus("failure");
							fAos.saveTaskEntity(taskEntity);
						}
						response = Response.serverError().entity(e.getLocalizedMessage()).build();
					}
					catch (IOException e) {
						LOG.error("IOException creating file directory for uploaded CSV file - Does confluence shared home have correct read/write permissions?", e);
						if (taskEntity != null) {
							taskEntity.setStatus("failure");
							fAos.saveTaskEntity(taskEntity);
						}
						response = Response.serverError().entity(e.getLocalizedMessage()).build();
					}
					catch (InvalidSpaceException e)
					{
						LOG.error("InvalidSpaceException from spacekey: " + spaceKey + " Upload failed as Space not found.", e);
						if (taskEntity != null)
						{
							taskEntity.setStatus("failure");
							fAos.saveTaskEntity(taskEntity);
						}
						response = Response.serverError().entity(e.getLocalizedMessage()).build();
					}
					catch (Exception e)
					{
						LOG.error("Unknown Exception thrown attempting csv upload for group members", e);
						if (taskEntity != null)
						{
							taskEntity.setStatus("failure");
							fAos.saveTaskEntity(taskEntity);
						}
						response = Response.serverError().entity(e.getLocalizedMessage()).build();
					}
				}
			}
			else
			{
				LOG.error("Could not retrieve cached CSUM Configuration.");

				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
		}

		return response;
	}

	// The delimiter parameter is a decimal character code, not the character itself. A positive
	// count from processTask gives 202 Accepted; zero or negative gives 500, and a null result
	// would throw on unboxing.
	private Response processCsvImport(String delimiterType, boolean willNotify, CSUMTaskEntity taskEntity, Space aSpace, TaskType type) {
		Response response;

		int asciiValue = Integer.parseInt(delimiterType);

		// The cast maps the code directly to a char: "44" becomes ',', "59" becomes ';' and "9"
		// becomes a tab.
		char delimiter = (char) asciiValue;

		final Integer successfulTask = this.fTaskManager.processTask(type, aSpace, delimiter, willNotify, taskEntity);

		if (successfulTask > 0) {
			response =  Response.status(ACCEPTED).build();
		} else {
			LOG.error("CSV Task did not process successfully, TaskEntity not created");
			response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		return response;
	}

	/**
	 * DELETE method to delete a task record from list of file tasks in UI table
	 *
	 * @param spaceKey the space the task belongs to
	 * @param taskId the task ID
	 * @return response if task record successful deleted
	 */
	@DELETE
	@Path("remove")
	@Produces ({MediaType.APPLICATION_JSON})
	public Response removeTaskRecord(@Context HttpServletRequest hsr, @QueryParam ("spaceKey") String spaceKey, @QueryParam ("id") int taskId, @QueryParam ("atl_token") String atlToken)
	{
		Response response;

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		if(!rab.isAuthenticated())
		{
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		}
		else if (invalidPrefixAndSuffix())
		{
			LOG.error("Neither the prefix or suffix is set in the CSUM config");

			response = Response.status(Response.Status.UNAUTHORIZED).build();
		}
		else if (isUnknownSpaceKey(spaceKey))
		{
			response = Response.status(BAD_REQUEST).build();
		}
		else if (!isTaskInSpace(spaceKey, taskId))
		{
			response = Response.status(BAD_REQUEST).build();
		}
		else
		{
			try
			{
				// Deletes by ID alone; ownership by this space was proven by isTaskInSpace. An
				// IOException gives 500 with its message, while other exceptions are not caught
				// here.
				fTaskManager.deleteTaskRecord(taskId);
				response = Response.ok().build();
			}
			catch (IOException e)
			{
				LOG.error(e.getLocalizedMessage());

				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
			}
		}

		return response;
	}

	/**
	 * DELETE method to cancel a file upload task
	 *
	 * @param spaceKey the space the task belongs to
	 * @param taskId the task ID
	 * @return response if task processing was cancelled
	 */
	@DELETE
	@Path("cancel")
	@Produces ({MediaType.APPLICATION_JSON})
	public Response cancelTask(@Context HttpServletRequest hsr, @QueryParam ("spaceKey") String spaceKey, @QueryParam ("id") int taskId, @QueryParam ("atl_token") String atlToken)
	{
		Response response;

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);
		if(!rab.isAuthenticated())
		{
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		}
		else if (invalidPrefixAndSuffix())
		{
			LOG.error("Neither the prefix or suffix is set in the CSUM config");

			response = Response.status(Response.Status.UNAUTHORIZED).build();
		}
		else if (isUnknownSpaceKey(spaceKey))
		{
			response = Response.status(BAD_REQUEST).build();
		}
		else if (!isTaskInSpace(spaceKey, taskId))
		{
			response = Response.status(BAD_REQUEST).build();
		}
		else
		{
			try
			{
				// Unlike removeTaskRecord, every exception from cancelling is caught and returned
				// as 500 with its message.
				fTaskManager.cancelTask(taskId);

				response = Response.ok().build();
			}
			catch (Exception e)
			{
				LOG.error(e.getLocalizedMessage());

				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
			}
		}

		return response;
	}

	// Resolves the key only for its side effect: InvalidSpaceException is logged and means
	// unknown, while any other exception propagates to the calling endpoint.
	private boolean isUnknownSpaceKey(@QueryParam ("spaceKey") String spaceKey)
	{
		// Check that spacekey Space exists
		try
		{
			getValidSpaceFromKey(spaceKey);

			return false;
		}
		catch (InvalidSpaceException e)
		{
			LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);

			return true;
		}
	}

	// Linear scan of the space's task records for a matching ID, skipping a null array or null
	// entries. Any exception, including an unresolvable space, is logged and counts as not found,
	// so callers answer 400.
	private boolean isTaskInSpace(String spaceKey, int taskId)
	{
		try
		{
			Space space = getValidSpaceFromKey(spaceKey);
			final CSUMTaskEntity[] records = fTaskManager.getTaskRecords(space);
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
			LOG.error("Could not look up task " + taskId + " for spacekey: " + spaceKey, e);
		}

		return false;
	}

	// The threshold is seven days before now in server local time; a call at noon deletes tasks
	// submitted before noon seven days earlier. The age-based delete takes no space argument,
	// unlike the file deletion after it.
	private void cleanupOldRecordsForSpace(Space validSpace) throws IOException {
		LocalDateTime threshold = LocalDateTime.now().minusDays(7);
		fAos.deleteTasksSubmittedBefore(threshold);
		fTaskManager.deleteUploadedFilesForSpace(validSpace);
	}

	// Needs multipart content, an HTTP session and a first part that is a file, not a form field;
	// each failure throws FileUploadException, which addUsersViaImport turns into a failed task
	// and a 500. Parts after the first are not stored.
	private void storeFileFromRequest(HttpServletRequest request, CSUMTaskEntity taskEntity, Space validSpace) throws FileUploadException {
		if(JakartaServletFileUpload.isMultipartContent(request))
		{
			// The factory is built with default settings, which decide the in-memory size
			// threshold and temporary location for parsed items.
			JakartaServletFileUpload fileUpload = new JakartaServletFileUpload(new DiskFileItemFactory.Builder().get());

			// Setup our progress listener for .FileUpload2
			final ProgressListener progressListener = new FileUploadProgressListener();
			// The listener is attached and stored before parseRequest so it is in place while the
			// body is being read.
			fileUpload.setProgressListener(progressListener);
			// getSession() with no argument creates a session when none exists, so the listener is
			// stored even on a first request.
			final HttpSession session = request.getSession();
			if (session != null)
			{
				session.setAttribute(CSUM_PROGRESS, progressListener);
			}
			else
			{
				throw new FileUploadException("HTTP session was found to be null");
			}

			List<FileItem> fileItems = fileUpload.parseRequest(request);
			// Only the first item is checked: a form field sent before the file part makes the
			// upload fail.
			if (fileItems.isEmpty() || fileItems.get(0).isFormField())
			{
				throw new FileUploadException("No file was found as a result of parsing request");
			}
			else
			{
				saveFileToSharedHome(taskEntity, validSpace, fileItems);
			}
		}
		else
		{
			throw new FileUploadException("Request does not contain multipart content");
		}
	}

	// Casts the first item to DiskFileItem, the type the disk factory produces. It records the
	// client-supplied file name, asks TaskManager for a target file keyed by space and task ID,
	// writes the item there and records its absolute path, then saves the entity. If TaskManager
	// returns null, the entity is saved with a name but no path. Every exception is rethrown as
	// FileUploadException.
	private void saveFileToSharedHome(CSUMTaskEntity taskEntity, Space validSpace, List<FileItem> fileItems) throws FileUploadException {
		try
		{
			final DiskFileItem fileItem = (DiskFileItem) fileItems.get(0);
			taskEntity.setFilename(fileItem.getName());

			File storedFile = fTaskManager.storeFileFromRequest(validSpace, taskEntity.getID());
			if (storedFile != null)
			{
				fileItem.write(storedFile.toPath());
				taskEntity.setFilePath(storedFile.getAbsolutePath());
				//TODO: Should we delete the file item? Are we responsible for this?
			}

			fAos.saveTaskEntity(taskEntity);
		}
		catch (IOException ioe) {
			throw new FileUploadException("IO problem building the disk file item", ioe);
		}
		catch (Exception e) {
			throw new FileUploadException("General problem building the disk file item", e);
		}
	}
}
