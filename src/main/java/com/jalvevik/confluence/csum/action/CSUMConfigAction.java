/*
 * Struts action behind the plugin's administration page. Each operation is guarded by a
 * global-admin, space-admin, license or page-permission check, then works on the stored
 * configuration, audit history and LDAP connection settings through the active-objects service and
 * cache manager inherited from the base action. Audit history is exported by writing every space's
 * events into a temporary CSV file in the shared home, streaming it as a download and then
 * deleting it. LDAP configurations are created from bundled XML templates, imported from an
 * uploaded XML file, exported, copied, deleted, or edited from form fields bound by the
 * @StrutsParameter setters, and validated against the LDAP server and the outbound allowlist.
 * Validation errors collect for the request in one map that the page reads. Methods that write the
 * HTTP response themselves return null, so Struts renders no view.
 */
package com.jalvevik.confluence.csum.action;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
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
import com.jalvevik.confluence.csum.action.beans.UILdapConfigBean;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPHydrationManager;
import com.jalvevik.confluence.csum.ldap.LdapConfigComparator;
import com.jalvevik.confluence.csum.ldap.LdapItemBean;
import com.jalvevik.confluence.csum.ldap.LdapValidator;
import com.jalvevik.confluence.csum.service.CSUMEncryptionException;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMFileUtil;
import com.jalvevik.confluence.csum.util.SecurityUtils;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.xml.bind.JAXBException;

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

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSUMConfigAction extends AbstractCSUMConfigAction
{
    private static final Logger LOG = LoggerFactory.getLogger(CSUMConfigAction.class);

    private static final String DELETING_OLD_AUDIT = "Deleting old CSUM audit history";
    private static final String USER_NOT_GLOBAL_ADMIN = "User is not a global admin";
    private static final String LDAP_EXAMPLE_DIR = "csum/ldap-templates";
    private static final String CSUM = "csum";
    private static final String CSV = "csv";
    private static final String ON = "on";
    private static final String CRLF = "\r\n";
    /**
     * C is the separator written between CSV columns. COMMA is the character replaced by SPACE
     * inside field values, so a value such as "a,b" becomes "a b" and cannot shift later columns.
     * Both hold a comma.
     */
    private static final String C = ",";
    private static final String Q = "\"";
    private static final String COMMA = ",";
    private static final String SPACE = " ";

    private static final String SPACEKEY = "spacekey";
    private static final String EXPORT_ERROR = "exportError";

    /**
     * Space key used by the cached space-group actions; it is set through setKey.
     */
    private String fKey;

    private transient XsrfTokenService fTokenService;
    private transient CrowdDirectoryService fCrowdDirectoryService;
    private boolean fLdapValidateOnSave;
    private transient UILdapConfigBean[] fLdapConfigs;
    /**
     * Per-request validation errors, keyed by the LDAP details object and mapping a field or error
     * name to a message. doDefault and both isLdapConfigurationValid overloads fill it;
     * getValidationErrors and isLdapValidationErrors read it.
     */
    private final transient Map<LdapDetailsDTO, Map<String, String>> fLdapValidationErrors = new HashMap<>();
    /**
     * View-mode flags that templates read through isEditLdapAction, isCreateAction, isImportAction
     * and isExportAction; the do* handlers set them before returning a result.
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
     * Id of the LDAP configuration being acted on. Zero means none is selected; setId fills it,
     * and the update, delete, copy and lookup paths do nothing unless it is positive.
     */
    private int fConfigId = 0;
    private boolean fImportOK;
    private String fLdapEquivalentDomains;
    private int fSortOrder;

    private String fExtLdapDirectories; //comma separated, assigned by setExternalLdapDirectories()
    private boolean fCreateUsersEnabled;

    private transient AccessModeService fAccessModeService;
    private transient OutboundWhitelist fOutboundAllowlist;
    private transient CSUMFileUtil fCSUMFileUtil;
    private transient SecurityUtils fSecurityUtils;

    public void setOutboundWhitelist(OutboundWhitelist outboundWhitelist)
    {
        this.fOutboundAllowlist = outboundWhitelist;
    }

    public void setXsrfTokenService(XsrfTokenService xsrfTokenService)
    {
        this.fTokenService = xsrfTokenService;
    }

    public void setAccessModeService(AccessModeService accessModeService) {
        this.fAccessModeService = accessModeService;
    }

    public void setCrowdDirectoryService(CrowdDirectoryService crowdDirectoryService) {
        this.fCrowdDirectoryService = crowdDirectoryService;
    }

    /**
     * Builds both helpers from the injected bootstrap manager; SecurityUtils also takes the server
     * id. The CSV export needs fCSUMFileUtil and getDecryptedString needs fSecurityUtils, so both
     * depend on this injection having run.
     */
    public void setBootstrapManager(final BootstrapManager bootstrapManager) {
        fCSUMFileUtil = new CSUMFileUtil(bootstrapManager);
        this.fSecurityUtils = new SecurityUtils(bootstrapManager, getServerId());
    }

    private String fSelectedSpaceKey;

    /**
     * Request-bound space key read only by doDeleteAllHistoryForSpace.
     */
    @StrutsParameter
    public void setSelectedSpaceKey(String key)
    {
        this.fSelectedSpaceKey = key;
    }

    public String getSelectedSpaceKey()
    {
        return fSelectedSpaceKey;
    }

    /**
     * Shows the configuration page. With permission it re-saves the stored config entity if one
     * exists, loads the sorted LDAP configurations and checks each against its server and the
     * allowlist. It returns "success", otherwise "input". A failing configuration does not stop
     * the loop: its error is stored under key "allowlist" for that configuration and also added as
     * an action error, so the page shows every failure, not just the first.
     */
    @Override
    public String doDefault()
    {
        String ret = "input";
        LOG.debug("CustomPermissionConfigAction - VIEW");
        if (isPermitted())
        {
            CSUMConfigEntity config = fAos.getConfig();
            if (config != null)
            {
                fAos.saveCSUMConfigEntity(config);
            }

            // Loads and caches the beans in fLdapConfigs, so later calls in this request, such as
            // hasLdapConfigs and getLDAPConfigurations, reuse them.
            this.fLdapConfigs = getLDAPConfigurations();
            for (int i = 0; i < this.fLdapConfigs.length; i++) {
                final UILdapConfigBean ldapConfig = this.fLdapConfigs[i];
                // The UI bean carries only an id, so the full details object is fetched again from
                // storage before it is validated.
                final LdapDetailsDTO dto = fAos.getLdapDto(fAos.getLdapConfigById(ldapConfig.getLdapConfigId()));
                try {
                    final LdapValidator validator = new LdapValidator(dto, fOutboundAllowlist);
                    validator.validateLdapServer();
                } catch (LDAPException | CommunicationException e) {
                    final Map<String, String> msgs = new HashMap<>();
                    msgs.put("allowlist", "LDAP Configuration not valid or allowed: " + e.getLocalizedMessage());
                    this.fLdapValidationErrors.put((dto), msgs);
                    this.addActionError("LDAPException: " + e.getLocalizedMessage());
                }
            }
            ret = "success";
        }
        return ret;
    }

    /**
     * Builds the audit CSV in a temporary file, streams it as a download and always deletes the
     * file in the finally block. It returns null when the response was written, so Struts renders
     * nothing. It returns "success", which shows the normal page, when the file could not be
     * created, writing failed or streaming failed.
     */
    public String doGenerateCsvAuditReport()
    {
        String ret = "success";
        LOG.debug("doGenerateCsvAuditReport - UPDATE");

        File f = null;

        try
        {
            // The file is created in the CSUM folder of the shared home, named from the "csum"
            // prefix and "csv" extension. A missing file means the folder could not be written.
            f = fCSUMFileUtil.createFileWithinConfluenceSharedHomeCsumFolder(CSUM, CSV);

            if (f != null)
            {
                if (!f.exists())
                {
                    String path = f.getAbsolutePath();
                    LOG.error("Unable to create temp file (check local home permissions) : " + path);
                }
                else
                {
                    writeDataToFile(f);

                    // writeDataToFile always writes the header row first, so a file that was
                    // written without an exception is never empty.
                    if (f.length() > 0) //has content
                    {
                        ret = writeOutResponse(f);
                    }
                }
            }
            else
            {
                LOG.error("Error writing csv audit data. File is null");
            }
        } catch (IOException e)
        {
            LOG.error("Error writing csv audit data", e);
        } finally
        {
            // Runs whether or not streaming succeeded, so temporary exports do not pile up. A
            // failed delete is only logged and does not change the result.
            if (f != null)
            {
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
     * Writes the header, then one row per audit event for every space. The stream is closed by
     * try-with-resources before the caller measures and reads the file. Spaces with no events add
     * no rows.
     */
    private void writeDataToFile(File f) throws IOException
    {
        try (FileOutputStream fos = new FileOutputStream(f))
        {
            ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
            // With no cached config, personal spaces are treated as not allowed, so their audit
            // events are left out.
            final boolean personalSpaceAllowed = cachedConfig != null && cachedConfig.isPersonalSpaceAllowed();
            addSpaceEventHeaders(fos);
            List<Space> allSpaces = getSpaceManager().getAllSpaces();
            final ICSUMActiveObjectService ao = getAo();
            for (Space aSpace : allSpaces)
            {
                // Exclude personal spaces unless they are allowed
                if (aSpace.isPersonal() && !personalSpaceAllowed) {
                    continue;
                }
                CSUMAuditEntity[] spaceEvents = ao.getAuditEvents(aSpace);
                if (spaceEvents != null && spaceEvents.length > 0)
                {
                    LOG.debug("Processing " + spaceEvents.length + " events from Space: " + ((aSpace.getKey() != null) ? aSpace.getKey() : "null"));
                    writeSpaceEventData(fos, spaceEvents);
                }
                else
                {
                    LOG.debug("No audit events found for Space: " + ((aSpace.getKey() != null) ? aSpace.getKey() : "null"));
                }
            }
        }
    }

    /**
     * Reads the whole file into memory so Content-Length can be set before the body is sent. It
     * returns null on success; on an IOException it returns "success" so the page is shown again,
     * though headers may already have been set.
     */
    private String writeOutResponse(File f)
    {
        String ret;
        final HttpServletResponse response = ServletActionContext.getResponse();
        try (FileInputStream fis = new FileInputStream(f);
             OutputStream os = response.getOutputStream())
        {
            byte[] data = IOUtils.toByteArray(fis);
            // The download name uses the current local date-time with colons turned into
            // underscores, for example a time part "10:15:30.5" becomes "10_15_30.5", so the name
            // stays a valid file name on most systems.
            String filename = "csum-auditing-" + new Timestamp(System.currentTimeMillis()).toLocalDateTime().toString().replace(":", "_") + ".csv";
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            response.setContentType("text/csv");
            response.setContentLength(data.length);
            response.setStatus(HttpServletResponse.SC_OK);

            os.write(data);
            os.flush();

            // Null tells Struts that the response is complete and no result should be rendered.
            ret = null;
        } catch (IOException e)
        {
            LOG.error("A problem occurred during Auditing CSV export", e);
            ret = "success";
        }
        return ret;
    }

    /**
     * Header row of 11 quoted column names, ended by CRLF. writeSpaceEventData must emit exactly
     * this many fields per row in the same order.
     */
    private void addSpaceEventHeaders(FileOutputStream fos) throws IOException
    {
        String csvline = "\"EV_ID\",\"EV_DATE\",\"EV_TIME\",\"EV_USER\",\"EV_TYPE\",\"EV_OUTCOME\",\"SPACE_KEY\",\"SPACE_NAME\",\"GROUP_NAME\",\"USER_NAME\",\"USER_FULLNAME\"" + CRLF;
        fos.write(csvline.getBytes());
    }

    /**
     * Writes one CRLF-ended UTF-8 row per event. Values are not quoted. Instead, free-text fields
     * have commas replaced by spaces so the column count stays at 11, matching
     * addSpaceEventHeaders.
     */
    private void writeSpaceEventData(OutputStream os, CSUMAuditEntity[] spaceEvents) throws IOException
    {
        for (CSUMAuditEntity e : spaceEvents)
        {
            StringBuilder csvline = new StringBuilder();
            csvline.append(e.getID());

            // The created time is split at 'T' into date and time columns, and any fraction after
            // the last '.' is dropped. For example, a time part "14:05:09.123" gives EV_TIME
            // "14:05:09", while "14:05:09" with no fraction is copied whole by the else branch.
            String eTs = e.getCreatedDate() != null ? e.getCreatedDate().toLocalDateTime().toString() : "";
            csvline.append(C).append(eTs, 0, eTs.indexOf('T'));
            if (eTs.indexOf('.') != -1)
            {
                csvline.append(C).append(eTs, eTs.indexOf('T') + 1, eTs.lastIndexOf('.'));
            }
            else
            {
                csvline.append(C).append(eTs.substring(eTs.indexOf('T') + 1));
            }

            // EV_USER is the login name of the user who recorded the event, or empty if that user
            // key no longer resolves.
            ConfluenceUser createdBy = fUserAccessor.getUserByKey(new UserKey(e.getCreatedByUserKey()));
            csvline.append(C).append(createdBy != null ? createdBy.getName() : "");

            String
                rawOperationType =
                e.getOperationType() != null ? e.getOperationType() : "";
            csvline.append(C)
                .append(rawOperationType.replace(COMMA, SPACE));

            String rawEventOutcome = e.getEventOutcome() != null ? e.getEventOutcome() : "";
            csvline.append(C)
                .append(rawEventOutcome.replace(COMMA, SPACE));

            // SPACE_KEY and SPACE_NAME are both filled from the event's stored space key; the
            // second copy has commas replaced by spaces.
            String rawSpaceKey =  e.getSpaceKey() != null ? e.getSpaceKey() : "";
            csvline.append(C).append(rawSpaceKey);
            csvline.append(C).append(rawSpaceKey.replace(COMMA, SPACE));

            String rawGroupName =e.getGroupName() != null ? e.getGroupName() : "";
            csvline.append(C)
                .append(rawGroupName.replace(COMMA, SPACE));

            // The last two columns describe the user the event was about. When that user key is
            // absent or cannot be resolved, two separators are written so the row still has 11
            // fields.
            ConfluenceUser contextUser = null;
            if (e.getContextUserKey() != null)
            {
                contextUser = fUserAccessor.getUserByKey(new UserKey(e.getContextUserKey()));
            }

            if (contextUser != null)
            {
                csvline.append(C).append(contextUser.getName());
                String fullname = contextUser.getFullName();
                if (fullname != null)
                {
                    csvline.append(C).append(fullname.replace(COMMA, SPACE));
                }
                else
                {
                    // A resolved user without a full name still needs its separator so
                    // USER_FULLNAME stays an empty last column.
                    csvline.append(C);
                }
            }
            else
            {
                csvline.append(C).append(C);
            }

            csvline.append(CRLF);
            os.write(csvline.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Only returns "success"; this handler saves nothing.
     */
    public String doUpdate()
    {
        return "success";
    }

    /**
     * Empties every cache the cache manager holds, so later reads go back to stored data.
     */
    public String doClearCache()
    {
        fCacheManager.flushAll();
        return "success";
    }

    public String getActionName()
    {
        return "Configure Custom Space User Management Plugin";
    }

    /**
     * Template helper listing every space, personal ones included.
     */
    public List<Space> getSpaces()
    {
        return getSpaceManager().getAllSpaces();
    }

    /**
     * Template helper exposing all audit operation types, in enum order.
     */
    public ICSUMActiveObjectService.CSUMOperationType[] getOperations()
    {
        return ICSUMActiveObjectService.CSUMOperationType.values();
    }

    /**
     * Global administrators only. It removes audit entities by passing the service's default
     * retention period, while doDeleteAllHistory passes 0. Non-admins get an action error and
     * "error".
     */
    public String doDeleteOldHistory()
    {
        String ret = null;

        //only global administrators may do this
        ConfluenceUser currentUser = getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser))
        {
            LOG.info(DELETING_OLD_AUDIT);
            getAo().deleteAllAuditEntities(ICSUMActiveObjectService.DEFAULT_RETENTION_PERIOD);
            ret = "success";
        }
        else
        {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }

        return ret;
    }

    public String doDeleteAllHistory()
    {
        String ret;

        //only global administrators may do this
        ConfluenceUser currentUser = getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser))
        {
            LOG.info(DELETING_OLD_AUDIT);
            getAo().deleteAllAuditEntities(0);
            ret = "success";
        }
        else
        {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }

        return ret;
    }

    /**
     * Removes every audit entity of the space named by selectedSpaceKey. Unlike the other delete
     * actions, a space administrator of that space may also do this. A missing key, an unknown
     * space and a refused user each add their own action error and return "error".
     */
    public String doDeleteAllHistoryForSpace()
    {
        final String selectedSpaceKey = getSelectedSpaceKey();

        String ret;
        if (selectedSpaceKey != null)
        {
            final Space space = getSpaceManager().getSpace(selectedSpaceKey);
            if (space != null)
            {
                //only global administrators or space administrators may do this
                ConfluenceUser currentUser = getAuthenticatedUser();
                if (fPermissionManager.isConfluenceAdministrator(currentUser)
                    || fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, space))
                {
                    LOG.info(DELETING_OLD_AUDIT);
                    final int i = fAos.deleteAllAuditEntitiesForSpace(space);
                    // Logs the count returned by the service together with the space's lower-case
                    // key.
                    LOG.info("Completed deletion of " + i + " records for space: " + space.getLowerKey());
                    ret = "success";
                }
                else
                {
                    addActionError(USER_NOT_GLOBAL_ADMIN);
                    ret = "error";
                }
            }
            else
            {
                addActionError("No Space found");
                ret = "error";
            }
        }
        else
        {
            addActionError("No Space Key found");
            ret = "error";
        }

        return ret;
    }

    /**
     * Template helper giving an array's length; a null array throws.
     */
    public int sizeof(String[] arr)
    {
        return arr.length;
    }

    /**
     * Encodes a group name for use in a URL with the single-argument URLEncoder.encode, which uses
     * the platform default charset. For example "team a&b" becomes "team+a%26b".
     */
    public String encodeGroupName(String groupName)
    {
        // the names of the groups can have non-url safe characters in them
        if (groupName != null)
        {
            groupName = URLEncoder.encode(groupName);
        }
        else
        {
            // A null name is turned into the literal text "null" instead of being passed on.
            groupName = "null";
        }

        return groupName;
    }

    /**
     * Global administrators only. It drops the cached groups of the space whose key came through
     * setKey. An unknown or missing key is skipped, but the action still returns "success".
     */
    public String doDeleteCachedSpaceGroup()
    {
        String ret = null;

        //only global administrators may do this
        ConfluenceUser currentUser = getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser))
        {
            final Space aSpace = getSpaceManager().getSpace(fKey);
            if (aSpace != null)
            {
                fCacheManager.invalidateSpaceGroups(aSpace);
            }
            ret = "success";
        }
        else
        {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }

        return ret;
    }

    /**
     * Global administrators only; it drops the cached groups of every space at once.
     */
    public String doRefreshAllSpaceGroups()
    {
        String ret = null;

        //only global administrators may do this
        ConfluenceUser currentUser = getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser))
        {
            fCacheManager.invalidateAllSpaceGroups();
            ret = "success";
        }
        else
        {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }

        return ret;
    }

    /**
     * Does the same invalidation as doDeleteCachedSpaceGroup for the space set through setKey, so
     * the groups are looked up again on next use.
     */
    public String doRefreshCachedSpaceGroup()
    {
        String ret = null;

        //only global administrators may do this
        ConfluenceUser currentUser = getAuthenticatedUser();
        if (permissionManager.isConfluenceAdministrator(currentUser))
        {
            final Space aSpace = getSpaceManager().getSpace(fKey);
            if (aSpace != null)
            {
                fCacheManager.invalidateSpaceGroups(aSpace);
            }

            ret = "success";
        }
        else
        {
            addActionError(USER_NOT_GLOBAL_ADMIN);
            ret = "error";
        }

        return ret;
    }

    public void setKey(String key)
    {
        fKey = getNulled(key);
    }
    public void setGroupName(String groupName) {/* the value is not used */}

    /**
     * Joins the submitted directory ids with commas, for example {"3","7"} becomes "3,7"; an empty
     * array stores null. The same comma form is what isLdapConfigActive splits when reading the
     * cached config.
     */
    public void setExternalLdapDirectories(String[] values)
    {
        if (values.length == 0)
        {
            fExtLdapDirectories = null;
        }
        else
        {
            final StringBuilder sb = new StringBuilder();
            for (int j = 0; j < values.length; j++)
            {
                sb.append(values[j]);
                if (j + 1 < values.length)
                {
                    sb.append(',');
                }
            }

            this.fExtLdapDirectories = sb.toString();
        }
    }

    public boolean isEditLdapAction()
    {
        return fIsEdit;
    }

    public boolean isCreateAction() {return fIsCreate;}

    public boolean isImportAction()
    {
        return fIsImport;
    }
    public boolean isExportAction()
    {
        return fIsExport;
    }

    /**
     * Opens the LDAP edit view with the configurations loaded. The edit flag is set even when the
     * license check fails and "error" is returned.
     */
    public String doEditLdap()
    {
        String ret = "error";
        fIsEdit = true;
        if (isLicenseValid())
        {
            fLdapConfigs = getLDAPConfigurations();
            ret = "success";
        }
        return ret;
    }

    /**
     * Saves the form fields onto the configuration chosen by setId. It returns "success" and
     * reloads the list only when updateLdapConfig succeeded; a missing id, an invalid license or a
     * failed save all give "error".
     */
    public String doUpdateLdap()
    {
        String ret = "error";
        if (isLicenseValid())
        {
            if (fConfigId > 0)
            {
                if (updateLdapConfig())
                {
                    fLdapConfigs = getLDAPConfigurations();
                    ret = "success";
                }
            }
        }
        return ret;
    }

    /**
     * Copies every bound LDAP form field into a new item bean, unchanged. Fields absent from the
     * request keep their Java defaults: null, 0 or false.
     */
    private LdapItemBean buildDto()
    {
        final LdapItemBean dto = new LdapItemBean();
        dto.setAdditionalGroupDN(fLdapAdditionalGroupDN);
        dto.setAdditionalParams(fLdapAdditionalParams);
        dto.setAdditionalUserDN(fLdapAdditionalUserDN);
        dto.setBaseDN(fLdapBaseDN);
        dto.setConnectionTimeout(fLdapConnectionTimeout);
        dto.setEquivalentMailDomains(fLdapEquivalentDomains);
        dto.setHostname(fLdapHostname);
        dto.setLdapConfigName(fLdapConfigName);
        dto.setObjectClass(fLdapObjectClass);
        dto.setObjectFilter(fLdapObjectFilter);
        dto.setPassword(fLdapPassword);
        dto.setPort(fLdapPort);
        dto.setResultsPerPage(fLdapResultsPerPage);
        dto.setSearchTimeout(fLdapSearchTimeout);
        dto.setTestLookupUsername(fLdapTestLookupUsername);
        dto.setUsePagedResults(fLdapUsePagedResults);
        dto.setUserDisplayNameAttr(fLdapUserDisplayNameAttr);
        dto.setUserEmailAttr(fLdapUserEmailAttr);
        dto.setUserFirstNameAttr(fLdapUserFirstNameAttr);
        dto.setUserLastNameAttr(fLdapUserLastNameAttr);
        dto.setUsername(fLdapUsername);
        dto.setUserPasswordAttr(fLdapUserPasswordAttr);
        dto.setUsernameAttr(fLdapUserAttr);
        dto.setSortOrder(fSortOrder);
        dto.setUseSSL(fLdapUseSSL);
        dto.setValidateOnSave(fLdapValidateOnSave);
        return dto;
    }

    /**
     * Creates a new stored LDAP configuration from the bundled Active Directory example XML and
     * selects it through fConfigId, leaving edit mode off. It returns "success" whether or not the
     * template was found; only an invalid license returns null.
     */
    public String doCreateNewAdLdap() throws JAXBException, IOException
    {
        String ret = null;
        if (isLicenseValid())
        {
            final String resourceName = "example-ldap-activedirectory.xml";
            String asXml = null;
            // Reads the template from the plugin's class loader under csum/ldap-templates; a
            // missing resource gives a null stream, which is handled below.
            try (InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName))
            {
                if (resourceAsStream != null)
                {
                    LOG.info("Creating by Active Directory example");
                    asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
                }
            }

            if (asXml != null && !asXml.isEmpty())
            {
                final LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
                // The hydration manager persists the template as a new entity, and its generated
                // id becomes the selected configuration.
                final CSUMLdapConfigEntity configEntity = pm.restoreLDAPFromXml(asXml);
                fConfigId = configEntity.getID();
                fIsEdit = false;
            }
            else
            {
                addActionError("notfound", "The example file could not be found, please raise a bug report");
            }

            ret = "success";
        }
        return ret;
    }

    /**
     * Same as doCreateNewAdLdap but with the Apache Directory example. It switches edit mode on
     * and returns "input", so the new configuration opens for editing straight away.
     */
    public String doCreateNewApacheLdap() throws JAXBException, IOException
    {
        String ret =  null;
        if (isLicenseValid())
        {
            final String resourceName = "example-ldap-apachedirectory.xml";
            String asXml = null;
            try (InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName))
            {
                if (resourceAsStream != null)
                {
                    asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
                }
            }

            if (asXml != null && !asXml.isEmpty())
            {
                LOG.info("Creating by Apache Directory example");
                final LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
                final CSUMLdapConfigEntity configEntity = pm.restoreLDAPFromXml(asXml);
                fConfigId = configEntity.getID();
                fIsEdit = true;
            }
            else
            {
                addActionError("notfound", "The example file could not be found, please raise a bug report");
            }

            ret = "input";
        }
        return ret;
    }

    public boolean isImportOK()
    {
        return fImportOK;
    }

    /**
     * Switches the page to import mode and returns "input" to show the upload form; with an
     * invalid license it returns null.
     */
    public String doImport()
    {
        String ret = null;
        if (isLicenseValid())
        {
            fIsImport = true;
            ret = "input";
        }
        return ret;
    }

    /**
     * Imports one LDAP configuration from an uploaded XML file. Only the first multipart item is
     * used, and it must be a file, not a form field. On success it redirects to viewconfig.action
     * with importOK=true and returns null because the redirect already committed the response. Any
     * exception, including the FileUploadExceptions thrown for the checks below, becomes action
     * errors, with the cause if present, and "success".
     */
    @StrutsParameter
    public String doUploadLdapXML()
    {
        if (!isLicenseValid()) return null;

        String ret = null;

        try
        {
            if (!JakartaServletFileUpload.isMultipartContent(getActiveRequest() ))
            {
                throw new FileUploadException("Request does not contain multipart content");
            }
            // Uploaded items are buffered by a disk-backed item factory using its builder
            // defaults.
            final JakartaServletFileUpload fileUpload = new JakartaServletFileUpload(new DiskFileItemFactory.Builder().get());

            final HttpSession session = getActiveRequest().getSession();
            if (session == null)
            {
                throw new FileUploadException("HTTP session was found to be null");
            }

            List<FileItem> fileItems = fileUpload.parseRequest(getActiveRequest());
            if (fileItems.isEmpty() || fileItems.get(0).isFormField())
            {
                throw new FileUploadException("No file was found as a result of parsing request");
            }
            // The cast relies on the disk factory above, which produces disk-backed items.
            DiskFileItem fileItem = (DiskFileItem) fileItems.get(0);

            String asXml;
            try (InputStream inputStream = fileItem.getInputStream())
            {
                asXml = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            }

            // An empty upload adds an action error and returns null, the value ret still holds.
            if (asXml != null && asXml.length() != 0)
            {
                final LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
                pm.restoreLDAPFromXml(asXml);

                ServletActionContext.getResponse().sendRedirect("viewconfig.action?importOK=true");
            }
            else
            {
                addActionError("upload", "The upload was empty, unable to import.");
            }
        } catch (Exception e)
        {
            addActionError("uploadLdapFail", "Failed to upload the LDAP Config, something went wrong: " + e.getLocalizedMessage());
            if (e.getCause() != null)
            {
                addActionError("uploadFailCause", "Caused by: " + e.getCause().getLocalizedMessage());
            }
            ret = "success";
        }
        return ret;
    }

    /**
     * Exports the selected LDAP configuration as XML and streams it as "csum-ldap-<id>.xml",
     * returning null once written. A null XML result, a JAXB failure or a write failure each add
     * an action error under "exportError" and return "success" so the page is shown again.
     */
    public String doExportLdap()
    {
        String ret = null;
        if (isLicenseValid())
        {
            final CSUMLdapConfigEntity ldapConfig = fAos.getLdapConfigById(fConfigId);

            final LDAPHydrationManager pm = new LDAPHydrationManager(getAo());
            try
            {
                final String xmlData = pm.exportLDAPAsXml(ldapConfig);

                if (xmlData != null)
                {
                    // getBytes() with no argument encodes in the platform default charset;
                    // Content-Length is taken from this byte array, not from the string length.
                    final byte[] data = xmlData.getBytes();

                    final HttpServletResponse response = ServletActionContext.getResponse();
                    final String filename = "csum-ldap-" + ldapConfig.getID() + ".xml";
                    response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
                    response.setContentType("application/octet-stream");
                    response.setContentLength(data.length);
                    response.setStatus(HttpServletResponse.SC_OK);

                    try (OutputStream os = response.getOutputStream())
                    {
                        os.write(data);
                        os.flush();
                    } catch (IOException e)
                    {
                        LOG.error("doExport failed due to an IOException: " + e.getLocalizedMessage(), e);
                        addActionError(EXPORT_ERROR, "A problem occurred during LDAP XML export (" + e.getLocalizedMessage() + ") , please check the logs and raise an issue");
                        ret = "success";
                    }
                }
                else
                {
                    addActionError(EXPORT_ERROR, "Unable to generate LDAP export XML, please check the logs and raise an issue");
                    ret = "success";
                }
            } catch (JAXBException e)
            {
                LOG.error("doExport failed due to a JAXBException: " + e.getLocalizedMessage(), e);
                addActionError(EXPORT_ERROR, e.getLocalizedMessage());
                ret = "success";
            }
        }
        return ret;
    }

    /**
     * Deletes the selected LDAP configuration only when it is not listed as an active external
     * directory in the cached config. An active configuration is silently kept and "success" is
     * still returned. A missing entity is logged and reported under "deleteError".
     */
    public String doDeleteLdap()
    {
        String ret = null;
        if (isLicenseValid())
        {
            if (fConfigId > 0)
            {
                if (!isLdapConfigActive(fConfigId))
                {
                    final CSUMLdapConfigEntity toDelete = getAo().getLdapConfigById(fConfigId);
                    if (toDelete != null)
                    {
                        getAo().delete(toDelete);
                    }
                    else
                    {
                        final String msg = "doDelete failed for entity#" + fConfigId + ", not found.";
                        LOG.error(msg);
                        addActionError("deleteError", msg);
                    }
                }
            }
            ret = "success";
        }
        return ret;
    }

    /**
     * Duplicates the selected configuration through the service when an id is set, then returns
     * "success" to show the list again.
     */
    public String doCopyLdap()
    {
        String ret = null;
        if (isLicenseValid())
        {
            if (fConfigId > 0)
            {
                getAo().copyLdapConfig(fConfigId);
            }
            ret = "success";
        }

        return ret;
    }

    /**
     * True only once fLdapConfigs has been loaded in this request, for example by doDefault,
     * doEditLdap or getLDAPConfigurations.
     */
    public boolean hasLdapConfigs() {
        return fLdapConfigs != null && fLdapConfigs.length != 0;
    }

    /**
     * Checks one listed configuration. The stored details must first pass server and allowlist
     * validation; if they do, the two-argument overload runs the field checks with the bean's
     * additional parameters. If they fail, the message is stored under "allowlist" and false is
     * returned, so that overload is never reached for this configuration.
     */
    public boolean isLdapConfigurationValid(final UILdapConfigBean config)
    {
        boolean ret = false;
        LOG.info("isLdapConfigurationValid: " + (config != null ? config : "null"));
        if (config != null)
        {
            LdapDetailsDTO dto = fAos.getLdapDto(fAos.getLdapConfigById(config.getLdapConfigId()));
            try
            {
                final LdapValidator validator = new LdapValidator(dto, fOutboundAllowlist);
                validator.validateLdapServer();
                ret = isLdapConfigurationValid(dto, config.getAdditionalParams());
            } catch (LDAPException | CommunicationException e)
            {
                final Map<String, String> msgs = new HashMap<>();
                msgs.put("allowlist", "LDAP Configuration not valid or allowed: " + e.getLocalizedMessage());
                fLdapValidationErrors.put((dto), msgs);
            }
        }

        return ret;
    }

    /**
     * Runs field checks on the details and then, unless this configuration already has recorded
     * errors, validates against the server. The return value comes only from that server
     * validation; field errors are stored in fLdapValidationErrors but do not change it. A null
     * dto returns false and records nothing.
     */
    public boolean isLdapConfigurationValid(final LdapDetailsDTO dto, final String additionalParams)
    {
        LOG.info("isLdapConfigurationValid: " + (dto != null ? dto : "null")
            + " for ["
            + (dto != null ? (dto.getLdapConfigName() != null ? dto.getLdapConfigName() : "null") : "null")
            + "] : "
            + (dto != null ? (dto.getLdapHostname() != null ? dto.getLdapHostname() : "null") : "null")
            + ":" + (dto != null ? (dto.getLdapPort() != 0 ? dto.getLdapPort() : "0") : "null"));
        final Map<String, String> errors = new HashMap<>();
        boolean isValid = false;

        final Properties p = new Properties();

        if (dto != null)
        {

            // additionalParams is parsed as Java properties text, so
            // "referral=follow\npageSize=500" yields a two-entry map that replaces the dto's
            // additional parameters. A parse failure is recorded under "ldap" and whatever was
            // read so far is still applied.
            if (additionalParams != null)
            {
                try
                {
                    p.load(new StringReader(additionalParams));
                    LOG.info("Loaded " + p.size() + " values from additional params");
                } catch (IOException e1)
                {
                    LOG.error("Unable to load ldap additional parameters as a property file: " + e1.getLocalizedMessage(), e1);
                    errors.put("ldap", "Unable to load additional params: " + e1.getLocalizedMessage());
                }
                final Map<String, String> additionalPropertiesMap = new HashMap<>();
                for (Object o : p.keySet())
                {
                    final String aKey = (String) o;
                    if (aKey != null)
                    {
                        final String aValue = p.getProperty(aKey);
                        if (aValue != null)
                        {
                            additionalPropertiesMap.put(aKey, aValue);
                        }
                    }
                }
                dto.setLdapAdditionalParams(additionalPropertiesMap);
            }

            try
            {
                if (dto.getLdapHostname() == null)
                {
                    errors.put("ldapHostname", "The hostname was empty");
                }
                if (dto.getLdapPort() == 0)
                {
                    errors.put("ldapPort", "The port was empty");
                }
                if (dto.getLdapPassword() != null && dto.getLdapPassword() == null)
                {
                    errors.put("ldapPassword", "Password is empty");
                }

                try
                {
                    // Both timeouts must lie in 1 to 300000 milliseconds inclusive. For example 0
                    // and 300001 are rejected, while 300000 is accepted.
                    int timeout = dto.getLdapConnectionTimeout();
                    if (timeout <= 0 || timeout > 300000)
                    {
                        errors.put("ldapConnectionTimeout", "Connect timeout is not in the range: 0 > val < 300000 (5mins)");
                    }
                } catch (NumberFormatException nfe)
                {
                    errors.put("ldapConnectionTimeout",
                        nfe.getLocalizedMessage());
                }

                try
                {
                    int timeout = dto.getLdapSearchTimeout();
                    if (timeout <= 0 || timeout > 300000)
                    {
                        errors.put("ldapSearchTimeout", "search timeout is not in the range: 0 > val < 300000 (5mins)");
                    }
                } catch (NumberFormatException nfe)
                {
                    errors.put("ldapSearchTimeout",
                        nfe.getLocalizedMessage());
                }

                //avoid re-validating what we have seen
                final Map<LdapDetailsDTO, Map<String, String>> validationErrors = getValidationErrors();
                boolean thisConfigValidationError = false;
                // Seen configurations are matched by id, not by map equality, so a second details
                // object for the same stored configuration is still treated as already checked.
                for (Map.Entry<LdapDetailsDTO, Map<String,String>> validationEntry: validationErrors.entrySet())
                {
                    final LdapDetailsDTO key = validationEntry.getKey();
                    if (dto.getID() == key.getID())
                    {
                        thisConfigValidationError = true;
                        break;
                    }
                }

                if (!thisConfigValidationError)
                {
                    // Only this call can make the method return true; any exception it throws
                    // lands in the catch below as an error entry.
                    final LdapValidator lv = new LdapValidator(dto, fOutboundAllowlist);
                    isValid = lv.validateLdapServer();
                    LOG.info("Validation success: " + isValid);
                }
            } catch (Exception ldape)
            {
                errors.put("Exception", ldape.getLocalizedMessage());
                if (ldape.getCause() != null)
                {
                    errors.put("exceptionCause", ldape.getCause().getLocalizedMessage());
                }
            }

            // Errors are stored only when at least one was found. A later entry for an equal dto
            // replaces the earlier message map instead of merging with it.
            if (errors.size() > 0)
            {
                fLdapValidationErrors.put(dto, errors);
            }
            LOG.info("LDAP Configuration validation result: " + isValid);
        }
        return isValid;
    }

    /**
     * Returns the live map, not a copy, so callers see and can change this action's state.
     */
    public Map<LdapDetailsDTO, Map<String, String>> getValidationErrors() {
        return this.fLdapValidationErrors;
    }

    /**
     * Validates every configuration for its side effect of filling fLdapValidationErrors, then
     * reports whether any configuration, including ones recorded earlier in the request, has
     * errors. Each call may contact the LDAP servers again.
     */
    public boolean isLdapValidationErrors()
    {
        final UILdapConfigBean[] allConfigs = getLDAPConfigurations();
        if (allConfigs != null)
        {
            for (UILdapConfigBean config : allConfigs) {

                isLdapConfigurationValid(config);
            }
        }

        return this.fLdapValidationErrors.size() > 0 ? true: false;
    }

    /**
     * Returns the cached beans when already loaded. Otherwise it reads all stored configurations,
     * sorts them with LdapConfigComparator and caches the bean array. With none stored it returns
     * a new empty array and caches nothing, so the next call queries storage again.
     */
    public UILdapConfigBean[] getLDAPConfigurations() {
        if (fLdapConfigs != null && fLdapConfigs.length != 0) {
            return fLdapConfigs;
        }
        final CSUMLdapConfigEntity[] configEntities = this.fAos.getLdapConfigs();
        if (configEntities.length > 0)
        {
            final List<CSUMLdapConfigEntity> entityList = new ArrayList<CSUMLdapConfigEntity>(Arrays.asList(configEntities));
            final List<UILdapConfigBean> configBeanList = new ArrayList<UILdapConfigBean>();
            entityList.sort(new LdapConfigComparator());

            entityList.forEach(entity -> configBeanList.add(new UILdapConfigBean(entity, entity.getID())));
            fLdapConfigs = new UILdapConfigBean[configBeanList.size()];
            configBeanList.toArray(fLdapConfigs);

            return fLdapConfigs;
        }
        else
        {
            return new UILdapConfigBean[0];
        }
    }

    /**
     * Builds a bean from the form and, when validate-on-save is ticked, checks it against the
     * server and allowlist before storing. Each checked exception from validation, encryption or
     * I/O becomes an action error and the method returns false, so nothing is saved when
     * validation fails.
     */
    private boolean updateLdapConfig()
    {
        boolean wasUpdated = false;

        if (fConfigId > 0)
        {
            try
            {
                final LdapItemBean bean = buildDto();
                if (this.fLdapValidateOnSave)
                {
                    final LdapValidator validator = new LdapValidator(bean, fOutboundAllowlist);
                    validator.validateLdapServer();
                }
                getAo().updateLdapConfig(fConfigId, bean);
                wasUpdated = true;
            } catch (CommunicationException e)
            {
                this.addActionError("CommunicationException: " +e.getLocalizedMessage());
            } catch (LDAPException e)
            {
                this.addActionError("LDAPException: " +e.getLocalizedMessage());
            } catch (CSUMEncryptionException e)
            {
                this.addActionError("CSUMEncryptionException: " +e.getLocalizedMessage());
            } catch (IOException e)
            {
                this.addActionError("IOException: " +e.getLocalizedMessage());
            }
        }

        return wasUpdated;
    }

    /**
     * HTML checkboxes send "on" when ticked and nothing at all when unticked, so an unticked box
     * leaves the flag false; a null value would throw here.
     */
    @StrutsParameter
    public void setLdapValidateOnSave(final String value)
    {
        this.fLdapValidateOnSave = value.equalsIgnoreCase(ON);
    }

    @StrutsParameter
    public void setLdapConfigName(final String name) {
        this.fLdapConfigName = getNulled(name);
    }

    @StrutsParameter
    public void setHostname(final String hostname) {
        this.fLdapHostname = getNulled(hostname);
    }

    /**
     * Bound as an int by Struts; a missing or unparsable port leaves 0, which the validation
     * reports as an empty port.
     */
    @StrutsParameter
    public void setPort(final int port) {
        this.fLdapPort = port;
    }

    @StrutsParameter
    public void setUseSSL(final String value) {
        this.fLdapUseSSL = value.equalsIgnoreCase(ON);
    }
    @StrutsParameter
    public void setUsername(final String username) {
        this.fLdapUsername = getNulled(username);
    }
    @StrutsParameter
    public void setPassword(final String password) {
        this.fLdapPassword = getNulled(password);
    }
    @StrutsParameter
    public void setTestLookupUsername(final String username) {
        this.fLdapTestLookupUsername = getNulled(username);
    }
    @StrutsParameter
    public void setBaseDN(final String baseDN) {
        this.fLdapBaseDN = getNulled(baseDN);
    }
    @StrutsParameter
    public void setAdditionalUserDN(final String userDN) {
        this.fLdapAdditionalUserDN = getNulled(userDN);
    }
    @StrutsParameter
    public void setAdditionalGroupDN(final String groupDN) {
        this.fLdapAdditionalGroupDN = getNulled(groupDN);
    }
    @StrutsParameter
    public void setObjectClass(final String objClass) {
        this.fLdapObjectClass = getNulled(objClass);
    }
    @StrutsParameter
    public void setObjectFilter(final String objFilter) {
        this.fLdapObjectFilter = getNulled(objFilter);
    }
    @StrutsParameter
    public void setUsernameAttr(final String userAttr) {
        this.fLdapUserAttr = getNulled(userAttr);
    }
    @StrutsParameter
    public void setUserFirstNameAttr(final String firstNameAttr) {
        this.fLdapUserFirstNameAttr = getNulled(firstNameAttr);
    }
    @StrutsParameter
    public void setUserLastNameAttr(final String lastNameAttr) {
        this.fLdapUserLastNameAttr = getNulled(lastNameAttr);
    }
    @StrutsParameter
    public void setUserDisplayNameAttr(final String displayNameAttr) {
        this.fLdapUserDisplayNameAttr = getNulled(displayNameAttr);
    }
    @StrutsParameter
    public void setUserEmailAttr(final String emailAttr) {
        this.fLdapUserEmailAttr = getNulled(emailAttr);
    }

    public void setUserPasswordAttr(final String passwordAttr) {
        this.fLdapUserPasswordAttr = getNulled(passwordAttr);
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
    @StrutsParameter
    public void setSearchTimeout(final int timeout) {
        this.fLdapSearchTimeout = timeout;
    }

    @StrutsParameter
    public void setConnectionTimeout(final int timeout) {
        this.fLdapConnectionTimeout = timeout;
    }

    @StrutsParameter
    public void setAdditionalParams(final String paramMap) {
        this.fLdapAdditionalParams = getNulled(paramMap);
    }

    /**
     * Returns one asterisk per character, so "abc" gives "***" and null or empty gives "", showing
     * the length without the value.
     */
    public String getMaskedPassword(final String raw) {
        final StringBuilder out = new StringBuilder();
        if (raw != null) {
            final int len = raw.length();
            for (int i = 0; i < len; i++) {
                out.append("*");
            }
        }

        return out.toString();
    }

    /**
     * Whitespace-only ids leave fConfigId unchanged. A non-numeric id throws
     * NumberFormatException, and the padded form "  5 " also throws because only the emptiness
     * test trims.
     */
    @StrutsParameter
    public void setId(String id)
    {
        if (id.trim().length() > 0)
        {
            fConfigId = Integer.parseInt(id);
        }
    }

    /**
     * Looks up the selected configuration; it returns null when no id is set or the id is not
     * found.
     */
    public UILdapConfigBean getLdapConfig()
    {
        UILdapConfigBean ldapConfigBean = null;
        if(fConfigId > 0)
        {
            //get ldapconfig by id
            CSUMLdapConfigEntity entity = fAos.getLdapConfigById(fConfigId);
            if (entity != null)
            {
                ldapConfigBean = new UILdapConfigBean(entity, entity.getID());
            }
        }

        return ldapConfigBean;
    }


    /**
     * Parses the submitted sort order as an int; an empty or non-numeric value throws
     * NumberFormatException.
     */
    @StrutsParameter
    public void setSortOrder(final String order)
    {
        fSortOrder = Integer.parseInt(order);
    }

    /**
     * Checks whether the id appears in the cached config's comma-separated active directory list.
     * For example, "3,7" makes 7 active and 5 inactive. Entries that are not numbers are logged
     * and skipped, and with no cached config nothing counts as active.
     */
    public boolean isLdapConfigActive(int ldapConfigId)
    {
        final ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        final String ldapIds = cachedConfig != null ? cachedConfig.getExtLdapDirectories() : null;

        if (ldapIds != null && !ldapIds.isEmpty())
        {
            for (String id : ldapIds.split(","))
            {
                try
                {
                    if (ldapConfigId == Integer.parseInt(id))
                    {
                        return true;
                    }
                } catch (NumberFormatException nfe)
                {
                    LOG.error("Could not parse LdapConfigId [" + ldapConfigId + "]. Not valid id:", nfe);
                }
            }
        }

        return false;
    }

    /**
     * Compares only counts. For example, four stored configurations against the active list "3,7"
     * gives 2 != 4 and returns true, while equal counts return false without comparing ids. Any
     * stored configuration with an empty or missing active list also returns true.
     */
    public boolean isAnyInactiveLdapConfigs()
    {
        boolean isAnyInactiveConfigs = false;
        final ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        final String ldapIds = cachedConfig != null ? cachedConfig.getExtLdapDirectories() : null;

        final CSUMLdapConfigEntity[] ldapConfigs = fAos.getLdapConfigs();

        if (ldapConfigs != null && ldapConfigs.length > 0)
        {
            if (ldapIds != null && !ldapIds.isEmpty())
            {
                final String[] activeConfigs = ldapIds.split(",");
                if (ldapConfigs.length != activeConfigs.length)
                {
                    isAnyInactiveConfigs = true;
                }
            }
            else
            {
                //no active configs and some configs exist
                isAnyInactiveConfigs = true;
            }
        }

        return isAnyInactiveConfigs;
    }

    /**
     * Asks the access-mode service whether the instance is in read-only mode, so the page can
     * react to it.
     */
    public boolean isDcReadOnly()
    {
        return fAccessModeService.isReadOnlyAccessModeEnabled();
    }

    private enum LDAPFlavours
    {
        APACHEDIRECTORY,
        ACTIVEDIRECTORY
    }

    /**
     * Builds the data handed to the page script: localized messages, the login name and whether
     * the shared home is accessible. With no authenticated user the map stays empty, so
     * getContextAsJson yields "{}".
     */
    public Map<String, Object> getContextMap()
    {
        final Map<String, Object> contextMap = new HashMap<>();

        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (confluenceUser != null)
        {
            final Map<String, String> keyValues = getResourceBundleMessageSourceExtension().getKeyValues(getLocale());
            contextMap.put("messages", keyValues);
            contextMap.put("loggedInUserName", confluenceUser.getName());
            contextMap.put("isSharedHomeAccessible", fCacheManager.getCachedEncryptionStatus().getHasSharedHomeAccess());
        }

        return contextMap;
    }

    @HtmlSafe
    public String getContextAsJson()
    {
        return new JSONObject(getContextMap()).toString();
    }

    /**
     * Decrypts with the server-bound security helper. On an I/O or encryption failure it logs the
     * error, adds an action error and returns the input unchanged, so callers cannot tell from the
     * result alone whether decryption happened.
     */
    public String getDecryptedString(String toDecrypt)
    {
        String decryptedString = toDecrypt;

        try
        {
            decryptedString = this.fSecurityUtils.decryptString(toDecrypt);
        } catch (IOException e)
        {
            String msg = "IO Exception: " +e.getLocalizedMessage();
            LOG.error(msg, e);
            addActionError(msg);
        } catch (CSUMEncryptionException e)
        {
            String msg = "CSUM Encryption Exception: " +e.getLocalizedMessage();
            LOG.error(msg, e);
            addActionError(msg);
        }

        return decryptedString;
    }
}
