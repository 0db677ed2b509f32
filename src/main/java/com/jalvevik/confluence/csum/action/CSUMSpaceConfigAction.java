/*
 * Struts action behind a space's CSUM admin screen. It prepares the screen for viewing, deletes
 * old audit history, and serves two CSV downloads: the space's audit events and the members of
 * chosen space groups. Both downloads are written to a temporary file in the CSUM shared-home
 * folder, read back into the servlet response, and then deleted. Group export needs the request
 * setters to fill the space key, group list and separator before doExportGroups runs, and it
 * records an exportGroups audit entity for its outcome. setBootstrapManager must have run before
 * either export, because it creates the file helper.
 */
package com.jalvevik.confluence.csum.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.search.page.Pager;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Space admin action whose views call the public getters and helpers here, and whose do* methods
 * handle the export and history requests.
 */
public class CSUMSpaceConfigAction extends AbstractCSUMSpaceAction
{
    private static final long serialVersionUID = -2986683032211589835L;
    private static final Logger LOG = LoggerFactory.getLogger(CSUMSpaceConfigAction.class);

    /**
     * Ends the header line and every audit data row, so rows use CRLF whatever the platform.
     */
    private static final String CRLF = "\r\n";
    private static final String CSUM = "csum";
    private static final String CSV = "csv";
    private static final String GROUPS = "Groups";
    private static final String COMMA = ",";
    private static final String COLON = ":";
    private static final String SEMI_COLON = ";";
    /**
     * Escaped form of the pipe, used because String.split treats its argument as a regular
     * expression.
     */
    private static final String PIPE_STRING = "\\|";
    private static final char PIPE_CHAR = '|';
    private static final String QUOTE = "\"";

    public static final String SPACE = " ";
    public static final char CHAR_T = 'T';
    public static final char CHAR_FULL_STOP = '.';

    private File fConfluenceLocalHome;
    private transient AccessModeCompatService fAccessModeCompatService;

    /**
     * Built only in setBootstrapManager, so either export fails on a null helper if the bootstrap
     * manager was never injected.
     */
    private transient CSUMFileUtil fCSUMFileUtil;

    /**
     * The header quotes all eleven column names. Data rows are not quoted, so writeSpaceEventData
     * swaps commas for spaces in text fields to keep eleven columns.
     */
    private static final String CSV_LINE =
            "\"EV_ID\"" + COMMA +
            "\"EV_DATE\"" + COMMA +
            "\"EV_TIME\"" + COMMA +
            "\"EV_USER\"" + COMMA +
            "\"EV_TYPE\"" + COMMA +
            "\"EV_OUTCOME\"" + COMMA +
            "\"SPACE_KEY\"" + COMMA +
            "\"SPACE_NAME\"" + COMMA +
            "\"GROUP_NAME\"" + COMMA +
            "\"USER_NAME\"" + COMMA +
            "\"USER_FULLNAME\"" + CRLF;

    /**
     * Filled from request parameters by the setters below and read by doExportGroups and both
     * audit-event helpers.
     */
    private String fCurrentSpaceKey;
    private String fGroupsToExport;
    private String fChosenChar;

    /**
     * The bootstrap manager is not kept; it only builds the CSUMFileUtil that resolves the
     * shared-home csum folder for temporary files.
     */
    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        fCSUMFileUtil = new CSUMFileUtil(bootstrapManager);
    }

    public void setAccessModeCompatService(AccessModeCompatService compatService) {
        this.fAccessModeCompatService = compatService;
    }

    /**
     * Renders the view only when the licence is valid; otherwise it returns ERROR without looking
     * at the space or user.
     */
    public String doDefault() {
        LOG.debug("CSUMSpaceConfigAction.doDefault() called");
        LOG.debug("request uri: " + ServletActionContext.getRequest().getRequestURI());
        String result = null;
        if(isLicenseValid()) {
            result = setupForView();
        } else {
            result = ERROR;
        }
        return result;
    }
    
    /**
     * Always returns SUCCESS. A missing space or user adds a localised action error for the view
     * to show instead of changing the result.
     */
    private String setupForView() {
        String ret = SUCCESS;
        if(getSpace() == null) {
            LOG.warn("Space was null");
            List<String> result = new ArrayList<String>();
            result.add(getText("csum.display.alert.invalid.space.key"));
            setActionErrors(result);
        } else if(getAuthenticatedUser() == null) {
            LOG.warn("RemoteUser was null");
            List<String> result = new ArrayList<String>();
            result.add(getText("csum.display.alert.invaliduser"));
            setActionErrors(result);
        }
        return ret;
    }

    /**
     * Encodes as UTF-8 for values that views put into URLs; for example "a b&c" becomes "a+b%26c".
     */
    public String urlEncode(String param) throws UnsupportedEncodingException {
        return URLEncoder.encode(param, StandardCharsets.UTF_8.name());
    }

    public List<Space> getAllSpaces() {
        return fSpaceManager.getAllSpaces();
    }

    @Override
    public String formatDate(Timestamp t) {
        return t.toGMTString();
    }

    /**
     * Looks up the user by key and uses that user's profile picture. An external picture is
     * swapped for the built-in default icon path, so only local URIs are returned.
     */
    public String getUserAvatarUrlByKey(String userKey) {
        UserAccessor ua = getUserAccessor();
        ConfluenceUser u = ua.getUserByKey(new UserKey(userKey));
        ProfilePictureInfo userProfilePicture = ua.getUserProfilePicture(u);
        String ret;
        if(userProfilePicture.isExternal()){
            ret = "/images/icons/profilepics/default.png";
        }
        else{
            ret = userProfilePicture.getUriReference();
        }
        return ret;
    }

    /**
     * Same avatar rule as getUserAvatarUrlByKey, but the user is found by user name.
     */
    public String getUserAvatarUrlByName(String username) {
        UserAccessor ua = getUserAccessor();
        ConfluenceUser u = ua.getUserByName(username);
        ProfilePictureInfo userProfilePicture = ua.getUserProfilePicture(u);
        String ret;
        if(userProfilePicture.isExternal()){
            ret = "/images/icons/profilepics/default.png";
        }
        else{
            ret = userProfilePicture.getUriReference();
        }
        return ret;
    }

    /**
     * Joins the site base URL with the logo's download path to give an absolute URL for the space
     * logo.
     */
    public String getSpaceAvatarUrl(String spaceKey) {
        String baseUrl = getGlobalSettings().getBaseUrl();
        return baseUrl + fSpaceManager.getLogoForSpace(spaceKey).getDownloadPath();
    }

    public String getBaseUrl() {
        return getGlobalSettings().getBaseUrl();
    }

    /**
     * Uses the single-argument URLEncoder overload, which encodes with the platform default
     * charset instead of the UTF-8 that urlEncode uses.
     */
    public String urlEscapeText(String param) {
        return URLEncoder.encode(param);
    }

    /**
     * True when the user accessor finds a group with this name.
     */
    public boolean isGroupExists(String groupName) {
        Group aGroup = getUserAccessor().getGroup(groupName);
        return aGroup != null ? true : false;
    }


    /**
     * Delete old CSUM audit history for this space
     */
    public String doDeleteOldHistory() {
        // Check permissions and return error if not valid for this user
        String ret = ERROR;
        // Only global administrators and administrators of this space may delete. Records older
        // than the service's default retention period are removed.
        LOG.info("Deleting old CSUM audit history");
        Space aSpace = getSpace();
        if(space != null) {
            ConfluenceUser currentUser = getAuthenticatedUser();
            // Are we a global admin? If not, check if we are an admin for the specified space.
            if( fPermissionManager.isConfluenceAdministrator(currentUser) ||
                fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, aSpace)) {
                // Remove old audit info for the current space
                int deleted = this.fAos.deleteAuditEntities(aSpace, ICSUMActiveObjectService.DEFAULT_RETENTION_PERIOD);
                // The service returns -1 when deletion is turned off in the CSUM config, so only
                // other counts mean success.
                if(deleted != -1) {
                    LOG.debug("Deleted " + deleted + " records");
                    ret = SUCCESS;
                } else {
                    addActionError("Deleting space audit history is disabled in your CSUM config");
                    LOG.debug("Deleting space audit history is disabled in your CSUM config");
                }
            } else {
                addActionError("User is not a global admin or a space admin: " + aSpace.getKey());
            }
        }

        return ret;
    }

    /**
     * Returns SUCCESS, with any errors as action errors, when it cannot export. It returns null
     * after the CSV has been streamed to the response.
     */
    public String doGenerateCsvAuditReport() {
        String ret = SUCCESS;

        Space aSpace = getSpace();
        if( aSpace == null ) {
            return ret;
        }

        ConfluenceUser currentUser = getAuthenticatedUser();
        // Callers need to be global admins or admins of this space to export.
        boolean isNotAuthed = !fPermissionManager.isConfluenceAdministrator(currentUser) &&
                                !fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, aSpace);
        // Personal spaces are exported only when the CSUM config allows personal spaces. When they
        // are refused, no error is added and SUCCESS is returned.
        boolean isPersonalAndNotPermitted = aSpace.isPersonal() && !getConfig().isPersonalSpaceAllowed();
        if (!isNotAuthed && !isPersonalAndNotPermitted) {
            LOG.debug("doGenerateCsvAuditReport - UPDATE");
            File f = null;
            try {
                // Creates a temporary file with prefix "csum" and extension "csv" in the
                // shared-home csum folder.
                f = fCSUMFileUtil.createFileWithinConfluenceSharedHomeCsumFolder(CSUM, CSV);
                if (f != null) {
                    if (!f.exists()) {
                        LOG.error("Unable to create temp file (check local home permissions) : " + f.getAbsolutePath());
                    } else {
                        writeDataToFile(aSpace, f);
                        // The header row is always written, so a zero length means writing failed.
                        // In that case the response is left alone and SUCCESS stays the result.
                        if(f.length() > 0) {
                            ret = writeOutResponse(aSpace, f);
                        }
                    }
                } else {
                    LOG.error("Error writing csv audit data. File is null");
                }

            } catch (IOException e) {
                LOG.error("Error writing csv audit data", e);
            } finally {
                // Runs whether or not streaming worked, so no audit export is left in the shared
                // home.
                if(f != null) {
                    try {
                        Files.delete(f.toPath());
                    } catch (IOException e) {
                        f.getAbsolutePath();
                        LOG.error("Unable to delete temp csv audit file: " + f.getAbsolutePath(), e);
                    }
                }
            }
        } else {
            // Only the missing-permission case adds an error message.
            if(isNotAuthed) {
                addActionError("User is not a global admin or a space admin: " + aSpace.getKey());
            }
        }

        return ret;
    }

    /**
     * Writes the header first and then one row per stored audit event for the space. The
     * try-with-resources closes the stream, so the file is complete before its length is checked.
     */
    private void writeDataToFile(Space aSpace, File f) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            // Add the headers for the CSV in the generated file
            addSpaceEventHeaders(fos);

            // Grab all the audit events for the current space from our DB
            CSUMAuditEntity[] spaceEvents = fAos.getAuditEvents(aSpace);
            // With no events the file holds only the header line, which is still downloaded.
            if (spaceEvents != null && spaceEvents.length > 0) {
                LOG.debug("Processing " + spaceEvents.length + " events from Space: " + (aSpace != null ? (aSpace.getKey() != null ? aSpace.getKey() : "null") : "null" ));
                writeSpaceEventData(fos, spaceEvents);
            } else {
                LOG.debug("No audit events found for Space: " + (aSpace != null ? (aSpace.getKey() != null ? aSpace.getKey() : "null") : "null" ));
            }
        }
    }

    /**
     * Reads the whole file into memory so the exact byte count can be sent as the Content-Length
     * before the body.
     */
    private String writeOutResponse(Space aSpace, File f) {
        // Write out the file contents to the servlet response output stream
        HttpServletResponse response =  ServletActionContext.getResponse();
        String ret;
        try (FileInputStream fis = new FileInputStream(f); OutputStream os = response.getOutputStream()) {
            byte[] data = IOUtils.toByteArray(fis);
            // The file name is built from the upper-cased space key and the current local
            // date-time, with colons replaced by underscores because many file systems forbid
            // them. For example, a time of 10:15:30.5 appears as 10_15_30.5.
            String filename = "csum-auditing-" + aSpace.getKey().toUpperCase() + "-" +
                              new Timestamp(System.currentTimeMillis()).
                                              toLocalDateTime().toString().replace(":", "_").
                              concat(".csv");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            response.setContentType("text/csv");
            response.setContentLength(data.length);
            response.setStatus(HttpServletResponse.SC_OK);
            os.write(data);
            os.flush();
            // Null tells Struts to render no result, because the response body has already been
            // written.
            ret = null;
        } catch (IOException e) {
            LOG.error("A problem occurred during Auditing CSV export", e);
            // Falls back to the normal view when the download could not be written.
            ret = SUCCESS;
        }
        return ret;
    }

    /** 
     * Add the headers line for the CSVs Space audit events
     */ 
    private void addSpaceEventHeaders(FileOutputStream fos) throws IOException {
        fos.write(CSV_LINE.getBytes());
    }

    /**
     * Process all audit data for the current space and write the event entries to the specified
     * OutputStream.
     */
    private void writeSpaceEventData(OutputStream os, CSUMAuditEntity[] spaceEvents) throws IOException {
        
        // Writes each event as an eleven-column row encoded as UTF-8, in the order the service
        // returned the events.
        for (CSUMAuditEntity e : spaceEvents) {
            StringBuilder csvLine = new StringBuilder();
            // EV_ID is the entity's numeric ID, written without quotes.
            csvLine.append(e.getID());

            // Sort out the date from time...
            String eTs = e.getCreatedDate() != null ? e.getCreatedDate().toLocalDateTime().toString() : "";
            // Date
            csvLine.append(COMMA).append(eTs.substring(0, eTs.indexOf(CHAR_T)));
            // Time
            if(eTs.indexOf(CHAR_FULL_STOP) != -1) { // have millis, so split using: .
                // LocalDateTime text such as "…T10:15:30.500" gives the time "10:15:30": the text
                // after the 'T' is taken, and the fraction after the last full stop is dropped.
                csvLine.append(COMMA).append(eTs.substring(eTs.indexOf(CHAR_T) + 1, eTs.lastIndexOf(CHAR_FULL_STOP)));
            } else {
                // Without a fraction the text after the 'T' is used as it is. LocalDateTime omits
                // zero seconds, so a value at 10:15:00 gives "10:15".
                csvLine.append(COMMA).append(eTs.substring(eTs.indexOf(CHAR_T) + 1));
            }
            // EV_USER
            String userKey = e.getContextUserKey() != null ? e.getContextUserKey() : "";
            // Get the user name from the user key
            csvLine.append(COMMA).append(getUsernameFromKey(userKey));
            // EV_TYPE
            String rawOperationType = e.getOperationType() != null ? e.getOperationType() : "";
            // Commas are replaced by spaces because rows are unquoted, and an embedded comma would
            // shift every later column.
            csvLine.append(COMMA).append(rawOperationType.replace(COMMA, SPACE));
            // EV_OUTCOME
            String rawEventOutcome = e.getEventOutcome() != null ? e.getEventOutcome() : "";
            csvLine.append(COMMA).append(rawEventOutcome.replace(COMMA, SPACE));
            // SPACE_KEY
            String rawSpaceKey = e.getSpaceKey() != null ? e.getSpaceKey() : "";
            csvLine.append(COMMA).append(rawSpaceKey);
            // SPACE_NAME (the space key is written here)
            String rawSpaceName = rawSpaceKey;
            csvLine.append(COMMA).append(rawSpaceName.replace(COMMA, SPACE));
            // GROUP_NAME
            String rawGroupName = e.getGroupName() != null ? e.getGroupName() : "";
            csvLine.append(COMMA).append(rawGroupName.replace(COMMA, SPACE));
            // Resolve context user for event entries
            ConfluenceUser contextUser = null;
            // The user lookup is skipped when the event has no context user key, which leaves the
            // user null.
            if(e.getContextUserKey() != null) {
                contextUser = getUserAccessor().getUserByKey(new UserKey(e.getContextUserKey()));
            }
            // Both user columns are filled only when the key resolves to a user. A null full name
            // still adds its comma, so the column count stays eleven.
            if(contextUser != null) {
                // USER NAME
                csvLine.append(COMMA).append(contextUser.getName().replace(COMMA, SPACE));
                // USER FULL NAME
                String fullName = contextUser.getFullName();
                if(fullName != null) {
                    csvLine.append(COMMA).append(fullName.replace(COMMA, SPACE));
                } else {
                    csvLine.append(COMMA);
                }
            } else {
                // Use empty values as no user available
                csvLine.append(",,");
            }
            // Line end
            csvLine.append(CRLF);

            // Write output
            os.write(csvLine.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Offers the views every audit operation type in enum declaration order.
     */
    public ICSUMActiveObjectService.CSUMOperationType[] getOperations(){
        return ICSUMActiveObjectService.CSUMOperationType.values();
    }

    /**
     * True when the instance is in read-only access mode, which the views can use to hide actions
     * that change data.
     */
    public boolean isDcReadOnly() {
        return fAccessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    /**
     * When getNulled returns null, the earlier key is kept and not cleared.
     */
    public void setCurrentSpace( String value )
    {
        String s = getNulled(value);
        if( s != null )
        {
            fCurrentSpaceKey = s;
        }
    }

    /**
     * The value is URL-decoded and then HTML-unescaped, so "dev%2Cops" becomes "dev,ops" and
     * "&amp;" becomes "&". A '+' in the raw value decodes to a space.
     */
    public void setGroupsToExport( String value )
    {
        String s = getNulled(value);
        if( s != null )
        {
            try {
                // If decoding throws, s keeps whatever value it had reached and is still stored.
                s = URLDecoder.decode(s, StandardCharsets.UTF_8.name());
                s = StringEscapeUtils.unescapeHtml4(s);
            } catch (UnsupportedEncodingException e) {
                LOG.error("UnsupportedEncodingException when decoding groups to export: ", e.getLocalizedMessage());
            }
            fGroupsToExport = s;
        }
    }

    /**
     * Decoded like the group list. The result is both the separator for splitting the selected
     * groups and the column separator in the exported rows.
     */
    public void setChosenChar( String value )
    {
        String s = getNulled(value);
        if( s != null )
        {
            try {
                s = URLDecoder.decode(s, StandardCharsets.UTF_8.name());
                s = StringEscapeUtils.unescapeHtml4(s);
            } catch (UnsupportedEncodingException e) {
                LOG.error("UnsupportedEncodingException when decoding chosen character: ", e.getLocalizedMessage());
            }
            fChosenChar = s;
        }
    }

    /**
     * Always returns SUCCESS. When an export succeeds, the CSV has already been written to the
     * response and the view result follows it.
     */
    public String doExportGroups(){

        final ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        // The global file-export switch is checked before the licence or parameters; when it is
        // on, only a failed audit event is recorded.
        if(cachedConfig != null)
        {
            final boolean disableFileExport = cachedConfig.getDisableFileExport();
            if(disableFileExport)
            {
                createFailedGroupExportAuditEvent();
                LOG.error("Allwo File Import is disabled in your global CSUM config.");
                return SUCCESS;
            }
        }

        // Requires a valid licence, a space key and a non-empty group list. The separator is
        // optional.
        if(isLicenseValid() && fCurrentSpaceKey != null && fGroupsToExport != null && !fGroupsToExport.isEmpty()){
            //set value of chosen char to ',' if it is null
            if(fChosenChar == null){
                // Without a chosen separator, both the split and the exported rows use a comma.
                fChosenChar = COMMA;
            }
            Space currentSpace = this.fSpaceManager.getSpace(fCurrentSpaceKey);
            if(currentSpace != null){
                List<Space> spacesCurrentUserIsAdminOf = fCsumPermissionUtil.getSpacesAsSpaceAdminForUser();
                // The user must be a space admin of this exact space, as returned by the
                // permission utility, for the export to go ahead.
                if(spacesCurrentUserIsAdminOf.contains(currentSpace)) {
                    //create array list of strings that contain groups that will be exported
                    ArrayList<String> finalSpaceGroupsToExport = gatherGroupsToExport(currentSpace);
                    
                    // Empty when none of the selected names match a group of the space.
                    if(!finalSpaceGroupsToExport.isEmpty()){
                        //create the data for export
                        StringBuilder sb = createDataForGroupExport(finalSpaceGroupsToExport);

                        // Empty data means the matched groups have no members, or an
                        // EntityException came before the first row.
                        if(sb.length() != 0) {
                            //method that creates the csv file for user to download
                            createGroupExportCsv(sb);
                            //create log that there is data to export
                            LOG.debug("Creating export data");
                        }
                        else{
                            //create audit event that indicates failed exporting of groups
                            createFailedGroupExportAuditEvent();
                            //create log that there is no data to export
                            LOG.debug("No data to export");
                        }
                    }
                    else{
                        createFailedGroupExportAuditEvent();
                        LOG.error("There were no groups selected or containing users to export");
                    }
                }
                else{
                    createFailedGroupExportAuditEvent();
                    LOG.error("Current user is not an admin of current space with space key: "+fCurrentSpaceKey);
                }
            }else{
                createFailedGroupExportAuditEvent();
                LOG.error("Could not find space with space key: "+fCurrentSpaceKey);
            }
        }
        else{
            createFailedGroupExportAuditEvent();
            LOG.error("Either your license is invalid, spcae key can not be found or there are no groups to export");
        }
        return SUCCESS;
    }

    /**
     * Selected names are matched case-insensitively against the space's cached groups, and the
     * space's own spelling and order are kept. With space groups [Dev, QA] and the input "qa,ops",
     * the result is [QA]: "ops" is not a space group, so it is dropped. Each space group is added
     * at most once.
     */
    private ArrayList<String> gatherGroupsToExport(Space currentSpace) {
        ArrayList<String> finalSpaceGroupsToExport = new ArrayList<>();
        //create array of strings that contain all of the groups in a space
        String[] spaceGroups = fCacheManager.getCachedSpaceGroups(currentSpace);
        //create array of strings that contain the groups selected by the user
        String[] selectedGroups;
        // A bare "|" passed to split is a regex that splits between every character, so the
        // escaped form is used just for splitting. The field is then reset to the literal pipe so
        // the exported rows show "|".
        if (fChosenChar.equalsIgnoreCase("|")) {
            fChosenChar = PIPE_STRING;
            selectedGroups = fGroupsToExport.split(fChosenChar);
            fChosenChar = String.valueOf(PIPE_CHAR);
        } else {
            selectedGroups = fGroupsToExport.split(fChosenChar);
        }
        //iterate through all groups in space
        for (String group : spaceGroups) {
            //iterate through groups selected by user for export
            for (String selectedGroup:selectedGroups) {
                //check if space group matches selected group
                if(group.equalsIgnoreCase(selectedGroup)) {
                    //add group to final export array list
                    finalSpaceGroupsToExport.add(group);
                    // break out of loop
                    break;
                }
            }
        }
        // Order follows the space's group array, not the order the user typed.
        return finalSpaceGroupsToExport;
    }

    /**
     * Builds one line per group member, for example "user1,Dev" with a comma separator. A user in
     * two selected groups appears once for each group.
     */
    private StringBuilder createDataForGroupExport(ArrayList<String> finalSpaceGroupsToExport) {
        StringBuilder sb = new StringBuilder();

        try{
            //iterate through each group in final export group data structure
            for(String group:finalSpaceGroupsToExport){
                //get group object from group name
                Group groupObj = this.fGroupManager.getGroup(group);
                //make sure group is not null
                if(groupObj != null){
                    //create pager of members in group
                    Pager<String> groupMembers = this.fGroupManager.getMemberNames(groupObj);
                    //iterate through members within group
                    for(String member:groupMembers) {
                        //append user and group to data
                        sb.append(member).append(fChosenChar).append(group).append(System.lineSeparator());
                    }
                }
            }
        }catch (EntityException e){
            //create failed group export audit event
            createFailedGroupExportAuditEvent();
            //create log saying that entity error occurred
            LOG.error("Entity error when working with groups within current space: ", e.getLocalizedMessage());
        }
    // If an EntityException stops the loop, the rows built so far stay in the builder and are
    // still returned to the caller.
    return sb;
    }


    /**
     * Writes the built rows to a temporary file, streams them as a CSV download and deletes the
     * file. Audit events are recorded along the way.
     */
    private void createGroupExportCsv(StringBuilder sb) {
        File f = null;
        try {
            // For space key DEV the temporary file prefix is "csumDEVGroups".
            String prefix = CSUM + fCurrentSpaceKey  + GROUPS;
            f = fCSUMFileUtil.createFileWithinConfluenceSharedHomeCsumFolder(prefix, CSV);
            if (f != null) {
                if (!f.exists()) {
                    createFailedGroupExportAuditEvent();
                    LOG.error("Unable to create temp file (check local home permissions) : " + f.getAbsolutePath());
                } else {
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        // The data is written only when the builder holds text; otherwise the file
                        // stays empty and the length check below skips the download.
                        if (!sb.toString().isEmpty()) {
                            LOG.debug("Writing out groups and user data");
                            //write data to csv
                            fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        else {
                            LOG.error("There was no data to export... there may be no Groups within the current space or users within these Groups");
                        }
                    }
                    // The download goes to the response only when the file has content, so an
                    // empty file leaves the response untouched.
                    if(f.length() > 0) {
                        // Write out the file contents to the servlet response output stream
                        HttpServletResponse response = ServletActionContext.getResponse();
                        try (FileInputStream fis = new FileInputStream(f); OutputStream os = response.getOutputStream()) {
                            byte[] data = IOUtils.toByteArray(fis);
                            // The file name uses the space key with its case unchanged, unlike the
                            // audit export, and a timestamp with colons turned into underscores.
                            String filename = "csum-" + fCurrentSpaceKey + "-groups-" + new Timestamp(System.currentTimeMillis()).
                                    toLocalDateTime().toString().replace(":", "_").concat(".csv");
                            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
                            response.setContentType("text/csv");
                            response.setContentLength(data.length);
                            response.setStatus(HttpServletResponse.SC_OK);
                            os.write(data);
                            os.flush();
                        } catch (IOException e) {
                            createFailedGroupExportAuditEvent();
                            LOG.error("IOException: ", e);
                        }
                    }
                }
            } else {
                LOG.error("Error writing csv export data. File is null");
            }

        } catch (IOException e) {
            createFailedGroupExportAuditEvent();
            LOG.error("IOException: ", e);
        } finally {
            // Once a temporary file was created, a success audit event is recorded here before the
            // file is deleted. A failed delete adds a failed event as well.
            if (f != null) {
                try {
                    createSuccessGroupExportAuditEvent();
                    Files.delete(f.toPath());
                } catch (IOException e) {
                    createFailedGroupExportAuditEvent();
                    LOG.error("IOException when deleting temp file: " + f.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Records an exportGroups success entity for the space named by fCurrentSpaceKey, which is
     * null if that key no longer resolves. The user comes from the current request thread.
     */
    private void createSuccessGroupExportAuditEvent(){
        Space currentSpace = this.fSpaceManager.getSpace(fCurrentSpaceKey);
        fAos.createAuditEntity(
                ICSUMActiveObjectService.CSUMOperationType.exportGroups,
                ICSUMActiveObjectService.CSUMAuditEventOutcome.success,
                currentSpace,
                null,
                null,
                AuthenticatedUserThreadLocal.getUsername(),
                "Groups were exported",
                null,
                null
        );
    }

    /**
     * Records the matching error outcome with the same space and user lookup. It is also called
     * before any space check, so the space may be null.
     */
    private void createFailedGroupExportAuditEvent(){
        Space currentSpace = this.fSpaceManager.getSpace(fCurrentSpaceKey);
        fAos.createAuditEntity(
                ICSUMActiveObjectService.CSUMOperationType.exportGroups,
                ICSUMActiveObjectService.CSUMAuditEventOutcome.error,
                currentSpace,
                null,
                null,
                AuthenticatedUserThreadLocal.getUsername(),
                "Groups were not exported",
                null,
                null
        );
    }
}
