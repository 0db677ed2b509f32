/*
 * Loads the Jira REST URL, username and password from the service context's configuration into
 * static fields and returns a new authentication context; logout only writes a log line. The
 * static fields are shared by every caller, so each login overwrites the values from earlier
 * calls. Any exception while reading the configuration is logged with remote-user information and
 * rethrown as ServiceAuthenticationException.
 */
package com.jalvevik.confluence.csum.util.jira;

import com.jalvevik.confluence.csum.legacy.LogUtil;
import com.jalvevik.confluence.csum.legacy.ServiceAuthenticationException;
import com.jalvevik.confluence.csum.legacy.ServiceContext;
import com.jalvevik.confluence.csum.service.CustomPermissionConfigurable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JiraRestUtil {
    private static final Log LOG = LogFactory.getLog(JiraRestUtil.class);

    /**
     * Null until login reads them from the configuration.
     */
    private static String fUser;
    private static String fPass;
    private static String fUrl;

    /**
     * Reads the Jira REST connection settings from the service configuration.
     */
    public static JiraServiceAuthenticationContext login(final ServiceContext serviceContext) throws ServiceAuthenticationException {
        // Created before the try block and returned without being filled from the settings read
        // below.
        JiraServiceAuthenticationContext jiraServiceAuthenticationContext = new JiraServiceAuthenticationContext();
        LOG.info("login()");
        try {
            CustomPermissionConfigurable config = serviceContext.getCustomPermissionConfigurable();
            fUrl = config.getJiraRestUrl();
            fUser = config.getJiraRestUsername();
            fPass = config.getJiraRestPassword();
        } catch (Exception t) {
            LogUtil.errorWithRemoteUserInfo(LOG, "Failed Jira SOAP Authentication!", t);
            throw new ServiceAuthenticationException("Failed Jira SOAP Authentication!", t);
        }
        return jiraServiceAuthenticationContext;
    }

    /**
     * Clears nothing, so the static settings keep their values after this call.
     */
    public static void logout(JiraServiceAuthenticationContext serviceAuthenticationContext)
            throws ServiceAuthenticationException {
        LOG.info("logout()");
    }
}
