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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

/**
 * Struts action behind the space configuration page: it renders the view, deletes old audit
 * history and streams the space's audit events as a CSV download.
 */
public class CSUMSpaceConfigAction extends AbstractCSUMSpaceAction {

    private static final long serialVersionUID = -2986683032211589835L;
    private static final Logger LOG = LogManager.getLogger(CSUMSpaceConfigAction.class);
    private static final String CRLF = "\r\n";
    private static final String COMMA = ",";
    private static final String QUOTE = "\"";
    public static final String SPACE = " ";
    public static final char CHAR_T = 'T';
    public static final char CHAR_FULL_STOP = '.';
    private File fConfluenceLocalHome;
    private AccessModeCompatService fAccessModeCompatService;
    
    /**
     * Header row of the CSV export. Its column order must match the order of the appends in
     * writeSpaceEventData, and every row ends with CRLF. Header names are quoted but data fields
     * are not.
     */
    private static final String CSV_LINE = 
    		  QUOTE + "EV_ID"         + QUOTE + COMMA
    		+ QUOTE + "EV_DATE"       + QUOTE + COMMA
    		+ QUOTE + "EV_TIME"       + QUOTE + COMMA
    		+ QUOTE + "EV_USER"       + QUOTE + COMMA
    		+ QUOTE + "EV_TYPE"       + QUOTE + COMMA
    		+ QUOTE + "EV_OUTCOME"    + QUOTE + COMMA
    		+ QUOTE + "SPACE_KEY"     + QUOTE + COMMA
    		+ QUOTE + "SPACE_NAME"    + QUOTE + COMMA
    		+ QUOTE + "GROUP_NAME"    + QUOTE + COMMA
    		+ QUOTE + "USER_NAME"     + QUOTE + COMMA
    		+ QUOTE + "USER_FULLNAME" + QUOTE
    		+ CRLF;

    /**
     * Also keeps the Confluence local home directory, used for temp files.
     */
    @Override
    public void setBootstrapManager(final BootstrapManager vBootstrapManager) {
        super.setBootstrapManager(vBootstrapManager);
        // The local home is the parent of the "temp" directory that holds CSV exports while they
        // are built.
        fConfluenceLocalHome = vBootstrapManager.getLocalHome();
    }

    public String doDefault() {
        LOG.debug("CSUMSpaceConfigAction.doDefault() called");
        LOG.debug("request uri: " + ServletActionContext.getRequest().getRequestURI());
        String result = null;
        if (isLicenseValid()) {
            result = setupForView();
        } else {
            result = ERROR;
        }
        return result;
    }

    /**
     * Always returns SUCCESS. A missing space or user becomes an action error, so the view still
     * renders and shows the message.
     */
    private String setupForView() {
        String ret = SUCCESS;
        // check the space
        if (getSpace() == null) {
            LOG.warn("Space was null");
            List<String> resultList = new ArrayList<String>();
            resultList.add(getText("csum.display.alert.invalid.space.key"));
            setActionErrors(resultList);
        } else {
            // check the user
            if (getAuthenticatedUser() == null) {
                LOG.warn("RemoteUser was null");
                List<String> resultList = new ArrayList<String>();
                resultList.add(getText("csum.display.alert.invaliduser"));
                setActionErrors(resultList);
            }
        }
        return ret;
    }

    /**
     * @return cached configuration data
     */
    public ICachedConfig getConfig() {
        return fCacheManager.getCachedConfig();
    }

    /**
     * @param vParam
     *            param string to be url encoded
     * @return url safe string
     * @throws UnsupportedEncodingException
     */
    public String urlEncode(String vParam) throws UnsupportedEncodingException {
        return URLEncoder.encode(vParam, "UTF-8");
    }

    /**
     * @return all spaces
     */
    public List<Space> getAllSpaces() {
        return fSpaceManager.getAllSpaces();
    }

    @Override
    public String formatDate(Timestamp t) {
        // Always formats in GMT, whatever the server time zone is.
        return t.toGMTString();
    }

    public String getUserAvatarUrlByKey(String vUserKey) {
        final UserAccessor ua = getUserAccessor();
        final ConfluenceUser u = ua.getUserByKey(new UserKey(vUserKey));
        ProfilePictureInfo userProfilePicture = ua.getUserProfilePicture(u);
        String ret;
        // External profile pictures are swapped for the default icon, so only pictures with a
        // local URI reference are linked.
        if (userProfilePicture.isExternal()) {
            ret = "/images/icons/profilepics/default.png";
        } else {
            ret = userProfilePicture.getUriReference();
        }
        return ret;
    }

    public String getUserAvatarUrlByName(String vUsername) {
        final UserAccessor ua = getUserAccessor();
        final ConfluenceUser u = ua.getUserByName(vUsername);
        ProfilePictureInfo userProfilePicture = ua.getUserProfilePicture(u);
        String ret;
        if (userProfilePicture.isExternal()) {
            ret = "/images/icons/profilepics/default.png";
        } else {
            ret = userProfilePicture.getUriReference();
        }
        return ret;
    }

    /**
     * @param vSpaceKey
     * @return space logo url
     */
    public String getSpaceAvatarUrl(String vSpaceKey) {
        String baseUrl = getGlobalSettings().getBaseUrl();
        // The logo download path is relative, so the base URL is put in front of it to make it
        // absolute.
        return baseUrl + fSpaceManager.getLogoForSpace(vSpaceKey).getDownloadPath();
    }

    /**
     * @return the context path - ie: http(s)://<host>:<port>/<context>
     */
    public String getBaseUrl() {
        return getGlobalSettings().getBaseUrl();
    }

    @SuppressWarnings("deprecation")
	public String urlEscapeText(String vParam) {
        // The deprecated one-argument form uses the platform default charset, unlike urlEncode,
        // which always uses UTF-8.
        return URLEncoder.encode(vParam);
    }
    
    /**
     * @param vGroupName
     * @return true if group exists in appserver else false;
     */
    public boolean isGroupExists(String vGroupName) {
        Group aGroup = getUserAccessor().getGroup(vGroupName);
        return aGroup != null;
    }

    /**
     * Deletes old audit entries of the space
     */
    public String doDeleteOldHistory() {
        String ret = null;
        LOG.info("Deleting old CSUM audit history");

        Space aSpace = getSpace();
        if (space != null) {
            ConfluenceUser currentUser = getAuthenticatedUser();
            if (!fPermissionManager.isConfluenceAdministrator(currentUser)
                    && !fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, aSpace)) {
                addActionError("User is not a global admin or a space admin: " + aSpace.getKey());
            } else {
                // Reached only after the global or space admin check passes. The returned count is
                // only logged.
                int deleted = fAos.deleteAuditEntities(aSpace, 30);
                LOG.debug("Deleted " + deleted + " records");
                ret = SUCCESS;
            }
        } else {
            ret = ERROR;
        }
        return ret;
    }

    /**
     * Generates the CSV output for the spaces audit data
     */
    public String doGenerateCsvAuditReport() {
        // SUCCESS is the result on every path except a streamed download. A null space returns it
        // without adding any error message.
        final String ret = SUCCESS;		
        final Space aSpace = getSpace();
      
        if (aSpace == null) {
        	return ret;
        }
      
        final ConfluenceUser currentUser = getAuthenticatedUser();      
        final boolean isNotAuthed = 
        		// reject if the user isn't a conf admin 
        	   !fPermissionManager.isConfluenceAdministrator(currentUser)
        	   // nor a space admin
    		&& !fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, aSpace);          
        // The configuration blocks personal spaces even for admins. In that case no action error
        // is added and the page just renders.
        final boolean isPersonalAndNotPermitted = 
        		// reject if personal space and not permitted
                aSpace.isPersonal() && !getConfig().isPersonalSpaceAllowed();
                
        if (isNotAuthed || isPersonalAndNotPermitted) {
        	// rejection as the user doesn't have the correct privs...
            if (isNotAuthed) {
            	addActionError("User is not a global admin or a space admin: " + aSpace.getKey());  
            }            
        } else {
        	LOG.debug("doGenerateCsvAuditReport - UPDATE");	
            // here we know that the space has been checked for null and
            // the user has been checked as either spaceadmin or confladmin,
            // so encode the CSV for the space audit data
    		File tempFile = null;
    		try {
    			// Creates the file under <local home>/temp. If that directory is missing, an
    			// IOException is thrown and caught below.
    			tempFile = File.createTempFile("csum", "csv", new File(fConfluenceLocalHome, "temp"));
    			// The header row is always written, so a space with no events still produces a
    			// download that holds only the header.
    			if (!tempFile.exists()) {
    				// no file created, nothing more to do
    				LOG.error("Unable to create temp file (check local home permissions) : " + tempFile.getAbsolutePath());
    			} else {
    				// write the audit data to the temp file
    				writeDataToFile(aSpace, tempFile);
    				// only write out the CSV when there is actually some data
    				if (tempFile.length() > 0) {
    					// and let's write out the generated content
    					return writeOutResponse(aSpace, tempFile);    					
    				}
    			}
    		} catch (IOException e) {
    			LOG.error("Error writing csv audit data", e);
			} finally {
				// let's do some cleanup
				if (tempFile != null) {
					try {
						// This runs after writeOutResponse has streamed the file, including on the
						// early return, so the temp file is removed once the request ends. A
						// failed delete is only logged.
						Files.delete(tempFile.toPath());
					} catch (IOException e) {
						LOG.error("Unable to delete temp csv audit file: " + tempFile.getAbsolutePath(), e);
					}
				}				
			}			
        }
        return ret;
    }

	private void writeDataToFile(Space aSpace, File tempFile) throws IOException {
		// Try-with-resources closes the stream before the caller checks the file length and reads
		// the file back.
		try (FileOutputStream fos = new FileOutputStream(tempFile)) {
			//first up, let's add the CSV headers
			addSpaceEventHeaders(fos);
			// now we have the headers out of the way, we can start dealing with the data
			CSUMAuditEntity[] spaceEvents = fAos.getAuditEvents(aSpace);
			// Ensure we have events to process
			if (spaceEvents != null && spaceEvents.length > 0) {
			    // The log message is null-safe for both the space and its key.
			    LOG.debug("Processing " + spaceEvents.length + " events from Space: " + (aSpace != null ? (aSpace.getKey() != null ? aSpace.getKey() : "null") : "null")); 
		        // write out each of the event rows
		        writeSpaceEventData(fos, spaceEvents);
			} else {
		        LOG.debug("No audit events found for Space: " + (aSpace != null ? (aSpace.getKey() != null ? aSpace.getKey() : "null") : "null"));			    
			}			
		}
	}
	
	private String writeOutResponse(Space aSpace, File tempFile) {
		String ret;
		final HttpServletResponse response = ServletActionContext.getResponse();		
		// The whole file is read into memory so Content-Length can be set before the body is
		// written.
		try (FileInputStream fis = new FileInputStream(tempFile); OutputStream os = response.getOutputStream()) {
			final byte[] data = IOUtils.toByteArray(fis);
			// 	ok, let's set this file up for a download
			final String filename = "csum-auditing-" + aSpace.getKey().toUpperCase() + "-" + (new Timestamp(System.currentTimeMillis())).toLocalDateTime().toString().replace(":", "_") + ".csv";
    		// The filename has the form csum-auditing-<KEY>-<local date-time>.csv. Colons in the
    		// time are replaced with underscores because many file systems reject ':' in
    		// filenames.
    		response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
    		response.setContentType("text/csv");    		
    		// set the content-length of the response
			response.setContentLength(data.length);
			response.setStatus(HttpServletResponse.SC_OK);
			os.write(data);
			os.flush();
			// A null result tells Struts to run no result, because the response body has already
			// been written.
			ret = null;
		} catch (IOException e) {
			LOG.error("A problem occurred during Auditing CSV export", e);
			// On an I/O failure the action falls back to the normal view. Headers may already have
			// been set by then.
			ret = SUCCESS;
		}		
		return ret;
	}

	private void addSpaceEventHeaders(FileOutputStream fos) throws IOException {
    	fos.write(CSV_LINE.getBytes());
	}

	/**
     * Write Out the Space Event's
     * @param os - the output stream of the csv file
     * @param spaceEvents - events to be written out
     * @throws IOException
     */
	private void writeSpaceEventData(OutputStream os, CSUMAuditEntity[] spaceEvents) throws IOException {
	    //encode the event data rows
		for (CSUMAuditEntity e : spaceEvents) {
			// Every row must have 11 fields in CSV_LINE order. Each branch below appends the same
			// number of commas. Fields are not quoted, so commas inside values are replaced with
			// spaces.
			StringBuilder csvLine = new StringBuilder();
			// EVENT ID
			csvLine.append(e.getID());			

			// Event Date and Time
			final String eTs = (e.getCreatedDate() != null) ? e.getCreatedDate().toLocalDateTime().toString() : "";
            // With no created date, two commas keep the date and time columns in place.
            if (eTs.isEmpty()) {
				// no created date, leave date and time empty
				csvLine.append(COMMA).append(COMMA);
            } else {
            // LocalDateTime.toString gives "<date>T10:15:30.123". The date column gets the text
            // before 'T', and the time column gets "10:15:30" with the fraction dropped.
            csvLine.append(COMMA).append(eTs, 0, eTs.indexOf(CHAR_T));									
            if (eTs.indexOf(CHAR_FULL_STOP) != -1) {
				// if there is an fraction of a second, remove it
				csvLine.append(COMMA).append(eTs, eTs.indexOf(CHAR_T) + 1, eTs.lastIndexOf(CHAR_FULL_STOP));				
			} else {
				// No fraction present. When the seconds are also zero, toString gives only
				// "10:15", and that is written as it is.
				csvLine.append(COMMA).append(eTs.substring(eTs.indexOf(CHAR_T) + 1));								
            }
            }
            
            // EVENT USER: user that performed the audited operation
			final String userKey = (e.getContextUserKey() != null) ? e.getContextUserKey() : "";
			// A null user key is passed on as an empty string.
			csvLine.append(COMMA).append(getUsernameFromKey(userKey));    
			
			// TYPE: Operation Type
			final String rawOperationType = e.getOperationType() != null ? e.getOperationType() : "";
			csvLine.append(COMMA).append(rawOperationType.replace(COMMA, SPACE));
			
			// EVENT OUTCOME
			final String rawEventOutcome = (e.getEventOutcome() != null ? e.getEventOutcome() : "");
			csvLine.append(COMMA).append(rawEventOutcome.replace(COMMA, SPACE));
			
			// SPACE KEY
			final String rawSpaceKey = e.getSpaceKey() != null ? e.getSpaceKey() : "";
			csvLine.append(COMMA).append(rawSpaceKey);
			
			// SPACE NAME
			csvLine.append(COMMA).append(rawSpaceKey.replace(COMMA, SPACE));
			
			// GROUP NAME
			final String rawGroupName = (e.getGroupName() != null) ? e.getGroupName() : "";
			csvLine.append(COMMA).append(rawGroupName.replace(COMMA, SPACE));	
			
            // USER NAME + FULL NAME
			ConfluenceUser contextUser = null;
			if (e.getContextUserKey() != null) {
				// When no user is found for the key, the two name columns are left empty below.
				contextUser = getUserAccessor().getUserByKey(new UserKey(e.getContextUserKey()));
			}
			if (contextUser != null) {
				csvLine.append(COMMA).append(contextUser.getName().replace(COMMA, SPACE));							
				final String fullName = contextUser.getFullName();
				if (fullName != null) {
					csvLine.append(COMMA).append(fullName.replace(COMMA, SPACE));						
				} else {
					// Keeps the column count when the user has no full name.
					csvLine.append(COMMA);
				}
			} else {
				csvLine.append(COMMA).append(COMMA);
			}
			csvLine.append(CRLF);
		    // Data rows are always encoded as UTF-8.
		    os.write(csvLine.toString().getBytes(StandardCharsets.UTF_8));	
		}	    
	    
	}

    /**
     * @return array of CSUM Operations
     */
    public ICSUMActiveObjectService.CSUMOperationType[] getOperations() {
        return ICSUMActiveObjectService.CSUMOperationType.values();
    }

    /**
     * 
     * @return the base context path
     */
    public String getContextPath() {
        return this.settingsManager.getGlobalSettings().getBaseUrl();
    }

    public boolean isDcReadOnly() {
        // Tells the view whether the instance is in read-only access mode.
        return fAccessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    public void setAccessModeCompatService(AccessModeCompatService vAccessModeCompatService) {
        fAccessModeCompatService = vAccessModeCompatService;
    }
}
