/*
 * Backs the plugin's admin configuration screen. Struts binds request parameters through the
 * setters into private fields. The do* methods then check and save those values to the stored
 * configuration entity, export or delete audit records, and rebuild cached space groups. They also
 * manage stored LDAP configurations: create them from bundled templates, import and export them as
 * XML, edit, copy, delete and check them against their servers. Within one action instance,
 * fLdapConfigs holds the sorted list of LDAP configurations once loaded. fLdapValidationErrors
 * collects per-configuration problems across every validation call, and the view reads it back.
 */
package com.jalvevik.confluence.csum.action;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.Message;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.fugue.Maybe;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.repository.RepositoryIdentifier;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.ConfigBean;
import com.jalvevik.confluence.csum.ldap.DTObuilder;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPHydrationManager;
import com.jalvevik.confluence.csum.ldap.LdapConfigComparator;
import com.jalvevik.confluence.csum.ldap.LdapItemBean;
import com.jalvevik.confluence.csum.ldap.LdapValidator;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;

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
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

/**
 * Most private fields mirror one form parameter and are written only by their setter. The do*
 * methods read them, so they assume binding has already run for the current request.
 */
public class CSUMConfigAction extends AbstractCSUMConfigAction {

    private static final Logger LOG = LogManager.getLogger(CSUMConfigAction.class);

    /**
     * Logged by all three audit delete actions, including the all-history and per-space ones.
     */
    private static final String DELETING_OLD_AUDIT = "Deleting old CSUM audit history";
    private static final String USER_NOT_GLOBAL_ADMIN = "User is not a global admin";
    /**
     * Classpath folder that holds the example LDAP XML files loaded by the two create actions.
     */
    private static final String LDAP_EXAMPLE_DIR = "csum/ldap-templates";
    /**
     * Value an HTML checkbox submits when ticked. The LDAP flag setters compare against it
     * case-insensitively.
     */
    private static final String ON = "on";

    /**
     * Line ending for every CSV row, in both the header and the data rows.
     */
    private static final String CRLF = "\r\n";
    /**
     * C and Q build the quoted header row only. Data rows use COMMA and are not quoted.
     */
    private static final String C = ",";
    private static final String Q = "\"";
    private static final String COMMA = ",";
    private static final String SPACE = " ";
    /**
     * Lower-case token that a group prefix or suffix pattern must contain. The pattern setters
     * lower-case the input before replacing this token.
     */
    private static final String SPACEKEY = "spacekey";
    private static final String EXPORT_ERROR = "exportError";

    private ICSUMCacheManager fCacheManager;

    // properties configured
    private boolean fGroupActionsPermitted;
    private boolean fGroupAddRemovePermitted;
    private boolean fRemoveUserFromPermGrpPerm;
    private boolean fDlgGrpActPerm;
    private String fGroupPrefixPattern;
    private boolean fPluginDown;
    private String fGroupSuffixPattern;
    private boolean fUserSearchEnabled;
    private boolean fPersonalSpaceAllowed;
    /**
     * Null when no limit parameter was bound. It is -1 when the submitted text was not a number,
     * so isValidConfig rejects it the same way as a negative entry.
     */
    private Integer fMaxUserIDsLimit;
    private Integer fMaxGroupIDsLimit;
    private String fJiraRestUrl;
    private String fJiraRestUsername;
    private String fJiraRestPassword;
    private String fPluginDownMsg;
    private String fKey;
    private String fAutoJoinGroups;
    private XsrfTokenService fTokenService;
    /**
     * Captured from the bootstrap manager. The CSV export creates its temporary file in the "temp"
     * folder under this directory.
     */
    private File fConfluenceLocalHome;
    private CrowdDirectoryService fCrowdDirectoryService;
    /**
     * Comma-joined ids of the chosen user directories, or null when none were submitted.
     */
    private String fUserDirectories;
    /**
     * Loaded on first use by getAvailableUserDirectories and reused for the rest of this
     * instance's life.
     */
    private List<Directory> fAvailableUserDirectories;

    private String fFullNameFormat;
    private boolean fSelectDirectories;
    private boolean fIgnorePermissionCheck;
    private String fGroupFilter;
    /**
     * Only whether a value arrived matters. applyFormValues stores true for any non-null value.
     */
    private String fGroupFilterBehavior;

    private boolean fHideUserOperations;
    private boolean fHideGroupOperations;
    private boolean fGroupPageProcessing;
    private boolean fUserPageProcessing;
    private boolean fLdapValidateOnSave;
    /**
     * Sorted LDAP configurations cached by getLDAPConfigurations. An empty array counts as not
     * loaded.
     */
    private transient CSUMLdapConfigEntity[] fLdapConfigs;
    /**
     * Problems found per LDAP configuration, keyed by the DTO that was checked. Entries are only
     * added in this class, never removed.
     */
    private final transient Map<LdapDetailsDTO, Map<String, String>> fLdapValidationErrors =
        new HashMap<LdapDetailsDTO, Map<String, String>>();

    private ICSUMDataDefs.DISABLED_USER_HANDLING fDisabledUserHandling = ICSUMDataDefs.DISABLED_USER_HANDLING.show;

    // displays ldapconfig edit pane instead of ldap config list pane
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
    private String fLdapObjectClass;
    private String fLdapObjectFilter;
    private String fLdapUserAttr;
    private String fLdapUserRDNAttr;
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
     * Id of the LDAP configuration the request targets. Zero means none was given, and the LDAP
     * actions then do nothing.
     */
    private int fConfigId = 0;
    private boolean fImportOK;
    private String fLdapEquivalentDomains;
    private int fSortOrder;
    /**
     * Comma-joined ids of the LDAP configurations marked active. The same stored list is what
     * isLdapConfigActive reads back.
     */
    private String fExtLdapDirectories;
    private boolean fCreateUsersEnabled;
    private AccessModeCompatService fAccessModeCompatService;
    /**
     * Passed to every LdapValidator built in this class.
     */
    private OutboundWhitelist fOutboundAllowlist;

    private String fSelectedSpaceKey;

    /**
     * The parent receives the manager first. The local home is then kept for the CSV export's
     * temporary file.
     */
    @Override
    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        super.setBootstrapManager(bootstrapManager);
        fConfluenceLocalHome = bootstrapManager.getLocalHome();

    }

    public void setOutboundWhitelist(OutboundWhitelist outboundWhitelist) {
        fOutboundAllowlist = outboundWhitelist;
    }

    /**
     * Used only by doUpdate to check the request's XSRF token before anything is changed.
     */
    public void setXsrfTokenService(XsrfTokenService xsrfTokenService) {
        fTokenService = xsrfTokenService;
    }

    public void setICSUMCacheManager(ICSUMCacheManager cacheManager) {
        fCacheManager = cacheManager;
    }

    public void setAccessModeCompatService(AccessModeCompatService compatService) {
        this.fAccessModeCompatService = compatService;
    }

    public void setCrowdDirectoryService(CrowdDirectoryService crowdDirectoryService) {
        fCrowdDirectoryService = crowdDirectoryService;
    }

    /**
     * Bound from the request. doDeleteAllHistoryForSpace uses it to find the target space.
     */
    public void setSelectedSpaceKey(String key) {
        fSelectedSpaceKey = key;
    }

    public String getSelectedSpaceKey() {
        return fSelectedSpaceKey;
    }

    /**
     * Returns INPUT when isPermitted fails. Otherwise it loads the LDAP configurations and returns
     * SUCCESS, even if some of them fail their checks.
     */
    @Override
    public String doDefault() {
        String ret = INPUT;

        LOG.debug("CustomPermissionConfigAction - VIEW");
        final CSUMConfigEntity config = getConfig();
        if (isPermitted()) {
            // Clears the password on the loaded entity so a view reading it gets none. Nothing in
            // this method calls save.
            config.setJiraRestPassword(null);

            // Each configuration is turned into a DTO and checked against its server. A failure is
            // recorded twice: as an "allowlist" entry in fLdapValidationErrors and as an action
            // error. Because of that entry, a later isLdapConfigurationValid call for the same ID
            // skips the server check.
            fLdapConfigs = getLDAPConfigurations();
            for (int i = 0; i < fLdapConfigs.length; ++i) {
                final CSUMLdapConfigEntity ldapConfig = fLdapConfigs[i];
                LdapDetailsDTO dto = new LdapDetailsDTO();
                try {
                    DTObuilder.updateDto(ldapConfig, dto);
                    LdapValidator validator = new LdapValidator(dto, fOutboundAllowlist);
                    validator.validateLdapServer();

                } catch (LDAPException | CommunicationException e) {
                    Map<String, String> msgs = new HashMap<String, String>();
                    msgs.put("allowlist", "LDAP Configuration not valid or allowed: " + e.getLocalizedMessage());
                    fLdapValidationErrors.put(dto, msgs);
                    addActionError("LDAPException: " + e.getLocalizedMessage());
                }
            }
            ret = SUCCESS;
        }
        return ret;
    }

    /**
     * Builds the audit report in a temporary file, then streams it as a download. It returns null
     * once the response has been written, so Struts renders no view, and SUCCESS on any failure.
     * The finally block deletes the file on every path where it was created.
     */
    public String doGenerateCsvAuditReport() {
        String ret = SUCCESS;

        LOG.debug("doGenerateCsvAuditReport - UPDATE");

        File f = null;
        try {
            // Throws IOException if the temp folder under the local home is missing or not
            // writable. The catch below logs that and falls through to SUCCESS.
            f = File.createTempFile("csum", "csv", new File(fConfluenceLocalHome, "temp"));
            if (!f.exists()) {
                String path = f.getAbsolutePath();
                LOG.error("Unable to create temp file (check local home permissions) : " + path);
            } else {

                writeDataToFile(f);

                // The header row alone makes the file non-empty once writeDataToFile has finished,
                // so this mainly guards an aborted write.
                if (f.length() > 0) {
                    ret = writeOutResponse(f);
                }
            }
        } catch (IOException e) {
            LOG.error("Error writing csv audit data", e);
        } finally {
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

    @SuppressWarnings("synthetic-access")
    private void writeDataToFile(File f) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            boolean personalSpaceAllowed = getConfig().isPersonalSpaceAllowed();

            addSpaceEventHeaders(fos);

            List<Space> allSpaces = getSpaceManager().getAllSpaces();

            ICSUMActiveObjectService ao = getAo();
            for (Space aSpace : allSpaces) {
                // Personal spaces are skipped unless the saved configuration allows them, so their
                // events never reach the report.
                if (aSpace.isPersonal() && !personalSpaceAllowed) {
                    continue;
                }
                CSUMAuditEntity[] spaceEvents = ao.getAuditEvents(aSpace);
                if (spaceEvents != null && spaceEvents.length > 0) {
                    LOG.debug("Processing " + spaceEvents.length + " events from Space: "
                        + (aSpace.getKey() != null ? aSpace.getKey() : "null"));
                    writeSpaceEventData(fos, spaceEvents);
                } else {
                    LOG.debug("No audit events found for Space: "
                        + (aSpace.getKey() != null ? aSpace.getKey() : "null"));
                }
            }
        }
    }

    @SuppressWarnings("synthetic-access")
    private String writeOutResponse(File f) {
        String ret;
        HttpServletResponse response = ServletActionContext.getResponse();

        // Write audit file to response
        try (FileInputStream fis = new FileInputStream(f); OutputStream os = response.getOutputStream()) {
            byte[] data = IOUtils.toByteArray(fis);
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            // The file name is built from the local time with every colon turned into an
            // underscore. For example, time 10:15:30.5 becomes "10_15_30.5" in the name.
            String filename = "csum-auditing-" + ts.toLocalDateTime().toString().replace(":", "_") + ".csv";
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            response.setContentType("text/csv");
            response.setContentLength(data.length);
            response.setStatus(200);
            os.write(data);
            os.flush();
            ret = null;
        } catch (IOException e) {
            LOG.error("A problem occurred during Auditing CSV export", e);
            ret = SUCCESS;
        }
        return ret;
    }

    /**
     * Writes the 11 quoted column names in one CRLF-terminated line, using the platform default
     * charset.
     */
    private void addSpaceEventHeaders(FileOutputStream fos) throws IOException {
        String csvline = Q + "EV_ID" + Q + C + Q + "EV_DATE" + Q + C + Q + "EV_TIME" + Q + C + Q + "EV_USER" + Q + C + Q
            + "EV_TYPE" + Q + C + Q + "EV_OUTCOME" + Q + C + Q + "SPACE_KEY" + Q + C + Q + "SPACE_NAME" + Q + C + Q
            + "GROUP_NAME" + Q + C + Q + "USER_NAME" + Q + C + Q + "USER_FULLNAME" + Q + CRLF;
        fos.write(csvline.getBytes());
    }

    /**
     * Appends one unquoted row per event, with the same 11 columns as the header. Commas inside
     * free-text values are turned into spaces so each row keeps its column count.
     */
    private void writeSpaceEventData(OutputStream os, CSUMAuditEntity[] spaceEvents) throws IOException {
        for (CSUMAuditEntity e : spaceEvents) {
            StringBuilder csvline = new StringBuilder();
            csvline.append(e.getID());

            // LocalDateTime.toString gives "yyyy-MM-ddTHH:mm:ss" followed by a fraction when there
            // is one. The date column is everything before the 'T'.
            String eTs = e.getCreatedDate() != null ? e.getCreatedDate().toLocalDateTime().toString() : "";

            csvline.append(COMMA).append(eTs.substring(0, eTs.indexOf('T')));

            // Drops the fraction when present, so "10:15:30.123" gives "10:15:30". Without a
            // fraction the whole time part is kept as is.
            if (eTs.indexOf('.') != -1) {
                csvline.append(COMMA).append(eTs.substring((eTs.indexOf('T') + 1), eTs.lastIndexOf('.')));
            } else {
                csvline.append(COMMA).append(eTs.substring((eTs.indexOf('T') + 1))); // just
                                                                                     // get
                                                                                     // time
            }

            // The acting user is looked up by stored key. If no user is found, the column is left
            // empty.
            final ConfluenceUser createdBy = getUserAccessor().getUserByKey(new UserKey(e.getCreatedByUserKey()));
            csvline.append(COMMA).append((createdBy != null ? createdBy.getName() : ""));

            final String rawOperationType = e.getOperationType() != null ? e.getOperationType() : "";

            csvline.append(COMMA).append((rawOperationType).replace(COMMA, SPACE)); // operation
                                                                                   // type

            final String rawEventOutcome = e.getEventOutcome() != null ? e.getEventOutcome() : "";
            csvline.append(COMMA).append((rawEventOutcome).replace(COMMA, SPACE)); // op
                                                                                  // result
                                                                                  // summary

            final String rawSpaceKey = e.getSpaceKey() != null ? e.getSpaceKey() : "";
            csvline.append(COMMA).append(rawSpaceKey); // space key
            csvline.append(COMMA).append(rawSpaceKey.replace(COMMA, SPACE)); // space

            final String rawGroupName = e.getGroupName() != null ? e.getGroupName() : "";

            csvline.append(COMMA).append(rawGroupName.replace(COMMA, SPACE)); // group

            // The affected user is optional. Both paths below still emit exactly two columns (name
            // and full name), which keeps rows aligned with the header.
            ConfluenceUser contextUser = null;
            if (e.getContextUserKey() != null) {
                contextUser = getUserAccessor().getUserByKey(new UserKey(e.getContextUserKey()));
            }

            if (contextUser != null) {
                csvline.append(COMMA).append(contextUser.getName());
                final String fullname = contextUser.getFullName();
                if (fullname != null) {
                    csvline.append(COMMA).append(fullname.replace(COMMA, SPACE)); // context
                                                                                 // user
                } else {
                    csvline.append(COMMA);
                }
            } else {
                // Two empty columns when there is no context user or its key no longer resolves.
                csvline.append(COMMA).append(COMMA);
            }

            csvline.append(CRLF);
            // Data rows are written as UTF-8.
            os.write(csvline.toString().getBytes(StandardCharsets.UTF_8));

        }
    }

    /**
     * Returns ERROR when the XSRF token is rejected or the form breaks a rule in isValidConfig.
     * Otherwise it saves the form, adds the "updated" message and writes a systemConfigUpdated
     * audit record naming the current user.
     */
    public String doUpdate() {
        String ret = SUCCESS;

        LOG.debug("CustomPermissionConfigAction - UPDATE");

        // validate
        HttpServletRequest request = ServletActionContext.getRequest();
        // A present Message means the token failed validation. The method returns before any field
        // is checked or saved.
        Maybe<Message> m = fTokenService.validate(request);
        Message got = m.getOrNull();
        if (got != null) {
            return ERROR;
        }

        final boolean validConfig = isValidConfig();
        if (validConfig) {
            applyFormValues();
            final List<String> successMessages = new ArrayList<String>();
            successMessages.add(getText("updated.word"));
            setActionMessages(successMessages);

            // Create audit record
            getAo().createAuditEntity(ICSUMActiveObjectService.CSUMOperationType.systemConfigUpdated,
                ICSUMActiveObjectService.CSUMAuditEventOutcome.success, null, null,
                null, getAuthenticatedUser().getName(), "configuration updated", null, null);

        } else {
            ret = ERROR;
        }
        return ret;
    }

    /**
     * Checks four rules: the two ID limits are not negative, directories are given when directory
     * selection is on, a group prefix or suffix contains the space key token, and user and group
     * operations are not both hidden. Failures build up in one list. Each setActionErrors call
     * passes that same growing list, so the last call holds every message.
     */
    private boolean isValidConfig() {
        boolean valid = true;
        final List<String> errorsForSummary = new ArrayList<String>();

        if (fMaxUserIDsLimit != null && fMaxUserIDsLimit < 0) {
            valid = false;
            addFieldError("maxUserIDsLimit", getText("csum.configure.error.notValidInteger"));

        }

        if (fMaxGroupIDsLimit != null && fMaxGroupIDsLimit < 0) {
            valid = false;
            addFieldError("maxGroupIDsLimit", getText("csum.configure.error.notValidInteger"));

        }

        if (!valid) {
            // The count is the number of fields with errors so far. For example, bad user and
            // group limits give "2".
            errorsForSummary.add(getText("csum.configure.error.changesNeeded",
                new String[] { String.valueOf(getFieldErrors().size()) }));
            setActionErrors(errorsForSummary);
        }

        // setUserDirectories stores null for an empty selection, so turning on selection with
        // nothing ticked fails here.
        if (fSelectDirectories && fUserDirectories == null) {
            valid = false;
            errorsForSummary.add(getText("csum.configure.error.userDirectoriesRequired"));
            setActionErrors(errorsForSummary);
        }

        // The check ignores case. The pattern setters have already rewritten the token as
        // "SPACEKEY", and lower-casing here matches it again.
        final boolean groupPrefixHasSpacekey = fGroupPrefixPattern != null
            && fGroupPrefixPattern.toLowerCase().contains(SPACEKEY);
        final boolean groupSuffixHasSpacekey = fGroupSuffixPattern != null
            && fGroupSuffixPattern.toLowerCase().contains(SPACEKEY);
        if (!(groupPrefixHasSpacekey || groupSuffixHasSpacekey)) {
            valid = false;
            errorsForSummary.add(getText("csum.configure.error.nospacekey"));

            setActionErrors(errorsForSummary);

        }

        if (this.fHideUserOperations && this.fHideGroupOperations) {
            valid = false;
            addFieldError("hideGroupOperations", getText("csum.configure.error.hide.operations"));
            addFieldError("hideUserOperations", getText("csum.configure.error.hide.operations"));

            // The count is taken again, so it includes any limit errors from above. With both
            // kinds of error, the summary holds two changesNeeded lines.
            errorsForSummary.add(getText("csum.configure.error.changesNeeded",
                new String[] { String.valueOf(getFieldErrors().size()) }));
            setActionErrors(errorsForSummary);
        }

        return valid;
    }

    /**
     * Empties the plugin caches through fCacheManager and always returns SUCCESS.
     */
    public String doClearCache() {
        this.fCacheManager.flushAll();
        return SUCCESS;
    }

    /**
     * Copies the bound form values onto the stored configuration entity, saves it and pushes it
     * into the cache. Callers are expected to have run isValidConfig first, as doUpdate does.
     */
    public void applyFormValues() {
        final CSUMConfigEntity config = getConfig();
        // The old patterns are read before they are overwritten so the flush check below can spot
        // a change.
        final String oldPrefix = config.getGroupPrefixPattern();
        final String oldSuffix = config.getGroupSuffixPattern();

        config.setJiraRestUrl(fJiraRestUrl);
        // A null password after getNulled leaves the stored one in place, so submitting the field
        // empty keeps the existing secret.
        if (fJiraRestPassword != null) {
            config.setJiraRestPassword(fJiraRestPassword);
        }
        config.setJiraRestUsername(fJiraRestUsername);
        config.setGroupActionsPermitted(fGroupActionsPermitted);
        config.setGroupAddRemovePermitted(fGroupAddRemovePermitted);
        config.setRemoveUserFromPermGrpPerm(fRemoveUserFromPermGrpPerm);
        config.setDlgGrpActPerm(fDlgGrpActPerm);
        config.setGroupPrefixPattern(fGroupPrefixPattern);
        config.setGroupSuffixPattern(fGroupSuffixPattern);
        // A limit that was never bound is stored as 0.
        config.setMaxGroupIDsLimit(fMaxGroupIDsLimit != null ? fMaxGroupIDsLimit.intValue() : 0);
        config.setMaxUserIDsLimit(fMaxUserIDsLimit != null ? fMaxUserIDsLimit.intValue() : 0);
        config.setUserSearchEnabled(fUserSearchEnabled);
        config.setCreateUsersEnabled(fCreateUsersEnabled);
        config.setFullNameFormat(fFullNameFormat);
        config.setPersonalSpaceAllowed(fPersonalSpaceAllowed);
        config.setPluginDown(fPluginDown);
        config.setPluginDownMsg(fPluginDownMsg);
        config.setDisabledUserHandling(this.fDisabledUserHandling.name());

        // An empty filter is stored as "none". setGroupFilter already maps a missing value to
        // "none".
        config.setGroupFilter(!fGroupFilter.equalsIgnoreCase("") ? fGroupFilter : "none");

        config.setGroupFilterBehavior(fGroupFilterBehavior != null);
        config.setAutoJoinGroups(fAutoJoinGroups);
        config.setGroupPageProcessing(fGroupPageProcessing);
        config.setUserPageProcessing(fUserPageProcessing);
        config.setSelectDirectories(fSelectDirectories);
        config.setIgnorePermissionCheck(fIgnorePermissionCheck);
        config.setUserDirectories(fUserDirectories);
        config.setExtLdapDirectories(fExtLdapDirectories);
        config.setHideUserOperations(this.fHideUserOperations);
        config.setHideGroupOperations(this.fHideGroupOperations);

        // Saved first, then the cached copy is replaced so later readers see the new values
        // without reloading.
        config.save();
        this.fCacheManager.updateCachedConfig(config);

        if (!Objects.equals(oldPrefix, fGroupPrefixPattern) || !Objects.equals(oldSuffix, fGroupSuffixPattern)) {
            // if the group patterns have changed we must flush the cache as it may
            // contain incorrectly calculated spacegroups.
            this.fCacheManager.flushAll();
        }
    }

    /**
     * Returns the same fixed title whatever class name is passed.
     */
    public String getActionName(final String fullClassName) {
        return "Configure Custom Space User Management Plugin";
    }

    public List<Space> getSpaces() {
        return this.getSpaceManager().getAllSpaces();
    }

    public ICSUMActiveObjectService.CSUMOperationType[] getOperations() {
        return ICSUMActiveObjectService.CSUMOperationType.values();
    }

    // ########################################
    // ######### AUDIT ENTITY ACTIONS #########
    // ########################################

    /**
     * default is 30 days old
     */
    public String doDeleteOldHistory() {
        String ret = null;

        // Only global administrators may purge audit history. Other users get
        // USER_NOT_GLOBAL_ADMIN and ERROR.
        ConfluenceUser currentUser = getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            LOG.info(DELETING_OLD_AUDIT);
            this.getAo().deleteAllAuditEntities(30);
            ret = SUCCESS;

        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;

        }
        return ret;
    }

    /**
     * Same admin check and result codes as doDeleteOldHistory, but passes 0 to
     * deleteAllAuditEntities instead of 30.
     */
    public String doDeleteAllHistory() {
        ConfluenceUser currentUser = getAuthenticatedUser();
        String ret;

        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            LOG.info(DELETING_OLD_AUDIT);
            this.getAo().deleteAllAuditEntities(0);
            ret = SUCCESS;

        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;

        }
        return ret;
    }

    /**
     * Needs a selected space key that resolves to an existing space. Global administrators, or
     * users with ADMINISTER permission on that space, may then remove its audit records. The
     * number of deleted rows is logged.
     */
    public String doDeleteAllHistoryForSpace() {
        final String selectedSpaceKey = getSelectedSpaceKey();
        String ret = null;
        if (selectedSpaceKey != null) {
            Space space = getSpaceManager().getSpace(selectedSpaceKey);
            if (space != null) {
                ConfluenceUser currentUser = getAuthenticatedUser();
                if (fPermissionManager.isConfluenceAdministrator(currentUser)
                    || fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER,
                        space)) {
                    LOG.info(DELETING_OLD_AUDIT);
                    int i = fAos.deleteAllAuditEntitiesForSpace(space);
                    LOG.info("Completed deletion of " + i + " records for space: " + space.getLowerKey());
                    ret = SUCCESS; // did it
                } else {
                    addActionError(USER_NOT_GLOBAL_ADMIN);
                    ret = ERROR; // got issues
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

    /**
     * getLengthOf is the variant that accepts a null array.
     */
    public int sizeof(String[] arr) {
        return arr.length;
    }

    /**
     * Uses the single-argument URLEncoder.encode, which applies the platform default charset. For
     * example, "space admins" becomes "space+admins". A null name becomes the literal text "null".
     */
    public String encodeGroupName(String groupName) {
        if (groupName != null) {
            groupName = URLEncoder.encode(groupName);
        } else {
            groupName = "null";
        }
        return groupName;
    }

    /**
     * Admin only. An unknown or missing key still returns SUCCESS, with nothing removed.
     */
    public String doDeleteCachedSpaceGroup() {
        String ret = null;

        ConfluenceUser currentUser = getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            Space aSpace = this.getSpaceManager().getSpace(fKey);
            if (aSpace != null) {
                this.fCacheManager.deleteSpaceGroups(aSpace);
            }
            ret = SUCCESS;

        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;

        }
        return ret;
    }

    /**
     * Admin only. All cached space groups are removed first. getSpaceGroups is then called for
     * every space, with its result discarded, so each lookup runs against an emptied cache.
     */
    public String doRefreshAllSpaceGroups() {
        String ret = null;

        ConfluenceUser currentUser = getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            this.fCacheManager.deleteAllSpaceGroups();

            List<Space> allSpaces = this.getSpaceManager().getAllSpaces();
            for (Space aSpace : allSpaces) {
                if (aSpace != null) {
                    this.fCacheManager.getSpaceGroups(aSpace);
                }
            }
            ret = SUCCESS;

        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;

        }
        return ret;
    }

    /**
     * Removes and then looks up the groups of the one space named by fKey. An unknown key still
     * returns SUCCESS.
     */
    public String doRefreshCachedSpaceGroup() {
        String ret = null;

        ConfluenceUser currentUser = getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser)) {
            Space aSpace = this.getSpaceManager().getSpace(fKey);
            if (aSpace != null) {
                this.fCacheManager.deleteSpaceGroups(aSpace);
                this.fCacheManager.getSpaceGroups(aSpace);
            }
            ret = SUCCESS;

        } else {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = ERROR;

        }
        return ret;
    }

    /**
     * getNulled comes from the parent. Its result is used unchanged as the space key.
     */
    public void setKey(final String key) {
        this.fKey = getNulled(key);
    }

    public void setGroupName(@SuppressWarnings("unused") final String groupName) {
        // ignore
    }

    public void setPluginDown(final boolean isDown) {
        this.fPluginDown = isDown;
    }

    public void setPluginDownMsg(final String pluginDownMsg) {
        this.fPluginDownMsg = getNulled(pluginDownMsg);
    }

    public void setGroupActionsPermitted(final boolean isGroupActionsPermitted) {
        this.fGroupActionsPermitted = isGroupActionsPermitted;
    }

    public void setGroupAddRemovePermitted(final boolean isGroupAddRemovePermitted) {
        this.fGroupAddRemovePermitted = isGroupAddRemovePermitted;
    }

    public void setRemoveUserFromPermGrpPerm(final boolean isRemoveUserFromPermGrpPerm) {
        this.fRemoveUserFromPermGrpPerm = isRemoveUserFromPermGrpPerm;
    }

    public void setDlgGrpActPerm(final boolean isDlgGrpActPerm) {
        this.fDlgGrpActPerm = isDlgGrpActPerm;
    }

    /**
     * Lower-cases the whole pattern, then upper-cases the token. For example, "Grp-SpaceKey-"
     * becomes "grp-SPACEKEY-".
     */
    public void setGroupPrefixPattern(final String newGroupNameCreationPrefixPattern) {
        this.fGroupPrefixPattern = getNulled(newGroupNameCreationPrefixPattern);
        if (fGroupPrefixPattern != null) {
            this.fGroupPrefixPattern = fGroupPrefixPattern.toLowerCase().replace(SPACEKEY, "SPACEKEY");
        }
    }

    public void setGroupSuffixPattern(final String newGroupNameCreationSuffixPattern) {
        this.fGroupSuffixPattern = getNulled(newGroupNameCreationSuffixPattern);
        if (fGroupSuffixPattern != null) {
            this.fGroupSuffixPattern = fGroupSuffixPattern.toLowerCase().replace(SPACEKEY, "SPACEKEY");
        }

    }

    public void setUserSearchEnabled(final boolean userSearchEnabled) {
        this.fUserSearchEnabled = userSearchEnabled;
    }

    public void setCreateUsersEnabled(final boolean createUsers) {
        this.fCreateUsersEnabled = createUsers;
    }

    public void setPersonalSpaceAllowed(final boolean allowed) {
        this.fPersonalSpaceAllowed = allowed;
    }

    /**
     * Integer.valueOf throws NumberFormatException for null, empty or non-numeric text. In that
     * case the limit becomes -1, so isValidConfig reports a field error instead of the request
     * failing. For example, "abc" gives -1 and "25" gives 25.
     */
    public void setMaxUserIDsLimit(final String maxUserIDsLimit) {
        try {
            this.fMaxUserIDsLimit = Integer.valueOf(maxUserIDsLimit);

        } catch (final NumberFormatException e) {

            LOG.error("incorrect number format", e);
            this.fMaxUserIDsLimit = -1;
        }
    }

    /**
     * Follows the same parsing and -1 fallback as setMaxUserIDsLimit.
     */
    public void setMaxGroupIDsLimit(final String maxGroupIDsLimit) {
        try {
            this.fMaxGroupIDsLimit = Integer.valueOf(maxGroupIDsLimit);

        } catch (final NumberFormatException e) {

            LOG.error("incorrect number format", e);
            this.fMaxGroupIDsLimit = -1;
        }
    }

    public void setHideUserOperations(final boolean hideUserOperations) {
        this.fHideUserOperations = hideUserOperations;
    }

    public void setHideGroupOperations(final boolean hideGroupOperations) {
        this.fHideGroupOperations = hideGroupOperations;
    }

    public void setGroupPageProcessing(final boolean isGroupPageProcessing) {
        this.fGroupPageProcessing = isGroupPageProcessing;
    }

    public void setUserPageProcessing(final boolean isUserPageProcessing) {
        this.fUserPageProcessing = isUserPageProcessing;

    }

    public void setJiraRestUrl(final String jiraRestUrl) {
        this.fJiraRestUrl = getNulled(jiraRestUrl);
    }

    public void setJiraRestUsername(final String jiraRestUsername) {
        this.fJiraRestUsername = getNulled(jiraRestUsername);
    }

    public void setJiraRestPassword(final String jiraRestPassword) {
        this.fJiraRestPassword = getNulled(jiraRestPassword);
    }

    public int getLengthOf(final String[] arr) {
        return arr != null ? arr.length : 0;
    }

    /**
     * A value that getNulled turns into null leaves the field as it was, rather than clearing it.
     */
    public void setAutoJoinGroups(final String groups) {
        final String groupStr = getNulled(groups);
        if (groupStr != null) {
            this.fAutoJoinGroups = groupStr;

        }
    }

    /**
     * The first call fetches every directory from Crowd and logs each one's allowed operations at
     * debug level. Later calls on the same instance return the cached list without asking again.
     */
    public List<Directory> getAvailableUserDirectories() {
        if (fAvailableUserDirectories == null) {
            fAvailableUserDirectories = fCrowdDirectoryService.findAllDirectories();
            for (Directory directory : fAvailableUserDirectories) {
                Set<OperationType> ops = directory.getAllowedOperations();
                for (OperationType op : ops) {
                    LOG.debug("Directory " + (directory.getName() != null ? directory.getName() : "null")
                        + " supports operation: " + (op.getName() != null ? op.getName() : "null"));
                }
            }
        }
        return fAvailableUserDirectories;
    }

    public ConfigBean.FULL_NAME_FORMAT[] getAvailableFullNameFormats() {
        return ConfigBean.FULL_NAME_FORMAT.values();
    }

    public void setFullNameFormat(final String fullNameFormat) {
        this.fFullNameFormat = fullNameFormat;
    }

    public RepositoryIdentifier getUserDirectoryForCreation() {
        return this.getUserManager().getIdentifier();
    }

    /**
     * True only when directory selection is switched on in the saved configuration and the id is
     * both an existing directory and listed there. For example, with "1,3" stored, id 3 gives true
     * if directory 3 exists, while id 5 gives false. A stored entry that is not a number makes
     * Long.parseLong throw.
     */
    public boolean isUserDirectorySelected(Long aRepoId) {
        final CSUMConfigEntity config = getConfig();
        final String csvIds = config.getUserDirectories();
        if (!config.isSelectDirectories() || csvIds == null || csvIds.isEmpty()) {
            return false;
        }

        boolean isSelected = false;
        String[] idSplit = csvIds.split(",");

        List<Directory> directories = getAvailableUserDirectories();
        for (Directory aDirectory : directories) {
            Long dirId = aDirectory.getId();
            if (dirId.equals(aRepoId)) {
                for (String id : idSplit) {
                    // dirId unboxes here, so this compares numeric values rather than Long
                    // references.
                    if (dirId == Long.parseLong(id)) {
                        isSelected = true;
                        break;
                    }
                }
            }
            if (isSelected) {
                break;
            }
        }
        return isSelected;
    }

    /**
     * Boolean.parseBoolean is true only for "true", in any case. Other text, including "on", gives
     * false.
     */
    public void setSelectDirectories(String value) {
        fSelectDirectories = Boolean.parseBoolean(value);
    }

    public void setIgnorePermissionCheck(String value) {
        fIgnorePermissionCheck = Boolean.parseBoolean(value);
    }

    /**
     * Joins the ids with commas and no trailing comma, so {"1","3"} gives "1,3". An empty array
     * gives null.
     */
    public void setUserDirectories(final String[] values) {
        if (values.length == 0) {
            this.fUserDirectories = null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < values.length;) {
                sb.append(values[j]);
                j++;
                if (j < values.length) {
                    sb.append(',');
                }
            }
            this.fUserDirectories = sb.toString();

        }
    }

    /**
     * Builds the same comma-joined form as setUserDirectories. isLdapConfigActive later splits the
     * saved value back into ids.
     */
    public void setExternalLdapDirectories(final String[] values) {
        if (values.length == 0) {
            this.fExtLdapDirectories = null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < values.length;) {
                sb.append(values[j]);
                j++;
                if (j < values.length) {
                    sb.append(',');
                }
            }
            this.fExtLdapDirectories = sb.toString();

        }
    }

    public boolean isEditLdapAction() {
        return fIsEdit;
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

    /**
     * The edit flag is set before the license check, so it stays true even when ERROR is returned.
     */
    public String doEditLdap() {
        String ret = ERROR;

        this.fIsEdit = true;

        if (isLicenseValid()) {

            // Prepare form with stored values
            fLdapConfigs = getLDAPConfigurations();
            ret = SUCCESS;

        }

        return ret;

    }

    /**
     * SUCCESS only when the license is valid, an id was given and updateLdapConfig saved the
     * change. Otherwise it returns ERROR.
     */
    public String doUpdateLdap() {
        String ret = ERROR;

        if (isLicenseValid()) {
            if (fConfigId > 0 && updateLdapConfig()) {
                // This reloads the list so the view shows the saved values.
                fLdapConfigs = getLDAPConfigurations();
                ret = SUCCESS;
            }
        }

        return ret;
    }

    /**
     * Builds an LDAP item bean from the submitted form fields.
     */
    private LdapItemBean buildDto() {
        // The resulting bean feeds both the optional server check and the stored update in
        // updateLdapConfig.
        final LdapItemBean dto = new LdapItemBean();

        dto.setSortOrder(fSortOrder);
        dto.setLdapConfigName(fLdapConfigName);
        dto.setHostname(fLdapHostname);
        dto.setPort(fLdapPort);
        dto.setUseSSL(fLdapUseSSL);
        dto.setUsername(fLdapUsername);
        dto.setPassword(fLdapPassword);
        dto.setBaseDN(fLdapBaseDN);
        dto.setAdditionalUserDN(fLdapAdditionalUserDN);
        dto.setAdditionalGroupDN(fLdapAdditionalGroupDN);
        dto.setObjectClass(fLdapObjectClass);
        dto.setObjectFilter(fLdapObjectFilter);
        dto.setUsernameAttr(fLdapUserAttr);
        dto.setUserRDNAttr(fLdapUserRDNAttr);
        dto.setUserFirstNameAttr(fLdapUserFirstNameAttr);
        dto.setUserLastNameAttr(fLdapUserLastNameAttr);
        dto.setUserDisplayNameAttr(fLdapUserDisplayNameAttr);
        dto.setUserEmailAttr(fLdapUserEmailAttr);
        dto.setUserPasswordAttr(fLdapUserPasswordAttr);
        dto.setEquivalentMailDomains(fLdapEquivalentDomains);
        dto.setUsePagedResults(fLdapUsePagedResults);
        dto.setResultsPerPage(fLdapResultsPerPage);
        dto.setSearchTimeout(fLdapSearchTimeout);
        dto.setConnectionTimeout(fLdapConnectionTimeout);
        dto.setTestLookupUsername(fLdapTestLookupUsername);
        dto.setValidateOnSave(fLdapValidateOnSave);

        return dto;
    }

    /**
     * Returns null when the license check fails. Otherwise it returns SUCCESS, even when the
     * template is missing and only an action error is added.
     */
    public String doCreateNewAdLdap() throws JAXBException, IOException {
        String ret = null;
        if (isLicenseValid()) {
            final String resourceName = "example-ldap-activedirectory.xml";
            String asXml = null;
            try (InputStream resourceAsStream = this.getClass().getClassLoader()
                .getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName)) {

                if (resourceAsStream != null) {

                    LOG.info("Creating by Active Directory example");

                    asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
                }
            }

            if (asXml != null && !asXml.isEmpty()) {
                // The hydration manager creates the stored configuration itself. Its id is kept so
                // the next view can target it.
                final LDAPHydrationManager pm = new LDAPHydrationManager(this.getAo());
                // actual save done in the hydration (not so pure)
                final CSUMLdapConfigEntity configEntity = pm.restoreLDAPFromXml(asXml);
                this.fConfigId = configEntity.getID();
                this.fIsEdit = false;

            } else {
                addActionError("notfound",
                    new Object[] { "The example file could not be found, please raise a bug report" });
            }

            ret = SUCCESS;

        }
        return ret;
    }

    /**
     * Follows the same flow as doCreateNewAdLdap, but with the Apache Directory template. It opens
     * the new configuration in edit mode and returns INPUT.
     */
    public String doCreateNewApacheLdap() throws JAXBException, IOException {
        String ret = null;
        if (isLicenseValid()) {
            final String resourceName = "example-ldap-apachedirectory.xml";
            String asXml = null;
            try (InputStream resourceAsStream = this.getClass().getClassLoader()
                .getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName)) {

                if (resourceAsStream != null) {

                    asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
                }
            }

            if (asXml != null && !asXml.isEmpty()) {
                LOG.info("Creating by Apache Directory example");

                final LDAPHydrationManager pm = new LDAPHydrationManager(this.getAo());
                // actual save done in the hydration (not so pure)
                final CSUMLdapConfigEntity configEntity = pm.restoreLDAPFromXml(asXml);
                this.fConfigId = configEntity.getID();
                this.fIsEdit = true;

            } else {
                addActionError("notfound",
                    new Object[] { "The example file could not be found, please raise a bug report" });
            }

            ret = INPUT;
        }

        return ret;
    }

    public boolean isImportOK() {
        return this.fImportOK;
    }

    /**
     * Only switches the view to the import form. The upload itself is handled by doUploadLdapXML.
     */
    public String doImport() {
        String ret = null;
        if (isLicenseValid()) {
            this.fIsImport = true;
            ret = INPUT;
        }
        return ret;
    }

    /**
     * On success the imported configuration is saved, the browser is redirected to the config view
     * with importOK=true, and null is returned. Any exception, including from the redirect,
     * becomes action errors plus the cause when there is one, and the result is SUCCESS.
     */
    public String doUploadLdapXML() {
        if (!isLicenseValid()) {
            return null;
        }
        String ret = null;

        try {
            // Verify the content type
            if (!ServletFileUpload.isMultipartContent(getCurrentRequest())) {
                throw new FileUploadException("Request does not contain multipart content");
            }

            // Create a factory for disk-based file items
            final DiskFileItemFactory factory = new DiskFileItemFactory();

            // Create a new file upload handler
            final ServletFileUpload upload = new ServletFileUpload(factory);

            // A request with no HTTP session is refused before the body is parsed.
            final HttpSession session = getCurrentSession();

            if (session == null) {
                throw new FileUploadException("HTTP session was found to be null");
            }

            // Parse the request to get file items.
            final List<FileItem> fileItems = upload.parseRequest(getCurrentRequest());

            // Only the first part is used, and it must be a file rather than a plain form field.
            if (fileItems.isEmpty()
                || fileItems.get(0).isFormField()) {
                throw new FileUploadException("No file was found as a result of parsing request");
            }

            // DiskFileItemFactory creates DiskFileItem instances, so this cast matches the factory
            // built above.
            DiskFileItem inputFile = (DiskFileItem) fileItems.get(0);

            final String asXml;
            try (InputStream inputStream = inputFile.getInputStream()) {
                asXml = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            }
            if (asXml != null && asXml.length() != 0) {
                final LDAPHydrationManager pm = new LDAPHydrationManager(this.getAo());
                pm.restoreLDAPFromXml(asXml);// actual save done in the hydration (not so pure)
                ServletActionContext.getResponse().sendRedirect("viewconfig.action?importOK=true");
            } else {
                addActionError("upload", new Object[] { "The upload was empty, unable to import." });
            }
        } catch (Exception e) {
            addActionError("uploadLdapFail",
                new Object[] { "Failed to upload the LDAP Config, something went wrong: " + e.getLocalizedMessage() });
            if (e.getCause() != null) {
                addActionError("uploadFailCause",
                    new Object[] { "Caused by: " + e.getCause().getLocalizedMessage() });
            }
            ret = SUCCESS;
        }

        return ret;
    }

    /**
     * Streams the configuration selected by fConfigId as an XML download named after its id; id 7
     * gives "csum-ldap-7.xml". It returns null once the data is written and SUCCESS when XML
     * creation or writing fails.
     */
    public String doExportLdap() {
        String ret = null;
        if (isLicenseValid()) {
            final CSUMLdapConfigEntity ldapConfig = getLdapConfig();

            final LDAPHydrationManager pm = new LDAPHydrationManager(this.getAo());
            try {
                final String xmlData = pm.exportLDAPAsXml(ldapConfig);
                if (xmlData != null) {

                    byte[] data = xmlData.getBytes();
                    HttpServletResponse response = ServletActionContext.getResponse();
                    String filename = "csum-ldap-" + ldapConfig.getID() + ".xml";
                    response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
                    response.setContentType("application/octet-stream");
                    response.setContentLength(data.length);
                    response.setStatus(200);
                    try (OutputStream os = response.getOutputStream()) {
                        os.write(data);
                        os.flush();
                        // The flush normally commits the response, so the redirect runs only if
                        // nothing has been sent yet. A redirect on a committed response would
                        // throw IllegalStateException.
                        if (!response.isCommitted()) {
                            response.sendRedirect("viewconfig.action");
                        }
                    } catch (IOException e) {
                        LOG.error(
                            "doExport failed due to an IOException: "
                                + e.getLocalizedMessage(),
                            e);
                        addActionError(EXPORT_ERROR, new Object[] { "A problem occurred during LDAP XML export ("
                            + e.getLocalizedMessage() + ") , please check the logs and raise an issue" });
                        ret = SUCCESS;
                    }

                } else {
                    addActionError(EXPORT_ERROR,
                        new Object[] { "Unable to generate LDAP export XML, please check the logs and raise an issue" });
                    ret = SUCCESS;
                }
            } catch (JAXBException e) {
                LOG.error(
                    "doExport failed due to a JAXBException: "
                        + e.getLocalizedMessage(),
                    e);
                addActionError(EXPORT_ERROR, new Object[] { e.getLocalizedMessage() });
                ret = SUCCESS;
            }

        }

        return ret;
    }

    /**
     * A configuration listed as active in the saved configuration is left alone and no error is
     * added. In every license-valid case the result is SUCCESS.
     */
    public String doDeleteLdap() {
        String ret = null;

        if (isLicenseValid()) {
            if (fConfigId > 0 && !isLdapConfigActive(fConfigId)) {
                final CSUMLdapConfigEntity toDelete = this.getAo().getLdapConfigById(fConfigId);
                if (toDelete != null) {
                    this.getAo().delete(toDelete);
                } else {
                    final String msg = "doDelete failed for entity#" + fConfigId + ", not found.";
                    LOG.error(msg);
                    addActionError("deleteError", new Object[] { msg });
                }
            }
            ret = SUCCESS;

        }
        return ret;
    }

    /**
     * Copying is left to copyLdapConfig. An id of 0 just returns SUCCESS.
     */
    public String doCopyLdap() {
        String ret = null;

        if (isLicenseValid()) {
            if (fConfigId > 0) {
                getAo().copyLdapConfig(fConfigId);
            }
            ret = SUCCESS;

        }
        return ret;
    }

    /**
     * Only looks at what is already loaded into fLdapConfigs. It never triggers a fetch.
     */
    public boolean hasLdapConfigs() {
        return fLdapConfigs == null || fLdapConfigs.length == 0 ? false : true;

    }

    /**
     * Runs the server check first. On success, the detailed overload runs with the stored
     * additional parameters. A thrown failure records an "allowlist" error and returns false, and
     * a null config returns false.
     */
    public boolean isLdapConfigurationValid(final CSUMLdapConfigEntity config) {
        boolean ret = false;

        LOG.info("isLdapConfigurationValid: " + (config != null ? config : "null"));
        if (config != null) {
            LdapDetailsDTO dto = new LdapDetailsDTO();
            try {
                DTObuilder.updateDto(config, dto);
                LdapValidator validator = new LdapValidator(dto, fOutboundAllowlist);
                validator.validateLdapServer();

                ret = isLdapConfigurationValid(dto, config.getAdditionalParams());

            } catch (LDAPException | CommunicationException e) {
                Map<String, String> msgs = new HashMap<String, String>();
                msgs.put("allowlist", "LDAP Configuration not valid or allowed: " + e.getLocalizedMessage());
                fLdapValidationErrors.put(dto, msgs);
            }

        }
        return ret;
    }

    /**
     * Checks the LDAP details and, unless errors are already recorded for this configuration, validates against the
     * server. Any problems found are recorded in the validation errors.
     */
    public boolean isLdapConfigurationValid(final LdapDetailsDTO dto, final String additionalParams) {

        // A port of 0 is logged as "0".
        LOG.info("isLdapConfigurationValid: "
            + (dto != null ? dto : "null") + " for ["
            + (dto != null
                ? dto.getLdapConfigName() != null ? dto.getLdapConfigName() : "null"
                : "null")
            + "] : "
            + (dto != null
                ? dto.getLdapHostname() != null ? dto.getLdapHostname() : "null"
                : "null")
            + ":"
            + (dto != null
                ? dto.getLdapPort() != 0 ? dto.getLdapPort() : "0"
                : "null"));

        // Local errors for this DTO. They are copied into fLdapValidationErrors at the end only if
        // there are any.
        final Map<String, String> errors = new HashMap<String, String>();

        boolean isValid = false;

        Properties p = new Properties();

        if (dto != null) {
            if (additionalParams != null) {
                try {

                    // The additional parameters are read as Java properties text. For example,
                    // "referral=follow" on one line and "pageSize=500" on the next give two map
                    // entries set on the DTO. A read failure is recorded, and whatever was loaded
                    // is still applied.
                    p.load(new StringReader(additionalParams));

                    LOG.info("Loaded " + p.size() + " values from additional params");

                } catch (IOException e1) {
                    LOG.error(
                        "Unable to load ldap additional parameters as a property file: " + e1.getLocalizedMessage(),
                        e1);
                    errors.put("ldap", "Unable to load additional params: " + e1.getLocalizedMessage());

                }

                final Map<String, String> additionalPropertiesMap = new HashMap<String, String>();
                for (Object o : p.keySet()) {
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
                // These field checks only add local errors. They do not stop the server check
                // below, whose failure is caught by the outer handler.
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
                    // Both timeouts must be between 1 and 300000 inclusive. For example, 0 or
                    // 300001 is flagged, and 300000 passes.
                    final int timeout = dto.getLdapConnectionTimeout();
                    if (timeout <= 0 || timeout > 300000) {
                        errors.put("ldapConnectionTimeout", "Connect timeout is not in the range: 0 > val < 300000 (5mins)");
                    }
                } catch (final NumberFormatException nfe) {
                    errors.put("ldapConnectionTimeout", nfe.getLocalizedMessage());
                }

                try {
                    final int timeout = dto.getLdapSearchTimeout();
                    if (timeout <= 0 || timeout > 300000) {

                        errors.put("ldapSearchTimeout", "search timeout is not in the range: 0 > val < 300000 (5mins)");
                    }
                } catch (final NumberFormatException nfe) {
                    errors.put("ldapSearchTimeout", nfe.getLocalizedMessage());
                }

                // If any configuration with the same ID already has recorded errors, for instance
                // from doDefault or the entity overload, the server is not contacted and the
                // result stays false.
                final Map<LdapDetailsDTO, Map<String, String>> validationErrors = getValidationErrors();
                boolean thisConfigValidationError = false;

                for (Map.Entry<LdapDetailsDTO, Map<String, String>> validationEntry : validationErrors.entrySet()) {
                    final LdapDetailsDTO key = validationEntry.getKey();
                    if (dto.getID() == key.getID()) {
                        thisConfigValidationError = true;
                        break;
                    }
                }

                if (!thisConfigValidationError) {
                    final LdapValidator lv = new LdapValidator(dto, fOutboundAllowlist);
                    isValid = lv.validateLdapServer();

                    LOG.info("Validation success: " + isValid);

                }
            } catch (final Exception ldape) {
                errors.put("Exception", ldape.getLocalizedMessage());
                if (ldape.getCause() != null) {
                    errors.put("exceptionCause", ldape.getCause().getLocalizedMessage());
                }
            }

            // A false result with no errors in the map leaves nothing recorded for this DTO.
            if (errors.size() > 0) {
                fLdapValidationErrors.put(dto, errors);
            }

            LOG.info("LDAP Configuration validation result: " + isValid);
        }
        return isValid;
    }

    /**
     * Returns the live map, not a copy, so callers see errors added later.
     */
    public Map<LdapDetailsDTO, Map<String, String>> getValidationErrors() {
        return fLdapValidationErrors;
    }

    /**
     * Checks every stored configuration against its server on each call. It then reports whether
     * any errors exist in total, including ones recorded earlier on this instance.
     */
    public boolean isLdapValidationErrors() {
        final CSUMLdapConfigEntity[] allConfigs = getLDAPConfigurations();
        if (allConfigs != null) {
            for (CSUMLdapConfigEntity config : allConfigs) {
                isLdapConfigurationValid(config);
            }
        }

        return fLdapValidationErrors.size() > 0;
    }

    /**
     * Fetches from storage only when nothing non-empty is cached. A store with no configurations
     * is therefore queried again on each call.
     */
    public CSUMLdapConfigEntity[] getLDAPConfigurations() {
        if (fLdapConfigs == null || fLdapConfigs.length == 0) {
            this.fLdapConfigs = fAos.getLdapConfigs();
        } else {
            return fLdapConfigs;
        }
        if (this.fLdapConfigs.length > 0) {
            if (this.fLdapConfigs.length > 1) {
                List<CSUMLdapConfigEntity> list = new ArrayList<CSUMLdapConfigEntity>(Arrays.asList(this.fLdapConfigs));
                // Sorts a copy, then writes it back into the same array. The array is exactly the
                // list's size, so toArray fills it in place.
                list.sort(new LdapConfigComparator());
                list.toArray(this.fLdapConfigs);
            }
            return this.fLdapConfigs;
        } else {
            return new CSUMLdapConfigEntity[0]; // return empty
        }
    }

    /**
     * Updates the LDAPConfiguration identified by fConfigId
     * 
     * @return true if a configuration was updated
     */
    private boolean updateLdapConfig() {
        // wasUpdated stays false when fConfigId is not positive or when an LDAP or connection
        // exception is reported as an action error.
        boolean wasUpdated = false;
        if (fConfigId > 0) {
            final LdapItemBean bean = buildDto();
            try {

                // When validate-on-save is ticked, an exception from the server check skips the
                // update below.
                if (fLdapValidateOnSave) {
                    final LdapValidator validator = new LdapValidator(bean, fOutboundAllowlist);
                    validator.validateLdapServer();
                }
                getAo().updateLdapConfig(fConfigId, bean);

                wasUpdated = true;
            } catch (final CommunicationException e) {
                addActionError("CommunicationException: " + e.getLocalizedMessage());

            } catch (final LDAPException e) {
                addActionError("LDAPException: " + e.getLocalizedMessage());
            }
        }
        return wasUpdated;
    }

    /**
     * Any case of "on" enables the flag, and other values disable it.
     */
    public void setLdapValidateOnSave(final String value) {
        this.fLdapValidateOnSave = value.equalsIgnoreCase(ON);
    }

    public void setLdapConfigName(final String name) {
        this.fLdapConfigName = getNulled(name);
    }

    public void setHostname(final String hostname) {
        this.fLdapHostname = getNulled(hostname);
    }

    public void setPort(final int port) {
        this.fLdapPort = port;
    }

    public void setUseSSL(final String value) {
        this.fLdapUseSSL = value.equalsIgnoreCase(ON);
    }

    public void setUsername(final String username) {
        this.fLdapUsername = getNulled(username);
    }

    public void setPassword(final String password) {
        this.fLdapPassword = getNulled(password);
    }
    
    public void setTestLookupUsername(final String username) {
        this.fLdapTestLookupUsername = getNulled(username);
    }

    public void setBaseDN(final String baseDN) {
        this.fLdapBaseDN = getNulled(baseDN);
    }

    public void setAdditionalUserDN(final String userDN) {
        this.fLdapAdditionalUserDN = getNulled(userDN);
    }

    public void setAdditionalGroupDN(final String groupDN) {
        this.fLdapAdditionalGroupDN = getNulled(groupDN);
    }

    public void setObjectClass(final String objClass) {
        this.fLdapObjectClass = getNulled(objClass);
    }

    public void setObjectFilter(final String objFilter) {
        this.fLdapObjectFilter = getNulled(objFilter);
    }

    public void setUsernameAttr(final String userAttr) {
        this.fLdapUserAttr = getNulled(userAttr);
    }

    public void setGroupAttr(final String groupAttr) {
        getNulled(groupAttr); // value is not used
    }

    public void setUserRdnAttr(final String userRdn) {
        this.fLdapUserRDNAttr = getNulled(userRdn);
    }

    public void setUserFirstNameAttr(final String firstNameAttr) {
        this.fLdapUserFirstNameAttr = getNulled(firstNameAttr);
    }

    public void setUserLastNameAttr(final String lastNameAttr) {
        this.fLdapUserLastNameAttr = getNulled(lastNameAttr);
    }

    public void setUserDisplayNameAttr(final String displayNameAttr) {
        this.fLdapUserDisplayNameAttr = getNulled(displayNameAttr);
    }

    public void setUserEmailAttr(final String emailAttr) {
        this.fLdapUserEmailAttr = getNulled(emailAttr);
    }

    public void setUserPasswordAttr(final String passwordAttr) {
        this.fLdapUserPasswordAttr = getNulled(passwordAttr);
    }

    public void setProxyAddressesAttr(final String proxyAddressesAttr) {
        getNulled(proxyAddressesAttr); // value is not used
    }

    public void setEquivalentMailDomains(final String equivDomains) {
        this.fLdapEquivalentDomains = getNulled(equivDomains);
    }

    public void setUsePagedResults(final String value) {
        this.fLdapUsePagedResults = value.equalsIgnoreCase(ON);
    }

    public void setResultsPerPage(final int resultSize) {
        this.fLdapResultsPerPage = resultSize;

    }

    public void setSearchTimeout(final int timeout) {
        this.fLdapSearchTimeout = timeout;
    }

    public void setConnectionTimeout(final int timeout) {
        this.fLdapConnectionTimeout = timeout;
    }

    public void setAdditionalParams(final String paramMap) {
        getNulled(paramMap); // value is not used
    }

    /**
     * Emits one asterisk per character, so "abc" gives "***". A null input gives an empty string.
     */
    public String getMaskedPassword(final String raw) {
        final StringBuilder out = new StringBuilder();
        if (raw != null) {
            final int len = raw.length();
            for (int i = 0; i < len; ++i) {
                out.append("*");
            }
        }
        return out.toString();
    }

    /**
     * A blank or all-space id leaves fConfigId as it was, which is 0 unless set earlier. Every
     * LDAP action treats 0 as no selection.
     */
    public void setId(final String id) {
        if (id.trim().length() > 0) {
            this.fConfigId = Integer.parseInt(id);
        }
    }

    public CSUMLdapConfigEntity getLdapConfig() {
        CSUMLdapConfigEntity e = null;
        if (fConfigId > 0) {
            e = this.getAo().getLdapConfigById(fConfigId);
        }
        return e;
    }

    /**
     * Enum valueOf accepts only the exact constant names below. Any other name, such as
     * "activedirectory" in lower case, throws IllegalArgumentException.
     */
    public void setFlavour(final String flavour) {
        LDAPFlavours.valueOf(flavour);
    }

    public void setDlFilter(final String filter) {
        getNulled(filter); // value is not used
    }

    public void setDlExpandAttr(final String attr) {
        getNulled(attr); // value is not used
    }

    /**
     * Integer.parseInt throws NumberFormatException for a blank or non-numeric order.
     */
    public void setSortOrder(final String order) {
        this.fSortOrder = Integer.parseInt(order);
    }

    /**
     * default is not active
     */
    public boolean isLdapConfigActive(final int ldapConfigId) {

        // Scans the saved comma-joined list of active LDAP ids. For example, "2,5" with id 5 gives
        // true, and a missing list gives false.
        final CSUMConfigEntity config = getConfig();
        final String ldapIds = config.getExtLdapDirectories();
        if (ldapIds != null) {
            for (String id : ldapIds.split(",")) {
                if (ldapConfigId == Integer.parseInt(id)) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Exists only so setFlavour can check the submitted name.
     */
    private enum LDAPFlavours {
        APACHEDIRECTORY, ACTIVEDIRECTORY
    }

    public ICSUMDataDefs.DISABLED_USER_HANDLING[] getAvailableUserHandlingOptions() {
        return ICSUMDataDefs.DISABLED_USER_HANDLING.values();
    }

    /**
     * Enum valueOf throws IllegalArgumentException for a name that is not a DISABLED_USER_HANDLING
     * constant.
     */
    public void setDisabledUserHandling(String status) {
        this.fDisabledUserHandling = ICSUMDataDefs.DISABLED_USER_HANDLING.valueOf(status);
    }

    public String getGroupFilter() {
        return fGroupFilter;
    }

    /**
     * A missing filter is kept as "none". An empty one is converted to "none" later, in
     * applyFormValues.
     */
    public void setGroupFilter(final String groupName) {
        if (groupName == null) {
            this.fGroupFilter = "none";
        } else {
            this.fGroupFilter = groupName;
        }
    }

    public String getGroupFilterBehavior() {
        return this.fGroupFilterBehavior;
    }

    public void setGroupFilterBehavior(final String groupFilterBehavior) {
        this.fGroupFilterBehavior = groupFilterBehavior;
    }

    /**
     * Asks the access mode service whether the instance is in read-only mode.
     */
    public boolean isDcReadOnly() {
        return this.fAccessModeCompatService.isReadOnlyAccessModeEnabled();
    }

}
