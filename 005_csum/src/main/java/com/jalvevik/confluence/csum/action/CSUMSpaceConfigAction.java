/*
 * Backs the CSUM space configuration screen and its two operations on a space's audit records:
 * deleting old entries and exporting all of them as CSV. doDefault only checks the license and
 * attaches action errors for a missing space or user, and the page reads its data through the
 * public getters. The export checks admin rights and the personal-space setting, then writes a
 * header and one line per audit entity to a temp file under the local home's "temp" directory. It
 * streams that file back as an attachment and then deletes it, whether or not the export
 * succeeded.
 */
package com.jalvevik.confluence.csum.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.opensymphony.webwork.ServletActionContext;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class CSUMSpaceConfigAction extends AbstractCSUMSpaceAction {

	private static final long serialVersionUID = -2986683032211589835L;
	private static final Logger LOG = Logger.getLogger(CSUMSpaceConfigAction.class);
	private static final String CRLF = "\r\n";
	private static final String COMMA = ",";
	private static final String QUOTE = "\"";
	public static final String SPACE = " ";
	public static final char CHAR_T = 'T';
	public static final char CHAR_FULL_STOP = '.';
	/**
	 * Set only in setBootstrapManager; while it is null, new File(null, "temp") resolves "temp"
	 * against the working directory.
	 */
	private File fConfluenceLocalHome;
	private AccessModeCompatService fAccessModeCompatService;
	/**
	 * Header for the eleven columns that writeSpaceEventData emits per row, in the same order.
	 * Header fields are quoted but data fields are not.
	 */
	private static final String CSV_LINE = "\"EV_ID\",\"EV_DATE\",\"EV_TIME\",\"EV_USER\",\"EV_TYPE\",\"EV_OUTCOME\",\"SPACE_KEY\",\"SPACE_NAME\",\"GROUP_NAME\",\"USER_NAME\",\"USER_FULLNAME\"\r\n";

	@Override
	public void setBootstrapManager(BootstrapManager bootstrapManager) {
		super.setBootstrapManager(bootstrapManager);
		fConfluenceLocalHome = bootstrapManager.getLocalHome();
	}

	public void setAccessModeCompatService(AccessModeCompatService compatService) {
		this.fAccessModeCompatService = compatService;
	}

	@Override
	public String doDefault() {
		LOG.debug("CSUMSpaceConfigAction.doDefault() called");
		LOG.debug("request uri: " + ServletActionContext.getRequest().getRequestURI());

		String result = null;
		// An invalid license returns "error" without looking at the space or user.
		if (this.isLicenseValid()) {
			result = this.setupForView();
		} else {
			result = "error";
		}
		return result;
	}

	/**
	 * Always returns "success"; a missing space or user only adds an action error for the view to
	 * show.
	 */
	private String setupForView() {
		String ret = "success";
		if (this.getSpace() == null) {
			LOG.warn("Space was null");
			List<String> resultList = new ArrayList<String>();
			resultList.add(this.getText("csum.display.alert.invalid.space.key"));
			this.setActionErrors(resultList);
		} else if (this.getAuthenticatedUser() == null) {
			LOG.warn("RemoteUser was null");
			List<String> resultList = new ArrayList<String>();
			resultList.add(this.getText("csum.display.alert.invaliduser"));
			this.setActionErrors(resultList);
		}

		return ret;
	}

	public ICachedConfig getConfig() {
		return this.fCacheManager.getCachedConfig();
	}

	public String urlEncode(final String param) throws UnsupportedEncodingException {
		return URLEncoder.encode(param, "UTF-8");
	}

	public List<Space> getAllSpaces() {
		return this.fSpaceManager.getAllSpaces();
	}

	@Override
	public String formatDate(Timestamp t) {
		// Uses a fixed GMT string instead of the formatter-based version in the base class, so
		// dates on this screen don't follow the user's date format.
		return t.toGMTString();
	}

	public String getUserAvatarUrlByKey(String userKey) {
		UserAccessor ua = this.getUserAccessor();
		ConfluenceUser u = ua.getUserByKey(new UserKey(userKey));
		ProfilePictureInfo userProfilePicture = ua.getUserProfilePicture(u);
		// External profile pictures are replaced by the default icon path, so only internal URI
		// references come back.
		String ret = userProfilePicture.isExternal() ?
				"/images/icons/profilepics/default.png" :
				userProfilePicture.getUriReference();
		return ret;
	}

	public String getUserAvatarUrlByName(String username) {
		UserAccessor ua = this.getUserAccessor();
		ConfluenceUser u = ua.getUserByName(username);
		ProfilePictureInfo userProfilePicture = ua.getUserProfilePicture(u);
		String ret = userProfilePicture.isExternal() ?
				"/images/icons/profilepics/default.png" :
				userProfilePicture.getUriReference();
		return ret;
	}

	public String getSpaceAvatarUrl(String spaceKey) {
		String baseUrl = this.getGlobalSettings().getBaseUrl();
		// Builds an absolute URL by putting the base URL in front of the logo's download path.
		return baseUrl + this.fSpaceManager.getLogoForSpace(spaceKey).getDownloadPath();
	}

	public String getBaseUrl() {
		return this.getGlobalSettings().getBaseUrl();
	}

	/**
	 * The one-argument URLEncoder.encode uses the platform default charset, unlike urlEncode,
	 * which forces UTF-8.
	 */
	public String urlEscapeText(String param) {
		return URLEncoder.encode(param);
	}

	public boolean isGroupExists(String groupName) {
		final Group aGroup = this.getUserAccessor().getGroup(groupName);
		return aGroup != null;
	}

	/**
	 * Deletes old audit history records of the current space.
	 * @return result-code
	 */
	public String doDeleteOldHistory() {
		// Stays "error" unless the delete actually runs.
		String ret = "error";

		LOG.info("Deleting old CSUM audit history");

		final Space aSpace = this.getSpace();
		if (space != null) {

			final ConfluenceUser currentUser = this.getAuthenticatedUser();

			// Needs Confluence admin or ADMINISTER on the space. A refusal adds an action error
			// and leaves the result at "error".
			if (!this.fPermissionManager.isConfluenceAdministrator(currentUser)
					&& !this.fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, aSpace)) {
				this.addActionError("User is not a global admin or a space admin: " + aSpace.getKey());
			} else {
				// This code treats -1 from the service as deletion being disabled; any other value
				// is logged as the count of deleted records. The 30 is passed to the service
				// unchanged.
				final int deleted = this.fAos.deleteAuditEntities(aSpace, 30);
				if (deleted != -1) {
					LOG.debug("Deleted " + deleted + " records");
					ret = "success";
				} else {
					this.addActionError("Deleting space audit history is disabled in your CSUM config");
					LOG.debug("Deleting space audit history is disabled in your CSUM config");
				}
			}
		}

		return ret;
	}

	/**
	 * Generates a CSV based report based on selected space.
	 * @return result-code, or null once the report has been written to the response
	 */
	public String doGenerateCsvAuditReport() {

		// Used for Confluence to know what to do next in its webapp
		String ret = "success";
		final Space aSpace = this.getSpace();
		if (aSpace == null) {
			// Let the unknown space key catch the error
			return ret;
		}

		final ConfluenceUser currentUser = this.getAuthenticatedUser();

		// Either check failing ends the export with "success" and no file. Only the missing admin
		// right adds an error, so a personal space refused by config returns without a message.
		final boolean isNotAuthed = !this.fPermissionManager.isConfluenceAdministrator(currentUser)
				&& !this.fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, aSpace);
		final boolean isPersonalAndNotPermitted = aSpace.isPersonal() && !this.getConfig().isPersonalSpaceAllowed();
		if (isNotAuthed || isPersonalAndNotPermitted) {

			// If the user does not have permission, spit out the error in the UI
			if (isNotAuthed) {
				this.addActionError("User is not a global admin or a space admin: " + aSpace.getKey());
			}

		} else {

			LOG.debug("doGenerateCsvAuditReport - UPDATE");

			File f = null;

			/*
			 * The audit data is staged in a temp file instead of being held in memory,
			 * and the response is then served from that file.
			 */
			try {
				// The file name is "csum", then random digits, then "csv" with no dot. If the
				// "temp" folder under the local home doesn't exist, createTempFile throws
				// IOException, which the catch below logs.
				f = File.createTempFile("csum", "csv", new File(fConfluenceLocalHome, "temp"));
				
				if (!f.exists()) {
					// Unlikely, as File.createTempFile throws an IOException on failure
					LOG.error("Unable to create temp file (check local home permissions) : " + f.getAbsolutePath());
				} else {
					
					// Write the CSV audit data to the temp file
					writeDataToFile(aSpace, f);
					
					// Now write the servlet response based on the temp file
					if (f.length() > 0) {
						// If the file is empty the result stays "success", so the normal view is
						// rendered instead of a download.
						ret = writeOutResponse(aSpace, f);
					}
				}
			} catch (IOException e) {
				LOG.error("Error writing csv audit data", e);
			} finally {
				
				// f is null only when createTempFile threw, so there is nothing to delete.
				if (f != null) {
					try {
						// always delete the temp file regardless of failure or success
						Files.delete(f.toPath());
					} catch (IOException e) {
						// The temp file may be left behind
						LOG.error("Unable to delete temp csv audit file: " + f.getAbsolutePath(), e);
					}
				}
			}
		}

		return ret;
	}
	
	private void writeDataToFile(final Space aSpace, File f) throws IOException {
		// try-with-resources closes the stream before writeOutResponse reopens the file for
		// reading.
		try (FileOutputStream fos = new FileOutputStream(f)) {
			this.addSpaceEventHeaders(fos);
			// The header is already written, so a space with no events still produces a file
			// holding only the header line.
			CSUMAuditEntity[] spaceEvents = this.fAos.getAuditEvents(aSpace);
			if (spaceEvents != null && spaceEvents.length > 0) {
				LOG.debug("Processing " + spaceEvents.length + " events from Space: "
						+ (aSpace != null ? (aSpace.getKey() != null ? aSpace.getKey() : "null") : "null"));
				writeSpaceEventData(aSpace, fos, spaceEvents);
			} else {
				LOG.debug("No audit events found for Space: " + (aSpace != null ? (aSpace.getKey() != null? aSpace.getKey() : "null") : "null"));
			}
		}	// fos is closed
	}
	
	private String writeOutResponse(final Space aSpace, File f) {
		final HttpServletResponse response = ServletActionContext.getResponse();
		String ret = "success";

		try (FileInputStream fis = new FileInputStream(f);
				OutputStream os = response.getOutputStream()) {

			byte[] data = IOUtils.toByteArray(fis);

			// Upper-cases the space key and appends the current local date-time with each ':'
			// turned into '_'. For example, key "ds" at 14:05:09.123 gives a name ending
			// "T14_05_09.123.csv".
			final String filename = "csum-auditing-" + aSpace.getKey().toUpperCase()
					+ "-" + new Timestamp(System.currentTimeMillis()).toLocalDateTime().toString().replace(":", "_")
					+ ".csv";

			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			response.setContentType("text/csv");
			response.setContentLength(data.length);
			// Headers and content length are set before any byte is written, because a servlet
			// response can't change them once committed.
			response.setStatus(HttpServletResponse.SC_OK);

			os.write(data);
			os.flush();

			// return null to signal that the response has already been written
			ret = null;
		} catch (IOException e) {
			// On failure ret stays "success", even though headers or bytes may already have been
			// sent.
			LOG.error("A problem occurred during Auditing CSV export" , e);
		}

		return ret;
	}

	private void addSpaceEventHeaders(FileOutputStream fos) throws IOException {
		// Encodes with the platform default charset; the header is plain ASCII, so it matches the
		// UTF-8 rows.
		fos.write(CSV_LINE.getBytes());
	}
	
	/**
	 * Commas in most text fields become spaces because fields are not quoted. The space key and
	 * the creator's username are written as they are, and a creator key with no matching user
	 * appends the text "null".
	 */
	private void writeSpaceEventData(final Space space, OutputStream os, CSUMAuditEntity[] spaceEvents)
			throws IOException {

		for (CSUMAuditEntity e : spaceEvents) { // Space events
			StringBuilder csvLine = new StringBuilder();

			csvLine.append(e.getID());

			// 2017-02-20T10:18:26.977 or 2017-02-15T15:03:00
			String eTs = e.getCreatedDate().toLocalDateTime().toString();
			// The date is the text before 'T'; the time is the text after it, cut at the last '.',
			// so "hh:mm:ss.SSS" yields "hh:mm:ss". LocalDateTime.toString drops zero seconds, so a
			// time exactly on the minute yields just "hh:mm".
			csvLine.append(COMMA).append(eTs.substring(0, eTs.indexOf(CHAR_T)));	// fetch YYYY-MM-DD

			// Without a '.' there are no fractional seconds, so everything after 'T' is kept.
			if (eTs.indexOf(CHAR_FULL_STOP) != -1) {
				csvLine.append(COMMA).append(eTs.substring(eTs.indexOf(CHAR_T) + 1, eTs.lastIndexOf(CHAR_FULL_STOP)));
			} else {
				csvLine.append(COMMA).append(eTs.substring(eTs.indexOf(CHAR_T) + 1));
			}

			csvLine.append(COMMA).append(this.getUsernameFromKey(e.getCreatedByUserKey()));

			csvLine.append(COMMA).append(e.getOperationType().replace(COMMA, SPACE));

			csvLine.append(COMMA).append(e.getEventOutcome().replace(COMMA, SPACE));

			csvLine.append(COMMA).append(e.getSpaceKey());

			// The name comes from the exported space, not from the entity, so every row shows that
			// space's current name.
			csvLine.append(COMMA).append(space.getName().replace(COMMA, SPACE));

			csvLine.append(COMMA).append(e.getGroupName().replace(COMMA, SPACE));

			ConfluenceUser contextUser = null;
			// The context user key takes precedence, and the stored user name is used only when no
			// key was recorded. If neither resolves to a user, two empty fields keep the row at
			// eleven columns.
			if (e.getContextUserKey() != null) {
				contextUser = this.getUserAccessor().getUserByKey(new UserKey(e.getContextUserKey()));
			} else if (e.getUserName() != null) {
				contextUser = this.getUserAccessor().getUserByName(e.getUserName());
			}
			if (contextUser != null) {
				csvLine.append(COMMA).append(contextUser.getName().replace(COMMA, SPACE));

				final String fullName = contextUser.getFullName();
				if (fullName != null) {
					csvLine.append(COMMA).append(fullName.replace(COMMA, SPACE));
				} else {
					// A missing full name still emits its separator, so the row keeps eleven
					// fields.
					csvLine.append(COMMA);
				}
			} else {
				csvLine.append(COMMA).append(COMMA);
			}

			csvLine.append(CRLF);

			os.write(csvLine.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	public ICSUMActiveObjectService.CSUMOperationType[] getOperations() {
		return ICSUMActiveObjectService.CSUMOperationType.values();
	}

	public String getContextPath() {
		// Returns the global base URL, the same value as getBaseUrl, not the servlet context path.
		return this.settingsManager.getGlobalSettings().getBaseUrl();
	}
	
	public boolean isDcReadOnly() {
		// Tells the view whether Confluence is in read-only access mode.
		return this.fAccessModeCompatService.isReadOnlyAccessModeEnabled();
	}
}
