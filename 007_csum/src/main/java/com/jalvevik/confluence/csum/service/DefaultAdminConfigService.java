/*
 * Validates the three kinds of admin configuration bean sent in to update the system config, and
 * returns a list of error messages that is empty when the input passes. Each validate method
 * checks its own bean independently and collects every failure instead of stopping at the first
 * one. Each error is also logged at debug level. A null bean yields the single "No data was
 * received" message, and most null fields count as not supplied, so their check is skipped. The
 * group check relies on isRegExpValid, and no state is kept between calls, so the methods can be
 * called in any order.
 */
package com.jalvevik.confluence.csum.service;

import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGeneralBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGroupBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigUserBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultAdminConfigService implements AdminConfigService {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultAdminConfigService.class);
    /**
     * Accepted values for the two cleanup permission scopes. They are compared with
     * equalsIgnoreCase, so "Local" or "GLOBAL" also pass.
     */
    private static final String OFF = "off";
    private static final String LOCAL = "local";
    private static final String GLOBAL = "global";
    /**
     * Accepted values for disabled user visibility, also matched ignoring case.
     */
    private static final String SHOW = "show";
    private static final String HIDE = "hide";
    /**
     * NONE and the three name layouts are the only accepted extraction strategies. Case is
     * ignored, but brackets, spaces and the "(s)" suffix must match exactly.
     */
    private static final String NONE = "none";
    private static final String LASTNAME_FIRSTNAMES = "[Lastname] Firstname(s)";
    private static final String FIRSTNAMES_LASTNAME = "Firstname(s) [Lastname]";
    private static final String FIRSTNAME_LASTNAMES = "Firstname [Lastname(s)]";


    @Autowired
    public DefaultAdminConfigService() {
    }

    @Override
    public List<String> validateConfigGroupData(AdminConfigGroupBean adminConfigGroupBean) {
        // Collects every failure. For example, a bean with a blank prefix and suffix and an
        // uncompilable regex returns two messages.
        ArrayList<String> errors = new ArrayList<>();
        if (adminConfigGroupBean != null) {
            String spaceGroupPatternPrefix = adminConfigGroupBean.getSpaceGroupPatternPrefix();
            String spaceGroupPatternSuffix = adminConfigGroupBean.getSpaceGroupPatternSuffix();
            // Fails only when both are null or empty. A prefix of "space-" with a null suffix is
            // enough to pass.
            if (((spaceGroupPatternPrefix == null) || (spaceGroupPatternPrefix.isEmpty())) &&
                    ((spaceGroupPatternSuffix == null) || (spaceGroupPatternSuffix.isEmpty()))) {
                final String msg = "You must specify either a Space group pattern prefix or suffix";
                LOG.debug(msg);
                errors.add(msg);
            }
            // Validate input, group name allowed characters regular expression
            String groupNameAllowedCharsRegexp = adminConfigGroupBean.getGroupNameAllowedCharsRegexp();
            // A null regex skips the check. An empty string compiles, so it counts as valid.
            if ((groupNameAllowedCharsRegexp != null) && (!isRegExpValid(groupNameAllowedCharsRegexp))) {
                final String msg = "Your group name allowed regular expression is invalid";
                LOG.debug(msg);
                errors.add(msg);
            }
            @SuppressWarnings("checkstyle:DeclarationOrder")
            boolean hideOperationsGroupSelect = adminConfigGroupBean.getHideOperationsGroupSelect();
            @SuppressWarnings("checkstyle:DeclarationOrder")
            boolean hideOperationsUserSelect = adminConfigGroupBean.getHideOperationsUserSelect();
            // The two hide flags are mutually exclusive. Having both false, or exactly one true,
            // passes.
            if (hideOperationsGroupSelect && hideOperationsUserSelect) {
                final String msg = "At most, only one of the Hide operations can be on at a time";
                LOG.debug(msg);
                errors.add(msg);
            }

            String maximumCleanupSpacePermissionsScope = adminConfigGroupBean.getMaximumCleanupSpacePermissionsScope();
            // A null scope is accepted as not supplied. Any other value must be off, local or
            // global, so "all" fails and its value is echoed in the message.
            if ((maximumCleanupSpacePermissionsScope != null) && !maximumCleanupSpacePermissionsScope.equalsIgnoreCase(OFF)
                    && !maximumCleanupSpacePermissionsScope.equalsIgnoreCase(LOCAL)
                    && !maximumCleanupSpacePermissionsScope.equalsIgnoreCase(GLOBAL)) {
                final String msg = "The maximum cleanup Space permissions scope was an invalid value of: " + maximumCleanupSpacePermissionsScope;
                LOG.debug(msg);
                errors.add(msg);
            }

            String maximumCleanupPagePermissionsScope = adminConfigGroupBean.getMaximumCleanupPagePermissionsScope();
            if ((maximumCleanupPagePermissionsScope != null) && !maximumCleanupPagePermissionsScope.equalsIgnoreCase(OFF)
                    && !maximumCleanupPagePermissionsScope.equalsIgnoreCase(LOCAL)
                    && !maximumCleanupPagePermissionsScope.equalsIgnoreCase(GLOBAL)) {
                final String msg = "The maximum cleanup Page permissions scope was an invalid value of: " + maximumCleanupPagePermissionsScope;
                LOG.debug(msg);
                errors.add(msg);
            }
        } else {
            final String msg = "No data was received to update the system config";
            LOG.debug(msg);
            errors.add(msg);
        }
        return errors;
    }

    @Override
    public List<String> validateConfigUserData(AdminConfigUserBean adminConfigUserBean) {
        ArrayList<String> errors = new ArrayList<>();
        if (adminConfigUserBean != null) {
            // Validate input, disabled user visibility
            String disabledUserVisibility = adminConfigUserBean.getDisabledUserVisibility();

            // As with the scopes, null passes and anything other than show or hide is rejected
            // with the value quoted.
            if ((disabledUserVisibility != null) && !disabledUserVisibility.equalsIgnoreCase(SHOW)
                    && !disabledUserVisibility.equalsIgnoreCase(HIDE)) {
                final String msg = "The disabled user visibility was an invalid value of: " + disabledUserVisibility;
                LOG.debug(msg);
                errors.add(msg);
            }

            // Validate input, user name extraction strategy
            String userLastnameExtractionStrategy = adminConfigUserBean.getUserLastnameExtractionStrategy();

            // Null passes. Any other value must equal one of the four accepted strategies,
            // ignoring case.
            if ((userLastnameExtractionStrategy != null) && !userLastnameExtractionStrategy.equalsIgnoreCase(NONE)
                    && !userLastnameExtractionStrategy.equalsIgnoreCase(LASTNAME_FIRSTNAMES)
                    && !userLastnameExtractionStrategy.equalsIgnoreCase(FIRSTNAMES_LASTNAME)
                    && !userLastnameExtractionStrategy.equalsIgnoreCase(FIRSTNAME_LASTNAMES)) {
                final String msg = "The user name extraction strategy was an invalid value of: "
                        + userLastnameExtractionStrategy;
                LOG.debug(msg);
                errors.add(msg);
            }
        } else {
            final String msg = "No data was received to update the system config";
            LOG.debug(msg);
            errors.add(msg);
        }
        return errors;
    }

    @Override
    public List<String> validateConfigGeneralData(AdminConfigGeneralBean adminConfigGeneralBean) {
        ArrayList<String> errors = new ArrayList<>();
        if (adminConfigGeneralBean != null) {
            // Validate input, addon downtime message
            String addonDowntimeMessage = adminConfigGeneralBean.getAddonDowntimeMessage();
            // Unlike most other fields, this message is required, so null or empty fails. A
            // whitespace-only message such as "  " still passes, because isEmpty only checks the
            // length.
            if ((addonDowntimeMessage == null) || (addonDowntimeMessage.isEmpty())) {
                final String msg = "You must define a message to display if CSUM is disabled";
                LOG.debug(msg);
                errors.add(msg);
            }

        } else {
            final String msg = "No data was received to update the system config";
            LOG.debug(msg);
            errors.add(msg);
        }
        return errors;
    }

    @Override
    public boolean isRegExpValid(String regExpInput) {
        // Valid means the string compiles as a java.util.regex pattern with default flags. A
        // syntax error is caught and reported as false instead of being thrown.
        boolean valid = false;
        try {
            Pattern.compile(regExpInput);
            LOG.debug("regex is currently valid");
            valid = true;
        } catch (PatternSyntaxException e) {
            LOG.debug("regex is currently invalid");
        }
        return valid;
    }
}
