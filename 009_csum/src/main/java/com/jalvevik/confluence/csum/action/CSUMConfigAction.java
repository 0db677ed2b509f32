/*
 * Serves the plugin's admin configuration pages as a Struts action: it shows the main settings,
 * manages stored LDAP directory configurations and runs audit and cache maintenance. Request
 * parameters reach the action through its setters, each do* method then acts on those fields and
 * returns a result name, or null once it has written the HTTP response itself or the licence check
 * fails. LDAP configs go from the form fields into an LdapItemBean for saving, and from stored
 * entities into LdapDetailsDTO objects for checking. Checks against the LDAP server and the
 * outbound allowlist record their failures in one shared per-request map that the view reads.
 * Audit history is streamed from every space into a temporary CSV file, sent as a download and
 * then deleted.
 */
package com.jalvevik.confluence.csum.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.ldap.DTObuilder;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPHydrationManager;
import com.jalvevik.confluence.csum.ldap.LdapConfigComparator;
import com.jalvevik.confluence.csum.ldap.LdapItemBean;
import com.jalvevik.confluence.csum.ldap.LdapValidator;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the configuration action for the plugin.
 * 
 **/
public class CSUMConfigAction extends AbstractCSUMConfigAction {

    /**
     * Shared by all instances; the action itself holds per-request state in the fields below.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CSUMConfigAction.class);

    /**
     * Logged by all three audit-deletion actions, whether they delete by space or across the
     * instance.
     */
    private static final String DELETING_OLD_AUDIT = "Deleting old CSUM audit history";
    private static final String USER_NOT_GLOBAL_ADMIN = "User is not a global admin";
    /**
     * Classpath folder holding the bundled XML templates that the two create-new-LDAP actions
     * import.
     */
    private static final String LDAP_EXAMPLE_DIR = "csum/ldap-templates";

    /**
     * Passed with CSV to the file utility to name the temporary audit export file it creates.
     */
    private static final String CSUM = "csum";

    private static final String CSV = "csv";

    /**
     * Value an HTML checkbox submits when ticked; the boolean setters compare against it ignoring
     * case.
     */
    private static final String ON = "on";
    /**
     * Row terminator for the audit CSV, used for both the header row and the data rows.
     */
    private static final String CRLF = "\r\n";
    /**
     * Separator used only in the quoted header row; data rows use COMMA, which has the same value.
     */
    private static final String C = ",";
    /**
     * Quote character; only the header cells are wrapped in it, so data cells have commas replaced
     * instead.
     */
    private static final String Q = "\"";
    private static final String COMMA = ",";
    private static final String SPACE = " ";
    /**
     * Not referenced by any method of this class.
     */
    private static final String SPACEKEY = "spacekey";

    /**
     * Action-error key under which every failure of the LDAP XML export is reported.
     */
    private static final String EXPORT_ERROR = "exportError";

    private ICSUMCacheManager fCacheManager;

    /**
     * Space key used by the single-space cache actions, set through setKey after getNulled.
     */
    private String fKey;

    private transient XsrfTokenService fTokenService;

    private transient CrowdDirectoryService fCrowdDirectoryService;

    /**
     * When true, updateLdapConfig contacts the LDAP server before saving and aborts the save if
     * that fails.
     */
    private boolean fLdapValidateOnSave;
    /**
     * Lazily filled by getLDAPConfigurations and kept for the rest of the request; an empty array
     * makes the next call query the store again.
     */
    private transient CSUMLdapConfigEntity[] fLdapConfigs;
    /**
     * Validation failures per LDAP config, each mapping a field or category name to a message;
     * filled by doDefault and both isLdapConfigurationValid methods and never cleared in this
     * class.
     */
    private final transient Map<LdapDetailsDTO, Map<String, String>> fLdapValidationErrors = new HashMap<>();

    /**
     * View flags that tell the template which LDAP screen (edit, create, import or export) to
     * render.
     */
    private boolean fIsEdit = false;
    private boolean fIsCreate;
    private boolean fIsImport;
    private boolean fIsExport;

    /**
     * The fLdap* fields below hold the submitted LDAP form values until buildDto copies them into
     * a bean.
     */
    private String fLdapConfigName;
    private String fLdapHostname;
    private int fLdapPort;
    private boolean fLdapUseSSL;
    private String fLdapUsername;
    private String fLdapPassword;
    private String fLdapBaseDN;
    private String fLdapAdditionalUserDN;
    private String fLdapAdditionalGroupDN;
    private String fLdapAdditionalParams;
    private String fLdapObjectClass;
    private String fLdapObjectFilter;
    private String fLdapUserAttr;
    private String fLdapUserFirstNameAttr;
    private String fLdapUserLastNameAttr;
    private String fLdapUserDisplayNameAttr;
    private String fLdapUserEmailAttr;
    private String fLdapUserPasswordAttr;
    private boolean fLdapUsePagedResults;
    private int fLdapResultsPerPage;
    private int fLdapSearchTimeout;
    private int fLdapConnectionTimeout;
    private String fLdapTestLookupUsername;
    /**
     * Id of the selected LDAP config; 0 means none selected, and every method that uses it first
     * checks it is greater than 0.
     */
    private int fConfigId = 0;
    /**
     * Exposed through isImportOK for the view; the upload action signals success with an
     * importOK=true redirect parameter instead.
     */
    private boolean fImportOK;
    private String fLdapEquivalentDomains;
    private int fSortOrder;
    /**
     * Comma-joined list of directory ids built by setExternalLdapDirectories.
     */
    private String fExtLdapDirectories;
    private boolean fCreateUsersEnabled;
    private transient AccessModeCompatService fAccessModeCompatService;
    private transient OutboundWhitelist fOutboundAllowlist;
    /**
     * Built from the bootstrap manager in setBootstrapManager, so the CSV export depends on that
     * setter having run first.
     */
    private transient CSUMFileUtil fCSUMFileUtil;
    private String fSelectedSpaceKey;

    public void setOutboundWhitelist(OutboundWhitelist outboundWhitelist) {
        this.fOutboundAllowlist = outboundWhitelist;
    }

    public void setXsrfTokenService(XsrfTokenService xsrfTokenService) {
        this.fTokenService = xsrfTokenService;
    }

    public void setICSUMCacheManager(ICSUMCacheManager cacheManager) {
        this.fCacheManager = cacheManager;
    }

    public void setAccessModeCompatService(AccessModeCompatService compatService) {
        this.fAccessModeCompatService = compatService;
    }

    public void setCrowdDirectoryService(CrowdDirectoryService crowdDirectoryService) {
        this.fCrowdDirectoryService = crowdDirectoryService;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {

        // The file utility is created here rather than injected, because it needs the bootstrap
        // manager to locate the shared home folder.
        this.fCSUMFileUtil = new CSUMFileUtil(bootstrapManager);
    }

    public void setSelectedSpaceKey(String key) {
        this.fSelectedSpaceKey = key;
    }

    public String getSelectedSpaceKey() {
        return this.fSelectedSpaceKey;
    }

    @Override
    public String doDefault() {
        // Stays INPUT when isPermitted refuses, so the caller sees the input result instead of the
        // settings page.
        String ret = INPUT;
        LOG.debug("CustomPermissionConfigAction - VIEW");
        CSUMConfigEntity config = this.getConfig();
        if (this.isPermitted()) {
            // Blanks the REST password on the loaded config before the page is rendered.
            config.setJiraRestPassword(null);
            // Loads and sorts the LDAP configs once; the same array is reused by the view through
            // fLdapConfigs.
            this.fLdapConfigs = getLDAPConfigurations();

            // Just for display purposes
            for (int i = 0; i < this.fLdapConfigs.length; i++) {
                CSUMLdapConfigEntity ldapConfig = this.fLdapConfigs[i];
                LdapDetailsDTO dto = new LdapDetailsDTO();
                try {
                    DTObuilder.updateDto(ldapConfig, dto);
                    LdapValidator validator = new LdapValidator(dto, this.fOutboundAllowlist);
                    // Each stored config is checked against the live LDAP server and the outbound
                    // allowlist; a failure does not stop the loop or change the result.
                    validator.validateLdapServer();
                } catch (LDAPException | CommunicationException e) {
                    // Record the validation error
                    Map<String, String> msgs = new HashMap<>();
                    // The error is stored under "allowlist" for this config and also raised as a
                    // page-level action error.
                    msgs.put("allowlist", "LDAP Configuration not valid or allowed: " + e.getLocalizedMessage());
                    this.fLdapValidationErrors.put(dto, msgs);
                    this.addActionError("LDAPException: " + e.getLocalizedMessage());
                }
            }
            // Returned even when some configs failed validation; the errors travel to the view in
            // fLdapValidationErrors.
            ret = "success";
        }
        return ret;
    }

    /**
     * Reads all the Audit events from the entire instance and writes out into a CSV file
     *
     * @return the action result, or null when the CSV was written to the response
     */
    public String doGenerateCsvAuditReport() {

        String ret = "success";
        LOG.debug("doGenerateCsvAuditReport - UPDATE");

        File f = null;
        try {
            // The temp file lives in the shared home csum folder; a null result or a file that
            // does not exist is logged and the action falls back to "success".
            f = this.fCSUMFileUtil.createFileWithinConfluenceSharedHomeCsumFolder(CSUM, CSV);
            if (f != null) {
                if (!f.exists()) {
                    String path = f.getAbsolutePath();
                    LOG.error("Unable to create temp file (check local home permissions) : " + path);
                } else {
                    writeDataToFile(f);

                    // writeOutResponse is only reached when the file has content; otherwise
                    // "success" is returned and the page is rendered.
                    if (f.length() > 0L) {
                        ret = this.writeOutResponse(f);
                    }
                }
            } else {
                LOG.error("Error writing csv audit data. File is null");
            }
        } catch (IOException e) {
            LOG.error("Error writing csv audit data", e);
        } finally {
            if (f != null) {
                try {
                    // Runs in the finally block, so the temporary CSV is removed whether the
                    // download worked, failed or was skipped.
                    Files.delete(f.toPath());
                } catch (IOException e1) {
                    LOG.error("Unable to delete temp csv audit file: " + f.getAbsolutePath(), e1);
                }
            }
        }
        return ret;
    }

    private void writeDataToFile(File f) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {

            // get the Space records and write them out one at a time
            boolean personalSpaceAllowed = this.getConfig().isPersonalSpaceAllowed();

            // first, write out the header row
            this.addSpaceEventHeaders(fos);

            List<Space> allSpaces = this.getSpaceManager().getAllSpaces();
            ICSUMActiveObjectService ao = this.getAo();
            for (Space aSpace : allSpaces) {
                if (aSpace.isPersonal() && !personalSpaceAllowed) {
                    // skip personal spaces if not permitted
                    continue;
                }
                // Events are fetched space by space, so the file grows one space at a time rather
                // than from one query across the instance.
                CSUMAuditEntity[] spaceEvents = ao.getAuditEvents(aSpace);
                if (spaceEvents != null && spaceEvents.length > 0) {
                    LOG.debug("Processing " + spaceEvents.length + " events from Space: "
                            + (aSpace.getKey() != null ? aSpace.getKey() : "null"));
                    // write each event
                    this.writeSpaceEventData(fos, spaceEvents);
                } else {
                    LOG.debug("No audit events found for Space: " + (aSpace.getKey() != null ? aSpace.getKey() : "null"));
                }
            }
        }
    }

    private String writeOutResponse(File f) {
        String ret;
        HttpServletResponse response = ServletActionContext.getResponse();

        // Both streams are closed by try-with-resources; closing the servlet output stream
        // finishes the response.
        try (InputStream fis = new FileInputStream(f); OutputStream os = response.getOutputStream()) {
            // The whole file is read into memory so the exact Content-Length can be set before the
            // body is written.
            byte[] data = IOUtils.toByteArray(fis);
            // Builds the name from the current local date-time; colons in the time part become
            // underscores so the name is valid on file systems that reject ':'.
            String filename = "csum-auditing-"
                    + new Timestamp(System.currentTimeMillis()).toLocalDateTime().toString().replace(":", "_") + "."
                    + CSV;
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            response.setContentType("text/csv");
            response.setContentLength(data.length);
            response.setStatus(HttpServletResponse.SC_OK);
            os.write(data);
            os.flush();
            // Null tells the framework the response is already written, so no view is rendered on
            // top of the download.
            ret = null;
        } catch (IOException e) {
            LOG.error("A problem occurred during Auditing CSV export", e);
            // On an I/O failure "success" is returned so the normal page is shown instead.
            ret = "success";
        }
        return ret;
    }

    private void addSpaceEventHeaders(FileOutputStream fos) throws IOException {
        // Each header cell is quoted, unlike the data rows, which are written unquoted.
        String csvline = Q + "EV_ID" + Q + C + Q + "EV_DATE" + Q + C + Q + "EV_TIME" + Q + C + Q + "EV_USER" + Q + C + Q
                + "EV_TYPE" + Q + C + Q + "EV_OUTCOME" + Q + C + Q + "SPACE_KEY" + Q + C + Q + "SPACE_NAME" + Q
                + C + Q + "GROUP_NAME" + Q + C + Q + "USER_NAME" + Q + C + Q + "USER_FULLNAME" + Q + CRLF;
        fos.write(csvline.getBytes());
    }

    /**
     * Writes one CRLF-terminated UTF-8 row per event, with 11 fields in the header's column order.
     */
    private void writeSpaceEventData(OutputStream os, CSUMAuditEntity[] spaceEvents) throws IOException {
        for (CSUMAuditEntity e : spaceEvents) {
            StringBuilder csvline = new StringBuilder();
            csvline.append(e.getID());

            // A missing created date becomes an empty string before the date and time are split at
            // 'T'.
            String eTs = e.getCreatedDate() != null ? e.getCreatedDate().toLocalDateTime().toString() : "";
            // The date column takes everything before the 'T' separator of the ISO local date-time
            // text.
            csvline.append(COMMA).append(eTs, 0, eTs.indexOf('T')); // date
            // Fractional seconds are cut off: a time part of 10:15:30.123 gives 10:15:30, while
            // one with no '.' is kept whole, e.g. 10:15 when seconds are zero.
            if (eTs.indexOf('.') != -1) {
                csvline.append(COMMA).append(eTs, eTs.indexOf('T') + 1, eTs.lastIndexOf('.')); // time
            } else {
                csvline.append(COMMA).append(eTs.substring(eTs.indexOf('T') + 1)); // time
            }
            
            // Looks up the creator by stored user key; an unknown key gives an empty user column
            // rather than failing the row.
            ConfluenceUser createdBy = this.getUserAccessor().getUserByKey(new UserKey(e.getCreatedByUserKey()));

            csvline.append(COMMA).append(createdBy != null ? createdBy.getName() : ""); // user

            String rawOperationType = e.getOperationType() != null ? e.getOperationType() : "";
            // Data cells are not quoted, so commas inside free text are replaced with spaces to
            // keep the column count fixed.
            csvline.append(COMMA).append(rawOperationType.replace(COMMA, SPACE));
            
            String rawEventOutcome = e.getEventOutcome() != null ? e.getEventOutcome() : "";
            csvline.append(COMMA).append(rawEventOutcome.replace(COMMA, SPACE));
            
            String rawSpaceKey = e.getSpaceKey() != null ? e.getSpaceKey() : "";
            // The SPACE_KEY column keeps the raw key.
            csvline.append(COMMA).append(rawSpaceKey); // Space Key should be parseable, so commas are not replaced
            // The SPACE_NAME column is filled from the same space key, with commas turned into
            // spaces.
            csvline.append(COMMA).append(rawSpaceKey.replace(COMMA, SPACE));

            String rawGroupName = e.getGroupName() != null ? e.getGroupName() : "";
            csvline.append(COMMA).append(rawGroupName.replace(COMMA, SPACE));
            
            // The context user is optional; with no key or no matching user, both user-name
            // columns are written empty.
            ConfluenceUser contextUser = null;
            if (e.getContextUserKey() != null) {
                contextUser = this.getUserAccessor().getUserByKey(new UserKey(e.getContextUserKey()));
            }
            if (contextUser != null) {
                csvline.append(COMMA).append(contextUser.getName());
                String fullname = contextUser.getFullName();
                if (fullname != null) {
                    csvline.append(COMMA).append(fullname.replace(COMMA, SPACE));
                } else {
                    // An empty full-name cell still needs its separator so the row keeps 11
                    // columns.
                    csvline.append(COMMA);
                }
            } else {
                // Two separators stand in for the empty USER_NAME and USER_FULLNAME cells.
                csvline.append(COMMA);
                csvline.append(COMMA);
            }
            csvline.append(CRLF);
            
            // Rows are encoded as UTF-8, while the header uses the platform default encoding.
            os.write(csvline.toString().getBytes(StandardCharsets.UTF_8));
        }

    }

    public String doUpdate() {
        String ret = "success";

        return ret;
    }

    public String doClearCache() {
        // Empties every cache held by the cache manager, with no permission check in this method.
        this.fCacheManager.flushAll();
        return "success";
    }

    /**
     * The argument is not used; the same title is returned for every class name.
     */
    public String getActionName(String fullClassName) {
        return "Configure Custom Space User Management Plugin";
    }

    public List<Space> getSpaces() {
        return this.getSpaceManager().getAllSpaces();
    }

    /**
     * Lists every audit operation type, for the view to offer as choices.
     */
    public ICSUMActiveObjectService.CSUMOperationType[] getOperations() {
        return ICSUMActiveObjectService.CSUMOperationType.values();
    }

    public String doDeleteOldHistory() {
        String ret = null;
        ConfluenceUser currentUser = this.getAuthenticatedUser();
        // Only global Confluence administrators may delete audit history.
        if (this.permissionManager.isConfluenceAdministrator(currentUser)) {
            LOG.info(DELETING_OLD_AUDIT);
            // Passes 30 to the audit service, where doDeleteAllHistory passes 0.
            this.getAo().deleteAllAuditEntities(30);
            ret = "success";
        } else {
            this.addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }
        return ret;
    }

    public String doDeleteAllHistory() {
        String ret;
        ConfluenceUser currentUser = this.getAuthenticatedUser();
        if (this.permissionManager.isConfluenceAdministrator(currentUser)) {
            LOG.info(DELETING_OLD_AUDIT);
            this.getAo().deleteAllAuditEntities(0);
            ret = "success";
        } else {
            this.addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }
        return ret;
    }

    public String doDeleteAllHistoryForSpace() {
        String ret;
        String selectedSpaceKey = this.getSelectedSpaceKey();
        // Fails with an action error when no key was submitted or no space matches it.
        if (selectedSpaceKey != null) {
            Space space = this.getSpaceManager().getSpace(selectedSpaceKey);
            if (space != null) {
                ConfluenceUser currentUser = this.getAuthenticatedUser();
                // Either a global administrator or an administrator of this one space may clear
                // that space's history.
                if (this.fPermissionManager.isConfluenceAdministrator(currentUser) || this
                        .fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, space)) {
                    LOG.info(DELETING_OLD_AUDIT);
                    // The returned count is only used for the log line.
                    int i = this.fAos.deleteAllAuditEntitiesForSpace(space);
                    LOG.info("Completed deletion of " + i + " records for space: " + space.getLowerKey());
                    ret = SUCCESS;
                } else {
                    this.addActionError(USER_NOT_GLOBAL_ADMIN);
                    ret = ERROR;
                }
            } else {
                this.addActionError("No Space found");
                ret = ERROR;
            }
        } else {
            this.addActionError("No Space Key found");
            ret = ERROR;
        }
        return ret;
    }

    public int sizeof(String[] arr) {
        // Helper for the template to get an array's length; a null array throws.
        return arr.length;
    }

    public String encodeGroupName(String groupName) {
        if (groupName != null) {
            // Uses the single-argument URLEncoder.encode, which takes the platform default
            // charset, so a space becomes '+'.
            groupName = URLEncoder.encode(groupName);
        } else {
            // Null becomes the literal text "null", so the template always gets a non-null value.
            groupName = "null";
        }
        return groupName;
    }

    public String doDeleteCachedSpaceGroup() {
        String ret = null;
        ConfluenceUser currentUser = this.getAuthenticatedUser();
        if (this.permissionManager.isConfluenceAdministrator(currentUser)) {
            // An unknown or blank key is ignored, and the result is still "success".
            Space aSpace = this.getSpaceManager().getSpace(this.fKey);
            if (aSpace != null) {
                this.fCacheManager.deleteSpaceGroups(aSpace);
            }
            ret = "success";
        } else {
            this.addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }
        return ret;
    }

    public String doRefreshAllSpaceGroups() {
        String ret = null;
        ConfluenceUser currentUser = this.getAuthenticatedUser();
        if (this.permissionManager.isConfluenceAdministrator(currentUser)) {
            // Every cached space group is dropped first, then each space is looked up again one by
            // one.
            this.fCacheManager.deleteAllSpaceGroups();
            List<Space> allSpaces = this.getSpaceManager().getAllSpaces();
            for (Space aSpace : allSpaces) {
                if (aSpace != null) {
                    // The returned groups are ignored here.
                    this.fCacheManager.getSpaceGroups(aSpace);
                }
            }

            ret = "success";
        } else {
            this.addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }
        return ret;
    }

    public String doRefreshCachedSpaceGroup() {
        String ret = null;
        ConfluenceUser currentUser = this.getAuthenticatedUser();
        if (this.permissionManager.isConfluenceAdministrator(currentUser)) {
            Space aSpace = this.getSpaceManager().getSpace(this.fKey);
            if (aSpace != null) {
                // Delete comes before get, so the following lookup does not return the entry that
                // was just cleared.
                this.fCacheManager.deleteSpaceGroups(aSpace);
                this.fCacheManager.getSpaceGroups(aSpace);
            }
            ret = "success";
        } else {
            this.addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }
        return ret;
    }

    public void setKey(String key) {
        this.fKey = this.getNulled(key);
    }

    public void setGroupName(String groupName) {
    }

    public void setExternalLdapDirectories(String[] values) {
        // Turns the submitted ids into one comma-joined string, e.g. {"3", "7"} becomes "3,7"; an
        // empty array stores null.
        if (values.length == 0) {
            this.fExtLdapDirectories = null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < values.length; j++) {
                sb.append(values[j]);
                if (j + 1 < values.length) {
                    sb.append(',');
                }
            }
            this.fExtLdapDirectories = sb.toString();
        }
    }

    public boolean isEditLdapAction() {
        return this.fIsEdit;
    }

    public boolean isCreateAction() {
        return this.fIsCreate;
    }

    public boolean isImportAction() {
        return this.fIsImport;
    }

    public boolean isExportAction() {
        return this.fIsExport;
    }

    public String doEditLdap() {
        String ret = ERROR;
        // Set before the licence check, so the edit flag is true even when ERROR is returned.
        this.fIsEdit = true;
        if (this.isLicenseValid()) {
            this.fLdapConfigs = this.getLDAPConfigurations();
            ret = SUCCESS;
        }

        return ret;
    }

    public String doUpdateLdap() {
        String ret = ERROR;
        if (this.isLicenseValid()) {
            // Needs a selected config id and a successful save; otherwise ERROR is returned.
            if (this.fConfigId > 0) {
                if (this.updateLdapConfig()) {
                    // Reloads the list after the save so the view shows the updated config.
                    this.fLdapConfigs = this.getLDAPConfigurations();
                    ret = SUCCESS;
                }
            }
        }
        return ret;
    }

    /**
     * Copies every bound form field into a new bean; unset fields keep their defaults, e.g. 0 for
     * ints and null for strings.
     */
    private LdapItemBean buildDto() {
        LdapItemBean dto = new LdapItemBean();
        dto.setAdditionalGroupDN(this.fLdapAdditionalGroupDN);
        dto.setAdditionalParams(this.fLdapAdditionalParams);
        dto.setAdditionalUserDN(this.fLdapAdditionalUserDN);
        dto.setBaseDN(this.fLdapBaseDN);
        dto.setConnectionTimeout(this.fLdapConnectionTimeout);
        dto.setEquivalentMailDomains(this.fLdapEquivalentDomains);
        dto.setHostname(this.fLdapHostname);
        dto.setLdapConfigName(this.fLdapConfigName);
        dto.setObjectClass(this.fLdapObjectClass);
        dto.setObjectFilter(this.fLdapObjectFilter);
        dto.setPassword(this.fLdapPassword);
        dto.setPort(this.fLdapPort);
        dto.setResultsPerPage(this.fLdapResultsPerPage);
        dto.setSearchTimeout(this.fLdapSearchTimeout);
        dto.setTestLookupUsername(this.fLdapTestLookupUsername);
        dto.setUsePagedResults(this.fLdapUsePagedResults);
        dto.setUserDisplayNameAttr(this.fLdapUserDisplayNameAttr);
        dto.setUserEmailAttr(this.fLdapUserEmailAttr);
        dto.setUserFirstNameAttr(this.fLdapUserFirstNameAttr);
        dto.setUserLastNameAttr(this.fLdapUserLastNameAttr);
        dto.setUsername(this.fLdapUsername);
        dto.setUserPasswordAttr(this.fLdapUserPasswordAttr);
        dto.setUsernameAttr(this.fLdapUserAttr);
        dto.setSortOrder(this.fSortOrder);
        dto.setUseSSL(this.fLdapUseSSL);
        dto.setValidateOnSave(this.fLdapValidateOnSave);
        return dto;
    }

    public String doCreateNewAdLdap() throws JAXBException, IOException {
        String ret = null;
        if (this.isLicenseValid()) {
            // Builds a new config from the bundled Active Directory template and selects it
            // through fConfigId.
            String resourceName = "example-ldap-activedirectory.xml";

            String asXml = null;
            try (InputStream resourceAsStream = this.getClass().getClassLoader()
                    .getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName)) {
                if (resourceAsStream != null) {
                    LOG.info("Creating by Active Directory example");
                    asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
                }
            }
            if (asXml == null || asXml.isEmpty()) {
                // A missing or empty template is reported as an action error, but "success" is
                // still returned below.
                this.addActionError("notfound", "The example file could not be found, please raise a bug report");
            } else {
                LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
                // Restoring the XML stores a new entity; its id becomes the selected config.
                CSUMLdapConfigEntity configEntity = pm.restoreLDAPFromXml(asXml);
                this.fConfigId = configEntity.getID();
                // Unlike the Apache variant, this one leaves the view in non-edit mode and returns
                // "success".
                this.fIsEdit = false;
            }
            ret = "success";
        }

        return ret;
    }

    public String doCreateNewApacheLdap() throws JAXBException, IOException {
        String ret = null;
        if (this.isLicenseValid()) {
            String resourceName = "example-ldap-apachedirectory.xml";

            String asXml = null;
            try (InputStream resourceAsStream = this.getClass().getClassLoader()
                    .getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName)) {
                if (resourceAsStream != null) {
                    asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
                }
            }
            if (asXml == null || asXml.isEmpty()) {
                this.addActionError("notfound", "The example file could not be found, please raise a bug report");
            } else {
                LOG.info("Creating by Apache Directory example");
                LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
                // Same steps as the Active Directory variant, but edit mode is switched on and
                // INPUT is returned so the new config opens for editing.
                CSUMLdapConfigEntity configEntity = pm.restoreLDAPFromXml(asXml);
                this.fConfigId = configEntity.getID();
                this.fIsEdit = true;
            }
            ret = INPUT;
        }
        return ret;
    }

    public boolean isImportOK() {
        return this.fImportOK;
    }

    public String doImport() {
        String ret = null;
        if (this.isLicenseValid()) {
            // Only switches the view into import mode; the file itself is handled by
            // doUploadLdapXML.
            this.fIsImport = true;
            ret = INPUT;
        }

        return ret;
    }

    public String doUploadLdapXML() {

        // Without a valid licence nothing is read and null is returned.
        if (!this.isLicenseValid()) {
            return null;
        } 

        String ret = null;
        try {
            // Each failed precondition is thrown as a FileUploadException, so all of them end in
            // the common catch block below.
            if (!ServletFileUpload.isMultipartContent(getCurrentRequest())) {
                throw new FileUploadException("Request does not contain multipart content");
            }

            ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
            HttpSession session = getCurrentSession();

            if (session == null) {
                throw new FileUploadException("HTTP session was found to be null");
            }

            // The uploaded parts are stored through a DiskFileItemFactory.
            List<FileItem> fileItems = fileUpload.parseRequest(getCurrentRequest());

            // Only the first part is used, and it must be a file rather than a plain form field.
            if (fileItems.isEmpty() || fileItems.get(0).isFormField()) {
                throw new FileUploadException("No file was found as a result of parsing request");
            }

            DiskFileItem fileItem = (DiskFileItem) fileItems.get(0);
            String asXml;
            try (InputStream inputStream = fileItem.getInputStream()) {
                asXml = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            }
            if (asXml != null && asXml.length() != 0) {
                LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
                // Stores the uploaded config, then redirects to the config page with
                // importOK=true; null is returned because the redirect already completed the
                // response.
                pm.restoreLDAPFromXml(asXml);
                ServletActionContext.getResponse().sendRedirect("viewconfig.action?importOK=true");
            } else {
                addActionError("upload", "The upload was empty, unable to import.");
            }
        } catch (Exception e) {
            this.addActionError("uploadLdapFail",
                    "Failed to upload the LDAP Config, something went wrong: " + e.getLocalizedMessage());
            if (e.getCause() != null) {
                this.addActionError("uploadFailCause", "Caused by: " + e.getCause().getLocalizedMessage());
            }
            ret = SUCCESS;
        }
        return ret;
    }

    public String doExportLdap() {
        String ret = null;
        if (this.isLicenseValid()) {
            CSUMLdapConfigEntity ldapConfig = this.getLdapConfig();

            LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
            try {
                // Serialises the selected config to XML; a JAXB failure is caught below and
                // reported as an action error.
                String xmlData = pm.exportLDAPAsXml(ldapConfig);
                if (xmlData != null) {
                    byte[] data = xmlData.getBytes();
                    HttpServletResponse response = ServletActionContext.getResponse();

                    // The download name carries the config id, e.g. csum-ldap-5.xml for id 5.
                    String filename = "csum-ldap-" + ldapConfig.getID() + ".xml";

                    response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
                    response.setContentType("application/octet-stream");
                    response.setContentLength(data.length);
                    response.setStatus(HttpServletResponse.SC_OK);
                    try (OutputStream os = response.getOutputStream()) {
                        os.write(data);
                        os.flush();
                        // The redirect is only attempted if the container has not yet committed
                        // the response after the body was flushed.
                        if (!response.isCommitted()) {
                            response.sendRedirect("viewconfig.action");
                        }
                    } catch (IOException e) {
                        LOG.error("doExport failed due to an IOException: " + e.getLocalizedMessage(), e);
                        this.addActionError(EXPORT_ERROR,
                                "A problem occurred during LDAP XML export (" + e.getLocalizedMessage()
                                        + ") , please check the logs and raise an issue");
                        // Errors are returned as SUCCESS with an action error so the page renders
                        // again; a successful download returns null.
                        ret = SUCCESS;
                    }
                } else {
                    this.addActionError(EXPORT_ERROR,
                            "Unable to generate LDAP export XML, please check the logs and raise an issue");
                    ret = SUCCESS;
                }
            } catch (JAXBException e) {
                LOG.error("doExport failed due to a JAXBException: " + e.getLocalizedMessage(), e);
                this.addActionError(EXPORT_ERROR, e.getLocalizedMessage());
                ret = SUCCESS;
            }
        }
        return ret;
    }

    public String doDeleteLdap() {
        String ret = null;
        if (this.isLicenseValid()) {
            // A config that is currently active is not deleted; nothing is reported and SUCCESS is
            // still returned.
            if (this.fConfigId > 0 && !isLdapConfigActive(this.fConfigId)) {
                CSUMLdapConfigEntity toDelete = this.getAo().getLdapConfigById(this.fConfigId);
                if (toDelete != null) {
                    this.getAo().delete(toDelete);
                } else {
                    String msg = "doDelete failed for entity#" + this.fConfigId + ", not found.";
                    LOG.error(msg);
                    this.addActionError("deleteError", msg);
                }
            }
            ret = SUCCESS;
        }
        return ret;
    }

    /**
     * Duplicate LDAP Config
     * @return action
     */
    public String doCopyLdap() {
        String ret = null;
        if (this.isLicenseValid()) {
            if (this.fConfigId > 0) {
                // The copy is made by the audit/config service from the stored id; nothing happens
                // when no id is selected.
                this.getAo().copyLdapConfig(this.fConfigId);
            }
            ret = SUCCESS;
        }
        return ret;
    }

     /**
     * Does any LDAP configurations exist yet?
     * @return true if there are some items, false otherwise.
     */
    public boolean hasLdapConfigs() {
        // Reads only the already loaded field and never triggers a load, so it is false before
        // getLDAPConfigurations has run.
        return !(this.fLdapConfigs == null || this.fLdapConfigs.length == 0);
    }

    public boolean isLdapConfigurationValid(CSUMLdapConfigEntity config) {
        boolean ret = false;
        // Logs the whole entity through its toString at info level on every call.
        LOG.info("isLdapConfigurationValid: " + (config != null ? config : "null"));

        if (config != null) {
            LdapDetailsDTO dto = new LdapDetailsDTO();
            try {
                DTObuilder.updateDto(config, dto);
                LdapValidator validator = new LdapValidator(dto, this.fOutboundAllowlist);
                // A server or allowlist failure here skips the detailed checks below and stores an
                // "allowlist" error for this config.
                validator.validateLdapServer();
                // After the server check passes, the detailed field checks run with the entity's
                // additional params.
                ret = isLdapConfigurationValid(dto, config.getAdditionalParams());
            } catch (LDAPException | CommunicationException e) {
                // Record the validation error
                Map<String, String> msgs = new HashMap<>();
                msgs.put("allowlist", "LDAP Configuration not valid or allowed: " + e.getLocalizedMessage());
                this.fLdapValidationErrors.put(dto, msgs);
            }
        }
        return ret;
    }

    /**
     * Is the current LDAP configuration valid?
     * @param dto the LdapDetailsDTO config to validate
     * @param additionalParams additional parameters, used for initialising the config, if the dto was constructed on the fly
     * @return true if the config passed validation, false otherwise.
     */
    public boolean isLdapConfigurationValid(LdapDetailsDTO dto, String additionalParams) {
        // Builds a log line that tolerates a null dto, name, host and port, printing "null" or "0"
        // in their place.
        LOG.info("isLdapConfigurationValid: " + (dto != null ? dto : "null") + " for [" + (dto != null
                ? (dto.getLdapConfigName() != null ? dto.getLdapConfigName() : "null") : "null")
                + "] : " + (dto != null ? (dto.getLdapHostname() != null ? dto.getLdapHostname() : "null") : "null")
                + ":" + (dto != null ? ((dto.getLdapPort() != 0) ? dto.getLdapPort() : "0") : "null"));
        Map<String, String> errors = new HashMap<>();
        boolean isValid = false;

        if (dto != null) {
            Properties p = new Properties();

            if (additionalParams != null) {
                try {
                    // Additional params are read in Java properties format, e.g. "a=1\nb=2"
                    // becomes the map {a=1, b=2}; a load failure is recorded but checking goes on.
                    p.load(new StringReader(additionalParams));
                    LOG.info("Loaded " + p.size() + " values from additional params");
                } catch (IOException e) {
                    LOG.error("Unable to load ldap additional parameters as a property file: " + e.getLocalizedMessage(), e);
                    errors.put("ldap", "Unable to load additional params: " + e.getLocalizedMessage());
                }
                Map<String, String> additionalPropertiesMap = new HashMap<>();
                for (Object o : p.keySet()) {
                    String aKey = (String) o;
                    if (aKey != null) {
                        String aValue = p.getProperty(aKey);
                        if (aValue != null) {
                            additionalPropertiesMap.put(aKey, aValue);
                        }
                    }
                }

                dto.setLdapAdditionalParams(additionalPropertiesMap);
            }

            try {

                // Field errors are collected into the map without stopping, so a single call can
                // report several problems.
                if (dto.getLdapHostname() == null) {
                    errors.put("ldapHostname", "The hostname was empty");
                }
                if (dto.getLdapPort() == 0) {
                    errors.put("ldapPort", "The port was empty");
                }
                if (dto.getLdapPassword() != null && dto.getLdapPassword() == null) {
                    errors.put("ldapPassword", "Password is empty");
                }
                try {
                    int timeout = dto.getLdapConnectionTimeout();
                    // Valid timeouts are 1 to 300000 ms inclusive: 0 and 300001 are rejected,
                    // 300000 is accepted.
                    if (timeout <= 0 || timeout > 300_000) { // 5 mins
                        errors.put("ldapConnectionTimeout", "Connect timeout is not in the range: 0 > val < 300000 (5mins)");
                    }
                } catch (NumberFormatException nfe) {
                    errors.put("ldapConnectionTimeout", nfe.getLocalizedMessage());
                }
                try {
                    int timeout = dto.getLdapSearchTimeout();
                    if (timeout <= 0 || timeout > 300_000) { // 5 mins
                        errors.put("ldapSearchTimeout", "search timeout is not in the range: 0 > val < 300000 (5mins)");
                    }
                } catch (NumberFormatException nfe) {
                    errors.put("ldapSearchTimeout", nfe.getLocalizedMessage());
                }
                Map<LdapDetailsDTO, Map<String, String>> validationErrors = this.getValidationErrors();
                boolean thisConfigValidationError = false;
                // When an error is already recorded for a config with the same id, e.g. from
                // doDefault, the server check is not repeated and the result stays false.
                for (Map.Entry<LdapDetailsDTO, Map<String, String>> validationEntry : validationErrors.entrySet()) {
                    LdapDetailsDTO key = validationEntry.getKey();
                    if (dto.getID() == key.getID()) {
                        thisConfigValidationError = true;
                        break;
                    }
                }

                if (!thisConfigValidationError) {
                    LdapValidator lv = new LdapValidator(dto, this.fOutboundAllowlist);
                    // Only here can the result become true, and only if validateLdapServer reports
                    // success.
                    isValid = lv.validateLdapServer();
                    LOG.info("Validation success: " + isValid);
                }
            } catch (Exception ldape) {
                errors.put("Exception", ldape.getLocalizedMessage());
                if (ldape.getCause() != null) {
                    errors.put("exceptionCause", ldape.getCause().getLocalizedMessage());
                }
            }

            // The dto is only added to the shared error map when something went wrong.
            if (errors.size() > 0) {
                this.fLdapValidationErrors.put(dto, errors);
            }
            LOG.info("LDAP Configuration validation result: " + isValid);
        }

        return isValid;
    }

    public Map<LdapDetailsDTO, Map<String, String>> getValidationErrors() {
        return this.fLdapValidationErrors;
    }

    public boolean isLdapValidationErrors() {
        // Validates every stored config for its side effect of filling the error map, and then
        // reports whether the map holds any entries.
        CSUMLdapConfigEntity[] allConfigs = this.getLDAPConfigurations();
        if (allConfigs != null) {
            for (CSUMLdapConfigEntity config : allConfigs) {
                this.isLdapConfigurationValid(config);
            }
        }
        // Entries recorded earlier in the request, e.g. by doDefault, also count here.
        return this.fLdapValidationErrors.size() > 0;
    }

    public CSUMLdapConfigEntity[] getLDAPConfigurations() {

        // The store is only queried while the cached array is null or empty.
        if (this.fLdapConfigs == null || this.fLdapConfigs.length == 0) {
            this.fLdapConfigs = this.fAos.getLdapConfigs();
            if (this.fLdapConfigs.length > 0) {
                // Order the configs from smallest to highest sort order
                if (this.fLdapConfigs.length > 1) {
                    List<CSUMLdapConfigEntity> list = new ArrayList<>(Arrays.asList(this.fLdapConfigs));
                    // Sorts by LdapConfigComparator, then copies the result back into the same
                    // array, which fits because the length is unchanged.
                    list.sort(new LdapConfigComparator());
                    list.toArray(this.fLdapConfigs);
                }
            } else {
                // Replaces the store's empty result with a fresh empty array so callers never see
                // null from this branch.
                this.fLdapConfigs = new CSUMLdapConfigEntity[0];
            }
        }
        return this.fLdapConfigs;
    }

    private boolean updateLdapConfig() {
        boolean wasUpdated = false;
        if (this.fConfigId > 0) {
            LdapItemBean bean = this.buildDto();
            try {
                // With validate-on-save ticked, a server or allowlist failure throws before the
                // save, so nothing is stored.
                if (this.fLdapValidateOnSave) {
                    LdapValidator validator = new LdapValidator(bean, this.fOutboundAllowlist);
                    validator.validateLdapServer();
                }

                // The stored config with this id is overwritten with the bean built from the form
                // fields.
                this.getAo().updateLdapConfig(this.fConfigId, bean);
                wasUpdated = true;

            } catch (CommunicationException e) {
                // Both exception types become action errors and leave wasUpdated false, which
                // makes doUpdateLdap return ERROR.
                this.addActionError("CommunicationException: " + e.getLocalizedMessage());
            } catch (LDAPException e) {
                this.addActionError("LDAPException: " + e.getLocalizedMessage());
            }
        }
        return wasUpdated;
    }

    public void setLdapValidateOnSave(String value) {
        // True only for "on" ignoring case; a null value throws.
        this.fLdapValidateOnSave = value.equalsIgnoreCase(ON);
    }

    public void setLdapConfigName(String name) {
        this.fLdapConfigName = this.getNulled(name);
    }

    public void setHostname(String hostname) {
        this.fLdapHostname = this.getNulled(hostname);
    }

    /**
     * Bound directly as an int; 0 is later reported as "The port was empty".
     */
    public void setPort(int port) {
        this.fLdapPort = port;
    }

    public void setUseSSL(String value) {
        this.fLdapUseSSL = value.equalsIgnoreCase(ON);
    }

    public void setUsername(String username) {
        this.fLdapUsername = this.getNulled(username);
    }

    public void setPassword(String password) {
        this.fLdapPassword = this.getNulled(password);
    }

    public void setTestLookupUsername(String username) {
        this.fLdapTestLookupUsername = this.getNulled(username);
    }

    public void setBaseDN(String baseDN) {
        this.fLdapBaseDN = this.getNulled(baseDN);
    }

    public void setAdditionalUserDN(String userDN) {
        this.fLdapAdditionalUserDN = this.getNulled(userDN);
    }

    public void setAdditionalGroupDN(String groupDN) {
        this.fLdapAdditionalGroupDN = this.getNulled(groupDN);
    }

    public void setObjectClass(String objClass) {
        this.fLdapObjectClass = this.getNulled(objClass);
    }

    public void setObjectFilter(String objFilter) {
        this.fLdapObjectFilter = this.getNulled(objFilter);
    }

    public void setUsernameAttr(String userAttr) {
        this.fLdapUserAttr = this.getNulled(userAttr);
    }

    public void setUserFirstNameAttr(String firstNameAttr) {
        this.fLdapUserFirstNameAttr = this.getNulled(firstNameAttr);
    }

    public void setUserLastNameAttr(String lastNameAttr) {
        this.fLdapUserLastNameAttr = this.getNulled(lastNameAttr);
    }

    public void setUserDisplayNameAttr(String displayNameAttr) {
        this.fLdapUserDisplayNameAttr = this.getNulled(displayNameAttr);
    }

    public void setUserEmailAttr(String emailAttr) {
        this.fLdapUserEmailAttr = this.getNulled(emailAttr);
    }

    public void setUserPasswordAttr(String passwordAttr) {
        this.fLdapUserPasswordAttr = this.getNulled(passwordAttr);
    }

    public void setEquivalentMailDomains(String equivDomains) {
        this.fLdapEquivalentDomains = this.getNulled(equivDomains);
    }

    public void setUsePagedResults(String value) {
        this.fLdapUsePagedResults = value.equalsIgnoreCase(ON);
    }

    public void setResultsPerPage(int resultSize) {
        this.fLdapResultsPerPage = resultSize;
    }

    public void setSearchTimeout(int timeout) {
        this.fLdapSearchTimeout = timeout;
    }

    public void setConnectionTimeout(int timeout) {
        this.fLdapConnectionTimeout = timeout;
    }

    public void setAdditionalParams(String paramMap) {
        this.fLdapAdditionalParams = this.getNulled(paramMap);
    }

    /**
     * Gives one asterisk per character, e.g. "abc" gives "***"; null gives an empty string, so the
     * length of a missing password is not shown.
     */
    public String getMaskedPassword(String raw) {
        StringBuilder out = new StringBuilder();
        if (raw != null) {
            int len = raw.length();
            for (int i = 0; i < len; i++) {
                out.append("*");
            }
        }
        return out.toString();
    }

    public void setId(String id) {
        // A blank id leaves fConfigId unchanged; text that is not a number throws
        // NumberFormatException.
        if (id.trim().length() > 0) {
            this.fConfigId = Integer.parseInt(id);
        }
    }

    public CSUMLdapConfigEntity getLdapConfig() {
        CSUMLdapConfigEntity e = null;
        // Returns null when no config is selected or no config has that id.
        if (this.fConfigId > 0) {
            e = this.getAo().getLdapConfigById(this.fConfigId);
        }
        return e;
    }

    public void setSortOrder(String order) {
        // Parses without a blank check, so an empty or non-numeric value throws
        // NumberFormatException.
        this.fSortOrder = Integer.parseInt(order);
    }

    public boolean isLdapConfigActive(int ldapConfigId) {

        CSUMConfigEntity config = this.getConfig();

        // The active directories are stored as comma-separated ids in the main config, e.g. "3,7".
        String ldapIds = config.getExtLdapDirectories();

        if (ldapIds != null && !ldapIds.isEmpty()) {
            for (String id : ldapIds.split(",")) {
                try {
                    // With "3,7", id 7 gives true and id 4 gives false; entries parseInt rejects,
                    // such as " 7" with a space, are logged and skipped.
                    if (ldapConfigId == Integer.parseInt(id)) {
                        return true;
                    }
                } catch (NumberFormatException nfe) {
                    LOG.error("Could not parse LdapConfigId [" + ldapConfigId + "]. Not valid id:", nfe);
                }
            }
        }

        return false;
    }

    public boolean isAnyInactiveLdapConfigs() {
        boolean isAnyInactiveConfigs = false;

        CSUMConfigEntity config = this.getConfig();
        String ldapIds = config.getExtLdapDirectories();
        // Queries the store directly instead of using the cached fLdapConfigs array.
        CSUMLdapConfigEntity[] ldapConfigs = this.fAos.getLdapConfigs();

        if (ldapConfigs != null && ldapConfigs.length > 0) {
            if (ldapIds != null && !ldapIds.isEmpty()) {
                String[] activeConfigs = ldapIds.split(",");
                // Only counts are compared, e.g. 3 stored configs against "3,7" gives true; which
                // ids are listed is not checked.
                if (ldapConfigs.length != activeConfigs.length) {
                    isAnyInactiveConfigs = true;
                }

            } else {
                // When configs exist but none are listed as active, all of them count as inactive.
                isAnyInactiveConfigs = true;
            }
        }
        return isAnyInactiveConfigs;
    }

    public boolean isDcReadOnly() {
        // Tells the view whether the instance is in read-only access mode.
        return this.fAccessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    /**
     * All the Known LDAP Frameworks
     */
    private enum LDAPFlavours {

        APACHEDIRECTORY,
        ACTIVEDIRECTORY
    }


    /**
     * Gives the front end the message bundle for the user's locale and the user name; without a
     * logged-in user the map is empty.
     */
    public Map<String, Object> getContextMap() {
        Map<String, Object> contextMap = new HashMap<>();
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (confluenceUser != null) {
            Map<String, String> keyValues = this.getResourceBundleMessageSourceExtension().getKeyValues(this.getLocaleManager().getLocale(confluenceUser));
            contextMap.put("messages", keyValues);
            contextMap.put("loggedInUserName", confluenceUser.getName());
        }
        return contextMap;
    }

    /**
     * The annotation tells the Velocity renderer to insert the JSON text as is, without HTML
     * escaping.
     */
    @HtmlSafe
    public String getContextAsJson() {
        return new JSONObject(this.getContextMap()).toString();
    }
}
