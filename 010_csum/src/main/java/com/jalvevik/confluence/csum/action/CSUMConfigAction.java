/*
 * Backs the plugin's global configuration page as a Struts action. Its audit tools export recorded
 * space-user-management events as a CSV download, delete audit history, and invalidate cached
 * space groups. Its LDAP tools create, upload, export, edit, copy, delete and validate stored LDAP
 * connection configurations. Form values reach per-request fields through the setters, and
 * buildDto gathers them into a bean that updateLdapConfig validates and persists. Validation
 * results collect in one map keyed by DTO, which the page reads through getValidationErrors and
 * isLdapValidationErrors. Confluence injects services through setters, and setBootstrapManager
 * must run before a CSV export because it supplies the local-home directory for the temp file.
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
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;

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
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for viewing and modifying the global plugin configuration.
 * 
 */
public class CSUMConfigAction extends AbstractCSUMConfigAction {

    private static final Logger LOG = LoggerFactory.getLogger(CSUMConfigAction.class);
    private static final String DELETING_OLD_AUDIT = "Deleting old CSUM audit history";
    private static final String USER_NOT_GLOBAL_ADMIN = "User is not a global admin";
    /**
     * Classpath folder that holds the bundled example LDAP XML files read by doCreateNewAdLdap and
     * doCreateNewApacheLdap.
     */
    private static final String LDAP_EXAMPLE_DIR = "csum/ldap-templates";
    /**
     * Value a checked HTML checkbox submits. The boolean setters compare against it ignoring case,
     * so any other value gives false.
     */
    private static final String ON = "on";
    /**
     * CSV rows and the header end in CR LF.
     */
    private static final String CRLF = "\r\n";
    /**
     * C separates CSV columns. COMMA is the text replaced by a space inside free-text values, so a
     * value never splits into two columns.
     */
    private static final String C = ",";
    /**
     * Wraps each header column name in double quotes.
     */
    private static final String Q = "\"";
    private static final String COMMA = ",";
    private static final String SPACE = " ";
    private static final String SPACEKEY = "spacekey";
    /**
     * Error key under which every LDAP export failure is reported to the page.
     */
    private static final String EXPORT_ERROR = "exportError";
    /**
     * Space key taken from the request by setKey and passed through getNulled. Read by the
     * cached-space-group actions.
     */
    private String fKey;
    private transient XsrfTokenService fTokenService;
    /**
     * Local home directory. Its "temp" subdirectory receives the CSV file built by
     * doGenerateCsvAuditReport.
     */
    private File fConfluenceLocalHome;
    private transient CrowdDirectoryService fCrowdDirectoryService;

    private boolean fLdapValidateOnSave;

    /**
     * Sorted LDAP configurations shown on the page. Filled lazily by getLDAPConfigurations, which
     * reloads only while this is null or empty.
     */
    private transient CSUMLdapConfigEntity[] fLdapConfigs;
    /**
     * Validation messages per configuration, keyed by DTO instance and filled by doDefault and
     * both isLdapConfigurationValid methods. Each validation builds a new DTO, so one
     * configuration can gain several entries; lookups therefore match by ID instead.
     */
    private final transient Map<LdapDetailsDTO, Map<String, String>> fLdapValidationErrors = new HashMap<>();

    /**
     * View-mode flags read by the page through isEditLdapAction, isCreateAction, isImportAction
     * and isExportAction.
     */
    private boolean fIsEdit = false;
    private boolean fIsCreate;
    private boolean fIsImport;
    private boolean fIsExport;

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
     * Id of the selected LDAP configuration, set by setId or by the create actions. Zero means
     * none, and every action that edits, copies, deletes or loads a configuration requires a value
     * above zero.
     */
    private int fConfigId = 0;
    private boolean fImportOK;
    private String fLdapEquivalentDomains;
    private int fSortOrder;
    /**
     * Comma-joined directory ids built by setExternalLdapDirectories, or null when none were
     * submitted.
     */
    private String fExtLdapDirectories;
    private boolean fCreateUsersEnabled;

    private transient AccessModeCompatService fAccessModeCompatService;
    private transient OutboundWhitelist fOutboundAllowlist;
    private String fSelectedSpaceKey;

    private enum LDAPFlavours {
        APACHEDIRECTORY, ACTIVEDIRECTORY
    }

    /**
     * Override of the AbstractAction bootstrap manager
     * 
     * @param bootstrapManager
     */
    @Override
    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        // Calls the base class first so it keeps its own reference, then caches the local home
        // used for CSV temp files.
        super.setBootstrapManager(bootstrapManager);
        fConfluenceLocalHome = bootstrapManager.getLocalHome();
    }

    /**
     * Sets the outbound allowlist.
     *
     * @param outboundWhitelist
     *            the outbound allowlist
     */
    public void setOutboundWhitelist(OutboundWhitelist outboundWhitelist) {
        // Handed to every LdapValidator created here, so each server check is made against this
        // allowlist.
        fOutboundAllowlist = outboundWhitelist;
    }

    public void setXsrfTokenService(XsrfTokenService xsrfTokenService) {
        fTokenService = xsrfTokenService;
    }

    public void setAccessModeCompatService(AccessModeCompatService compatService) {
        this.fAccessModeCompatService = compatService;
    }

    public void setCrowdDirectoryService(CrowdDirectoryService crowdDirectoryService) {
        this.fCrowdDirectoryService = crowdDirectoryService;
    }

    public void setSelectedSpaceKey(String key) {
        this.fSelectedSpaceKey = key;
    }

    public String getSelectedSpaceKey() {
        return this.fSelectedSpaceKey;
    }

    @Override
    public String doDefault() {
        // Users who fail isPermitted get INPUT, and none of the clearing or validation below runs.
        String ret = INPUT;
        LOG.debug("CustomPermissionConfigAction - VIEW");

        if (isPermitted()) {
            // Clear the stored Jira REST password
            final CSUMConfigEntity config = fAos.getConfig();
            if (config != null) {
                config.setJiraRestPassword(null);
                fAos.saveCSUMConfigEntity(config);
            }
            // re-validate all LDAP configs
            this.fLdapConfigs = getLDAPConfigurations();
            for (int i = 0; i < fLdapConfigs.length; i++) {
                final CSUMLdapConfigEntity ldapConfig = fLdapConfigs[i];
                final LdapDetailsDTO dto = new LdapDetailsDTO();
                try {
                    DTObuilder.updateDto(ldapConfig, dto);
                    final LdapValidator validator = new LdapValidator(dto, this.fOutboundAllowlist);
                    validator.validateLdapServer();
                } catch (LDAPException | CommunicationException e) {
                    final Map<String, String> msgs = new HashMap<>();
                    msgs.put("allowlist", "LDAP Configuration not valid or allowed: " + e.getLocalizedMessage());
                    fLdapValidationErrors.put(dto, msgs);
                    addActionError("LDAPException: " + e.getLocalizedMessage());
                }
            }
            ret = SUCCESS;
        }
        return ret;
    }

    public String doGenerateCsvAuditReport() {
        // SUCCESS re-renders the page when nothing was streamed. A null result from
        // writeOutResponse means the response already holds the file.
        String ret = SUCCESS;
        LOG.debug("doGenerateCsvAuditReport - UPDATE");

        File f = null;
        try {
            // The file goes in the local-home temp directory. createTempFile throws IOException if
            // that directory is missing, which is logged below and leaves SUCCESS.
            f = File.createTempFile("csum", "csv", new File(fConfluenceLocalHome, "temp"));
            if (!f.exists()) {
                final String path = f.getAbsolutePath();
                LOG.error("Unable to create temp file (check local home permissions) : " + path);
            } else {
                writeDataToFile(f);
                // The header row is always written first, so the length is above zero whenever
                // writeDataToFile finished; an empty file keeps SUCCESS.
                if (f.length() > 0L) {
                    ret = writeOutResponse(f);
                }
            }
        } catch (IOException e) {
            LOG.error("Error writing csv audit data", e);
        } finally {
            // Runs on every path, including after a download. writeOutResponse has already read
            // the whole file into memory, so deleting it here cannot cut the response short.
            if (f != null) {
                try {
                    Files.delete(f.toPath());
                } catch (IOException e) {
                    LOG.error("Unable to delete temp csv audit file: " + f.getAbsolutePath(), e);
                }
            }
        }

        return ret;
    }

    /**
     * CSV file structure: AO ID, Date, Time, UserName, Operation, Status, Space
     * Key, Space Name, Group Name, Context User UserName, Content User Fullname
     *
     * @param f
     *            Generate this file as per structure above.
     * @throws IOException
     */
    private void writeDataToFile(File f) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            final ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
            // A missing cached config counts as personal spaces not allowed, so personal spaces
            // are then left out of the report.
            final boolean personalSpaceAllowed = cachedConfig == null ? false : cachedConfig.isPersonalSpaceAllowed();
            addSpaceEventHeaders(fos);
            final List<Space> allSpaces = getSpaceManager().getAllSpaces();
            final ICSUMActiveObjectService ao = getAo();
            // Every space is queried one at a time, so the report is grouped by space in the order
            // getAllSpaces returns them.
            for (final Space aSpace : allSpaces) {
                if (aSpace.isPersonal() && !personalSpaceAllowed) {
                    continue;
                }
                final CSUMAuditEntity[] spaceEvents = ao.getAuditEvents(aSpace);
                // Spaces with no events only add a debug log line. The report gains rows only for
                // spaces that have events.
                if (spaceEvents != null && spaceEvents.length > 0) {
                    LOG.debug("Processing " + spaceEvents.length + " events from Space: "
                            + (aSpace.getKey() == null ? "null" : aSpace.getKey()));
                    writeSpaceEventData(fos, spaceEvents);
                } else {
                    LOG.debug("No audit events found for Space: " + (aSpace.getKey() == null ? "null" : aSpace.getKey()));
                }
            }
        }
    }

    /**
     * Read the file data, write it out as a http servlet response
     * 
     * @param f
     *            input file data to write out
     * @return String for Struts action return object.
     */
    private String writeOutResponse(File f) {
        String ret;
        final HttpServletResponse response = ServletActionContext.getResponse();
        try (FileInputStream fis = new FileInputStream(f); OutputStream os = response.getOutputStream()) {
            // Reads the whole file into memory so Content-Length can be set exactly before any
            // body bytes are written.
            final byte[] data = IOUtils.toByteArray(fis);
            final String filename = "csum-auditing-"
                    + new Timestamp(System.currentTimeMillis()).toLocalDateTime().toString().replace(":", "_") + ".csv";
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            response.setContentType("text/csv");
            response.setContentLength(data.length);
            response.setStatus(HttpServletResponse.SC_OK);
            os.write(data);
            os.flush();
            // Null tells Struts not to render a view, because the body has already been written
            // and flushed.
            ret = null;
        } catch (IOException e) {
            LOG.error("A problem occurred during Auditing CSV export", e);
            // On failure, SUCCESS falls back to the configuration page. Headers set before the
            // error may already have been sent.
            ret = SUCCESS;
        }
        return ret;
    }

    private void addSpaceEventHeaders(FileOutputStream fos) throws IOException {
        // Eleven quoted column names. writeSpaceEventData must append exactly eleven values per
        // row to stay aligned with them.
        final String csvline = Q + "EV_ID" + Q + C + Q + "EV_DATE" + Q + C + Q + "EV_TIME" + Q + C + Q + "EV_USER" + Q + C
                + Q + "EV_TYPE" + Q + C + Q + "EV_OUTCOME" + Q + C + Q + "SPACE_KEY" + Q + C + Q + "SPACE_NAME" + Q + C
                + Q + "GROUP_NAME" + Q + C + Q + "USER_NAME" + Q + C + Q + "USER_FULLNAME" + Q + CRLF;
        fos.write(csvline.getBytes());
    }

    /**
     * Generate the CSV data structure and write it out to the output stream.
     * 
     * @param os
     *            output stream to write to.
     * @param spaceEvents
     *            event data to process
     * @throws IOException
     */
    private void writeSpaceEventData(OutputStream os, CSUMAuditEntity[] spaceEvents) throws IOException {
        // One CSV line per audit entity, written straight to the stream without quoting, so commas
        // in free text are replaced instead.
        for (final CSUMAuditEntity e : spaceEvents) {
            final StringBuilder csvline = new StringBuilder();
            csvline.append(e.getID()); // ev_id

            // LocalDateTime.toString yields text like date 'T' time; the part before 'T' becomes
            // the date column.
            final String eTs = e.getCreatedDate() == null ? "" : e.getCreatedDate().toLocalDateTime().toString(); // pesky
                                                                                                                  // timestamps
            csvline.append(C).append(eTs.substring(0, eTs.indexOf('T'))); // date
            // The time column drops fractional seconds: 10:15:30.123 gives 10:15:30. Without a
            // dot, as in 10:15, everything after 'T' is used.
            if (eTs.indexOf('.') != -1) {
                csvline.append(C).append(eTs.substring(eTs.indexOf('T') + 1, eTs.lastIndexOf('.'))); // time
            } else {
                csvline.append(C).append(eTs.substring(eTs.indexOf('T') + 1));
            }

            // The requesting user is looked up by key. An unknown key leaves the EV_USER column
            // empty.
            final ConfluenceUser createdBy = getUserAccessor().getUserByKey(new UserKey(e.getCreatedByUserKey()));
            csvline.append(C).append(createdBy == null ? "" : createdBy.getName()); // user
                                                                                    // (requesting
                                                                                    // user)

            final String rawOperationType = e.getOperationType() == null ? "" : e.getOperationType();
            // Commas become spaces, so "add, remove" is written as "add  remove" and stays in one
            // column.
            csvline.append(C).append(rawOperationType.replace(COMMA, SPACE)); // event
                                                                              // type
            final String rawEventOutcome = e.getEventOutcome() == null ? "" : e.getEventOutcome();
            csvline.append(C).append(rawEventOutcome.replace(COMMA, SPACE)); // event
                                                                             // status
            final String rawSpaceKey = e.getSpaceKey() == null ? "" : e.getSpaceKey();
            // The raw key fills SPACE_KEY. The next append fills SPACE_NAME with the same key,
            // commas replaced.
            csvline.append(C).append(rawSpaceKey); // spacekey
            csvline.append(C).append(rawSpaceKey.replace(COMMA, SPACE)); // spacekey

            final String rawGroupName = e.getGroupName() == null ? "" : e.getGroupName();
            csvline.append(C).append(rawGroupName.replace(COMMA, SPACE)); // space
                                                                          // group
                                                                          // name
            ConfluenceUser contextUser = null;
            // Without a context user key no lookup is made, and the user columns are filled with
            // empty values below.
            if (e.getContextUserKey() != null) {
                contextUser = getUserAccessor().getUserByKey(new UserKey(e.getContextUserKey()));
            }
            if (contextUser != null) {
                csvline.append(C).append(contextUser.getName());
                final String fullname = contextUser.getFullName();
                if (fullname != null) {
                    csvline.append(C).append(fullname.replace(COMMA, SPACE)); // context
                                                                              // username
                                                                              // full
                                                                              // name
                } else {
                    // A user without a full name still gets a separator, keeping the row at eleven
                    // columns.
                    csvline.append(C);
                }
            } else {
                // Two separators stand in for the user name and full name, so rows for missing
                // users still have eleven columns.
                csvline.append(C).append(C);
            }
            csvline.append(CRLF);
            // Rows are encoded as UTF-8 whatever the platform default charset is.
            os.write(csvline.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public String doUpdate() {
        final String ret = SUCCESS;
        return ret;
    }

    public String doClearCache() {
        // Flushes every entry held by the plugin cache manager; later reads rebuild from storage.
        fCacheManager.flushAll();
        return SUCCESS;
    }

    @Override
    public String getActionName(String fullClassName) {
        // Returns the same fixed title whatever class name is passed.
        return "Configure Custom Space User Management Plugin";
    }

    public List<Space> getSpaces() {
        return getSpaceManager().getAllSpaces();
    }

    public ICSUMActiveObjectService.CSUMOperationType[] getOperations() {
        // Exposes every operation type constant to the view.
        return ICSUMActiveObjectService.CSUMOperationType.values();
    }

    public String doDeleteOldHistory() {
        String ret = null;
        final ConfluenceUser currentUser = this.getAuthenticatedUser();
        // Only Confluence administrators may purge history. Others get ERROR and an action error.
        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            LOG.info(DELETING_OLD_AUDIT);
            // Passes 30, where doDeleteAllHistory passes 0; the active-objects service decides
            // which records each value keeps.
            getAo().deleteAllAuditEntities(30);
            ret = SUCCESS;
        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;
        }

        return ret;
    }

    public String doDeleteAllHistory() {
        final ConfluenceUser currentUser = this.getAuthenticatedUser();
        String ret;
        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            LOG.info(DELETING_OLD_AUDIT);
            getAo().deleteAllAuditEntities(0);
            ret = SUCCESS;
        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;
        }
        return ret;
    }

    public String doDeleteAllHistoryForSpace() {
        String ret;
        final String selectedSpaceKey = getSelectedSpaceKey();
        // Three separate ERROR outcomes: no key submitted, no space for the key, or a user who is
        // neither a global admin nor an admin of that space.
        if (selectedSpaceKey != null) {
            final Space space = this.getSpaceManager().getSpace(selectedSpaceKey);
            if (space != null) {
                final ConfluenceUser currentUser = this.getAuthenticatedUser();
                if (fPermissionManager.isConfluenceAdministrator(currentUser)
                        || fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, space)) {
                    LOG.info(DELETING_OLD_AUDIT);
                    // Deletes only that space's audit records and logs how many went, for example
                    // "Completed deletion of 42 records for space: ds".
                    final int i = fAos.deleteAllAuditEntitiesForSpace(space);
                    LOG.info("Completed deletion of " + i + " records for space: " + space.getLowerKey());
                    ret = SUCCESS;
                } else {
                    addActionError(USER_NOT_GLOBAL_ADMIN);
                    ret = ERROR;
                }
            } else {
                addActionError("No Space found");
                ret = ERROR;
            }
        } else {
            addActionError("No Space Key found");
            ret = ERROR;
        }
        return ret;
    }

    public int sizeof(String[] arr) {
        // Array length helper for templates.
        return arr.length;
    }

    public String encodeGroupName(String groupName) {
        // URL-encodes with the platform default charset, so "my group" becomes "my+group". Null
        // becomes the literal "null", so a link always has a value.
        if (groupName != null) {
            groupName = URLEncoder.encode(groupName);
        } else {
            groupName = "null";
        }
        return groupName;
    }

    public String doDeleteCachedSpaceGroup() {
        String ret = null;
        final ConfluenceUser currentUser = this.getAuthenticatedUser();
        // Administrators only. An unknown or null key still gives SUCCESS with nothing
        // invalidated.
        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            final Space aSpace = this.getSpaceManager().getSpace(this.fKey);
            if (aSpace != null) {
                fCacheManager.invalidateSpaceGroups(aSpace);
            }
            ret = SUCCESS;
        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;
        }
        return ret;
    }

    public String doRefreshAllSpaceGroups() {
        String ret = null;
        final ConfluenceUser currentUser = this.getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            // Drops the cached groups of every space at once, instead of the single space handled
            // by the two methods around it.
            fCacheManager.invalidateAllSpaceGroups();
            ret = SUCCESS;
        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;
        }

        return ret;
    }

    public String doRefreshCachedSpaceGroup() {
        String ret = null;
        final ConfluenceUser currentUser = this.getAuthenticatedUser();
        // Same check and effect as doDeleteCachedSpaceGroup: invalidates the cached groups of the
        // space named by fKey.
        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            final Space aSpace = this.getSpaceManager().getSpace(this.fKey);
            if (aSpace != null) {
                fCacheManager.invalidateSpaceGroups(aSpace);
            }
            ret = SUCCESS;
        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;
        }
        return ret;
    }

    public void setKey(String key) {
        this.fKey = getNulled(key);
    }

    public void setGroupName(String groupName) {
        // parameter is accepted but not used
    }

    public void setExternalLdapDirectories(String[] values) {
        // An empty selection stores null, not an empty string.
        if (values.length == 0) {
            this.fExtLdapDirectories = null;
        } else {
            final StringBuilder sb = new StringBuilder();
            // Joins values with commas and no trailing separator: {"3","7"} gives "3,7".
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
        // The edit flag is set even when the license check fails and ERROR is returned.
        this.fIsEdit = true;
        if (isLicenseValid()) {
            this.fLdapConfigs = getLDAPConfigurations();
            ret = SUCCESS;
        }
        return ret;
    }

    public String doUpdateLdap() {
        String ret = ERROR;
        if (isLicenseValid()) {
            // ERROR results when the license is invalid, no id was submitted, or updateLdapConfig
            // rejected the values; only a stored update reloads the list and gives SUCCESS.
            if (this.fConfigId > 0) {
                if (updateLdapConfig()) {
                    this.fLdapConfigs = getLDAPConfigurations();
                    ret = SUCCESS;
                }
            }
        }
        return ret;
    }

    /**
     * Build a DTO from the form for storage in AO.
     * 
     * @return valid LdapItemBean
     */
    private LdapItemBean buildDto() {
        // Copies every form field into a new bean. Fields the form did not send keep their
        // defaults: 0, false or null.
        final LdapItemBean dto = new LdapItemBean();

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
        if (isLicenseValid()) {
            final String resourceName = "example-ldap-activedirectory.xml";
            String asXml = null;
            // Reads the bundled Active Directory example as UTF-8. A missing resource leaves asXml
            // null.
            try (final InputStream resourceAsStream = this.getClass().getClassLoader()
                    .getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName)) {
                if (resourceAsStream != null) {
                    LOG.info("Creating by Active Directory example");
                    asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
                }
            }
            if (asXml == null || asXml.isEmpty()) {
                // A missing template is reported as an action error, but the method still returns
                // SUCCESS.
                addActionError("notfound", "The example file could not be found, please raise a bug report");
            } else {
                final LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
                // The template XML is stored as a new configuration entity. Its generated id is
                // kept so the view can open it.
                final CSUMLdapConfigEntity configEntity = pm.restoreLDAPFromXml(asXml);
                this.fConfigId = configEntity.getID();
                this.fIsEdit = false;
            }
            ret = SUCCESS;
        }
        return ret;
    }

    public String doCreateNewApacheLdap() throws JAXBException, IOException {
        String ret = null;
        if (isLicenseValid()) {
            // Same flow as doCreateNewAdLdap with the Apache Directory template, except it sets
            // the edit flag and returns INPUT.
            final String resourceName = "example-ldap-apachedirectory.xml";
            String asXml = null;
            try (final InputStream resourceAsStream = this.getClass().getClassLoader()
                    .getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName)) {
                if (resourceAsStream != null) {
                    asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
                }
            }
            if (asXml == null || asXml.isEmpty()) {
                addActionError("notfound", "The example file could not be found, please raise a bug report");
            } else {
                LOG.info("Creating by Apache Directory example");
                final LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
                final CSUMLdapConfigEntity configEntity = pm.restoreLDAPFromXml(asXml);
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
        if (isLicenseValid()) {
            // Sets the import flag, and INPUT shows the upload form. Nothing is read until
            // doUploadLdapXML.
            this.fIsImport = true;
            ret = INPUT;
        }
        return ret;
    }

    @StrutsParameter
    public String doUploadLdapXML() {
        // An invalid license returns null immediately, so no view is rendered and no error is
        // added.
        if (!isLicenseValid()) {
            return null;
        }
        String ret = null;
        try {
            // Non-multipart requests, a missing session, no parts, or a first part that is a form
            // field each throw FileUploadException. The catch below turns that into action errors
            // and SUCCESS.
            if (!ServletFileUpload.isMultipartContent(getCurrentRequest())) {
                throw new FileUploadException("Request does not contain multipart content");
            }

            final ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
            final HttpSession session = getCurrentSession();
            if (session == null) {
                throw new FileUploadException("HTTP session was found to be null");
            }
            final List<FileItem> fileItems = fileUpload.parseRequest(getCurrentRequest());

            // Only the first part is considered. If it is a form field, the upload is rejected
            // even when a file follows.
            if (fileItems.isEmpty() || fileItems.get(0).isFormField()) {
                throw new FileUploadException("No file was found as a result of parsing request");
            }
            // The cast holds because parts come from DiskFileItemFactory, which creates
            // DiskFileItem instances.
            final DiskFileItem fileItem = (DiskFileItem) fileItems.get(0);
            String asXml;
            try (InputStream inputStream = fileItem.getInputStream()) {
                asXml = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            }
            if (asXml == null || asXml.length() == 0) {
                addActionError("upload", "The upload was empty, unable to import.");
            } else {
                final LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
                pm.restoreLDAPFromXml(asXml);
                // After a successful import the browser is redirected to the config view with
                // importOK=true, and ret stays null so no view is rendered here.
                ServletActionContext.getResponse().sendRedirect("viewconfig.action?importOK=true");
            }
        } catch (Exception e) {
            addActionError("uploadLdapFail", "Failed to upload the LDAP Config, something went wrong: " + e.getLocalizedMessage());
            if (e.getCause() != null) {
                addActionError("uploadFailCause", "Caused by: " + e.getCause().getLocalizedMessage());
            }
            ret = SUCCESS;
        }
        return ret;
    }

    public String doExportLdap() {
        String ret = null;
        if (isLicenseValid()) {
            // Loads the configuration chosen by fConfigId. getLdapConfig returns null when no id
            // above zero was set.
            final CSUMLdapConfigEntity ldapConfig = getLdapConfig();
            final LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
            try {
                final String xmlData = pm.exportLDAPAsXml(ldapConfig);
                if (xmlData != null) {
                    // The XML is sent as an attachment named after the entity id, for example
                    // csum-ldap-5.xml.
                    final byte[] data = xmlData.getBytes();
                    final HttpServletResponse response = ServletActionContext.getResponse();
                    final String filename = "csum-ldap-" + ldapConfig.getID() + ".xml";
                    response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
                    response.setContentType("application/octet-stream");
                    response.setContentLength(data.length);
                    response.setStatus(HttpServletResponse.SC_OK);
                    try (OutputStream os = response.getOutputStream()) {
                        os.write(data);
                        os.flush();
                        response.sendRedirect("viewconfig.action");
                    } catch (IOException e) {
                        LOG.error("doExport failed due to an IOException: " + e.getLocalizedMessage(), e);
                        addActionError(EXPORT_ERROR,
                                "A problem occurred during LDAP XML export (" + e.getLocalizedMessage()
                                        + ") , please check the logs and raise an issue");
                        // Write failures are logged and reported under EXPORT_ERROR, and SUCCESS
                        // re-renders the page.
                        ret = SUCCESS;
                    }
                } else {
                    addActionError(EXPORT_ERROR, "Unable to generate LDAP export XML, please check the logs and raise an issue");
                    ret = SUCCESS;
                }
            } catch (JAXBException e) {
                LOG.error("doExport failed due to a JAXBException: " + e.getLocalizedMessage(), e);
                addActionError(EXPORT_ERROR, e.getLocalizedMessage());
                ret = SUCCESS;
            }
        }
        return ret;
    }

    public String doDeleteLdap() {
        String ret = null;
        if (isLicenseValid()) {
            if (this.fConfigId > 0) {
                // Configurations listed in the cached config's external directories are in use and
                // are left in place without any message.
                if (!isLdapConfigActive(this.fConfigId)) {
                    final CSUMLdapConfigEntity toDelete = getAo().getLdapConfigById(this.fConfigId);
                    if (toDelete != null) {
                        getAo().delete(toDelete);
                    } else {
                        final String msg = "doDelete failed for entity#" + this.fConfigId + ", not found.";
                        LOG.error(msg);
                        addActionError("deleteError", msg);
                    }
                }
            }
            // Returns SUCCESS for every licensed request, whether or not anything was deleted.
            ret = SUCCESS;
        }
        return ret;
    }

    public String doCopyLdap() {
        String ret = null;
        if (isLicenseValid()) {
            if (this.fConfigId > 0) {
                // The active-objects service makes the copy. An id of zero or less does nothing
                // but still returns SUCCESS.
                getAo().copyLdapConfig(this.fConfigId);
            }
            ret = SUCCESS;
        }
        return ret;
    }

    public boolean hasLdapConfigs() {
        // Reflects only what has been loaded into fLdapConfigs so far; it never queries storage
        // itself.
        return this.fLdapConfigs != null && this.fLdapConfigs.length != 0;
    }

    public boolean isLdapConfigurationValid(CSUMLdapConfigEntity config) {
        // Two stages: the allowlist check below, then the detailed checks in the DTO overload. An
        // exception from either stage records an "allowlist" message and returns false.
        boolean ret = false;
        LOG.info("isLdapConfigurationValid: " + (config == null ? "null" : config));
        if (config != null) {
            final LdapDetailsDTO dto = new LdapDetailsDTO();
            try {
                DTObuilder.updateDto(config, dto);
                final LdapValidator validator = new LdapValidator(dto, fOutboundAllowlist);
                validator.validateLdapServer();
                // The additional params are passed separately because the DTO overload parses them
                // into a map on the DTO.
                ret = isLdapConfigurationValid(dto, config.getAdditionalParams());
            } catch (LDAPException | CommunicationException e) {
                final Map<String, String> msgs = new HashMap<>();
                msgs.put("allowlist", "LDAP Configuration not valid or allowed: " + e.getLocalizedMessage());
                fLdapValidationErrors.put(dto, msgs);
            }
        }
        return ret;
    }

    public boolean isLdapConfigurationValid(final LdapDetailsDTO dto, String additionalParams) {
        // Logs the configuration name, host and port, writing "null" for any missing part so the
        // log call itself cannot throw.
        LOG.info("isLdapConfigurationValid: " + (dto == null ? "null" : dto) + " for [" + (dto == null
                ? "null" : (dto.getLdapConfigName() == null ? "null" : dto.getLdapConfigName())) + "] : " + (dto == null
                        ? "null" : (dto.getLdapHostname() == null ? "null" : dto.getLdapHostname())) + ":"
                + (dto == null ? "null" : (dto.getLdapPort() == 0 ? "0" : dto.getLdapPort())));
        final Map<String, String> errors = new HashMap<>();
        boolean isValid = false;
        final Properties p = new Properties();
        if (dto != null) {
            if (additionalParams != null) {
                try {
                    // Parses additional params in properties format. For example "referral=follow"
                    // on one line and "a=b" on the next loads 2 entries.
                    p.load(new StringReader(additionalParams));
                    LOG.info("Loaded " + p.size() + " values from additional params");
                } catch (IOException e1) {
                    LOG.error("Unable to load ldap additional parameters as a property file: " + e1.getLocalizedMessage(), e1);
                    // A parse failure is recorded but does not stop validation; whatever loaded is
                    // still copied to the DTO.
                    errors.put("ldap", "Unable to load additional params: " + e1.getLocalizedMessage());
                }
                final Map<String, String> additionalPropertiesMap = new HashMap<>();
                // Copies only string keys with non-null values into the map set on the DTO.
                for (final Object o : p.keySet()) {
                    final String aKey = (String) o;
                    if (aKey != null) {
                        final String aValue = p.getProperty(aKey);
                        if (aValue != null) {
                            additionalPropertiesMap.put(aKey, aValue);
                        }
                    }
                }
                dto.setLdapAdditionalParams(additionalPropertiesMap);
            }
            try {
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
                    final int timeout = dto.getLdapConnectionTimeout();
                    // Accepts 1 to 300000 ms inclusive: 300000 passes, 300001 and 0 fail. The same
                    // range applies to the search timeout.
                    if ((timeout <= 0) || (timeout > 300000)) {
                        errors.put("ldapConnectionTimeout", "Connect timeout is not in the range: 0 > val < 300000 (5mins)");
                    }
                } catch (NumberFormatException nfe) {
                    errors.put("ldapConnectionTimeout", nfe.getLocalizedMessage());
                }
                try {
                    final int timeout = dto.getLdapSearchTimeout();
                    if ((timeout <= 0) || (timeout > 300000)) {
                        errors.put("ldapSearchTimeout", "search timeout is not in the range: 0 > val < 300000 (5mins)");
                    }
                } catch (NumberFormatException nfe) {
                    errors.put("ldapSearchTimeout", nfe.getLocalizedMessage());
                }
                final Map<LdapDetailsDTO, Map<String, String>> validationErrors = getValidationErrors();
                boolean thisConfigValidationError = false;
                // Skips the live server check when this configuration's ID already has an entry in
                // the error map, for example from the allowlist stage or an earlier call.
                for (Map.Entry<LdapDetailsDTO, Map<String, String>> validationEntry : validationErrors.entrySet()) {
                    final LdapDetailsDTO key = validationEntry.getKey();
                    if (dto.getID() == key.getID()) {
                        thisConfigValidationError = true;
                        break;
                    }
                }
                if (!thisConfigValidationError) {
                    final LdapValidator lv = new LdapValidator(dto, this.fOutboundAllowlist);
                    isValid = lv.validateLdapServer();
                    LOG.info("Validation success: " + isValid);
                }
            } catch (Exception ldape) {
                errors.put("Exception", ldape.getLocalizedMessage());
                if (ldape.getCause() != null) {
                    errors.put("exceptionCause", ldape.getCause().getLocalizedMessage());
                }
            }
            // Errors are stored under this DTO instance only when there are any; a valid
            // configuration adds nothing to the map.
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
        // Validates every stored configuration, adding to the shared map on each call. True also
        // counts entries left by earlier calls such as doDefault.
        final CSUMLdapConfigEntity[] allConfigs = getLDAPConfigurations();
        if (allConfigs != null) {
            for (final CSUMLdapConfigEntity config : allConfigs) {
                isLdapConfigurationValid(config);
            }
        }
        return this.fLdapValidationErrors.size() > 0;
    }

    public CSUMLdapConfigEntity[] getLDAPConfigurations() {
        if (this.fLdapConfigs == null || this.fLdapConfigs.length == 0) {
            // Queries storage only while the cached array is null or empty, so an empty result is
            // fetched again on the next call.
            this.fLdapConfigs = this.fAos.getLdapConfigs();
            if (this.fLdapConfigs.length > 0) {
                if (this.fLdapConfigs.length > 1) {
                    final List<CSUMLdapConfigEntity> list = new ArrayList<>(Arrays.asList(this.fLdapConfigs));
                    list.sort(new LdapConfigComparator());
                    // The list has exactly the array's length, so toArray writes the sorted order
                    // back into the same array instead of allocating a new one.
                    list.toArray(this.fLdapConfigs);
                }
                return this.fLdapConfigs;
            }
            return new CSUMLdapConfigEntity[0];
        }
        return this.fLdapConfigs;
    }

    private boolean updateLdapConfig() {
        boolean wasUpdated = false;
        if (this.fConfigId > 0) {
            final LdapItemBean bean = buildDto();
            try {
                // The server is contacted only when validate-on-save was ticked. Otherwise the
                // form values are saved unchecked.
                if (this.fLdapValidateOnSave) {
                    final LdapValidator validator = new LdapValidator(bean, fOutboundAllowlist);
                    validator.validateLdapServer();
                }
                getAo().updateLdapConfig(fConfigId, bean);
                wasUpdated = true;
            } catch (CommunicationException e) {
                addActionError("CommunicationException: " + e.getLocalizedMessage());
            } catch (LDAPException e) {
                addActionError("LDAPException: " + e.getLocalizedMessage());
            }
        }
        return wasUpdated;
    }

    @StrutsParameter
    public void setLdapValidateOnSave(String value) {
        // Browsers send nothing for an unticked checkbox, so the setter only runs when the box is
        // ticked and the field otherwise keeps false.
        this.fLdapValidateOnSave = value.equalsIgnoreCase(ON);
    }

    @StrutsParameter
    public void setLdapConfigName(String name) {
        this.fLdapConfigName = getNulled(name);
    }

    @StrutsParameter
    public void setHostname(String hostname) {
        this.fLdapHostname = getNulled(hostname);
    }

    @StrutsParameter
    public void setPort(int port) {
        this.fLdapPort = port;
    }

    @StrutsParameter
    public void setUseSSL(String value) {
        this.fLdapUseSSL = value.equalsIgnoreCase(ON);
    }

    @StrutsParameter
    public void setUsername(String username) {
        this.fLdapUsername = getNulled(username);
    }

    @StrutsParameter
    public void setPassword(String password) {
        this.fLdapPassword = getNulled(password);
    }

    @StrutsParameter
    public void setTestLookupUsername(String username) {
        this.fLdapTestLookupUsername = getNulled(username);
    }

    @StrutsParameter
    public void setBaseDN(String baseDN) {
        this.fLdapBaseDN = getNulled(baseDN);
    }

    @StrutsParameter
    public void setAdditionalUserDN(String userDN) {
        this.fLdapAdditionalUserDN = getNulled(userDN);
    }

    @StrutsParameter
    public void setAdditionalGroupDN(String groupDN) {
        this.fLdapAdditionalGroupDN = getNulled(groupDN);
    }

    @StrutsParameter
    public void setObjectClass(String objClass) {
        this.fLdapObjectClass = getNulled(objClass);
    }

    @StrutsParameter
    public void setObjectFilter(String objFilter) {
        this.fLdapObjectFilter = getNulled(objFilter);
    }

    @StrutsParameter
    public void setUsernameAttr(String userAttr) {
        this.fLdapUserAttr = getNulled(userAttr);
    }

    @StrutsParameter
    public void setUserFirstNameAttr(String firstNameAttr) {
        this.fLdapUserFirstNameAttr = getNulled(firstNameAttr);
    }

    @StrutsParameter
    public void setUserLastNameAttr(String lastNameAttr) {
        this.fLdapUserLastNameAttr = getNulled(lastNameAttr);
    }

    @StrutsParameter
    public void setUserDisplayNameAttr(String displayNameAttr) {
        this.fLdapUserDisplayNameAttr = getNulled(displayNameAttr);
    }

    @StrutsParameter
    public void setUserEmailAttr(String emailAttr) {
        this.fLdapUserEmailAttr = getNulled(emailAttr);
    }

    public void setUserPasswordAttr(String passwordAttr) {
        this.fLdapUserPasswordAttr = getNulled(passwordAttr);
    }

    public void setEquivalentMailDomains(String equivDomains) {
        this.fLdapEquivalentDomains = getNulled(equivDomains);
    }

    public void setUsePagedResults(String value) {
        this.fLdapUsePagedResults = value.equalsIgnoreCase(ON);
    }

    public void setResultsPerPage(int resultSize) {
        this.fLdapResultsPerPage = resultSize;
    }

    @StrutsParameter
    public void setSearchTimeout(int timeout) {
        this.fLdapSearchTimeout = timeout;
    }

    @StrutsParameter
    public void setConnectionTimeout(int timeout) {
        this.fLdapConnectionTimeout = timeout;
    }

    @StrutsParameter
    public void setAdditionalParams(String paramMap) {
        this.fLdapAdditionalParams = getNulled(paramMap);
    }

    public String getMaskedPassword(String raw) {
        // One asterisk per character: "secret" becomes "******", and null becomes "". Only the
        // length is revealed.
        final StringBuilder out = new StringBuilder();
        if (raw != null) {
            final int len = raw.length();
            for (int i = 0; i < len; i++) {
                out.append("*");
            }
        }
        return out.toString();
    }

    @StrutsParameter
    public void setId(String id) {
        // A blank id leaves fConfigId at 0. Non-numeric text throws NumberFormatException from
        // parseInt.
        if (id.trim().length() > 0) {
            this.fConfigId = Integer.parseInt(id);
        }
    }

    public CSUMLdapConfigEntity getLdapConfig() {
        CSUMLdapConfigEntity e = null;
        // Ids of zero or less are not looked up, and the result is null.
        if (this.fConfigId > 0) {
            e = this.getAo().getLdapConfigById(this.fConfigId);
        }
        return e;
    }

    @StrutsParameter
    public void setSortOrder(String order) {
        // The text must parse as an int; otherwise parseInt throws NumberFormatException.
        this.fSortOrder = Integer.parseInt(order);
    }

    /**
     * Checks if the given LDAP configuration is in use within the cache by this
     * plugin.
     * 
     * @param ldapConfigId
     * @return
     */
    public boolean isLdapConfigActive(int ldapConfigId) {
        // Active ids come from the cached config as a comma list, for example "3,7". Configs 3 and
        // 7 count as active, and entries that fail to parse are logged and skipped.
        final ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        final String ldapIds = cachedConfig == null ? null : cachedConfig.getExtLdapDirectories();
        if (ldapIds != null && !ldapIds.isEmpty()) {
            for (final String id : ldapIds.split(",")) {
                try {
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

    /**
     * Check whether there are any configured but non active ldap configs
     * 
     * @return
     */
    public boolean isAnyInactiveLdapConfigs() {
        boolean isAnyInactiveConfigs = false;
        final ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        final String ldapIds = cachedConfig == null ? null : cachedConfig.getExtLdapDirectories();
        // Compares counts only: 3 stored configurations against active ids "3,7" gives true. Equal
        // counts give false without matching individual ids.
        final CSUMLdapConfigEntity[] ldapConfigs = this.fAos.getLdapConfigs();
        if (ldapConfigs != null && ldapConfigs.length > 0) {
            if (ldapIds == null || ldapIds.isEmpty()) {
                isAnyInactiveConfigs = true;
            } else {
                final String[] activeConfigs = ldapIds.split(",");
                if (ldapConfigs.length != activeConfigs.length) {
                    isAnyInactiveConfigs = true;
                }
            }
        }
        return isAnyInactiveConfigs;
    }

    public boolean isDcReadOnly() {
        // True when the instance is in read-only access mode, letting the page disable changes.
        return fAccessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    /**
     * Basic context class and generation for velocity macro support.
     * 
     * @return Map with the message bundle and the current user's name
     */
    public Map<String, Object> getContextMap() {
        // Without a logged-in user the map stays empty. Otherwise it holds the message bundle for
        // that user's locale and their user name.
        final Map<String, Object> contextMap = new HashMap<>();
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (confluenceUser != null) {
            final Map<String, String> keyValues = getResourceBundleMessageSourceExtension()
                    .getKeyValues(getLocaleManager().getLocale(confluenceUser));
            contextMap.put("messages", keyValues);
            contextMap.put("loggedInUserName", confluenceUser.getName());
        }
        return contextMap;
    }

    /**
     * Marked HtmlSafe, so Velocity inserts the JSON text without HTML escaping.
     */
    @HtmlSafe
    public String getContextAsJson() {
        return new JSONObject(getContextMap()).toString();
    }

}
