package com.jalvevik.confluence.csum.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/** AO Entity for config entries */
@Table("config")
public interface CSUMConfigEntity extends Entity {

    /** Returns true if the entire plugin is deactivated. */
    boolean isPluginDown();
    /**
     * AO derives column names from these accessor names, so renaming a getter or setter maps the
     * property to a different column and leaves the stored value behind.
     */
    void setPluginDown(boolean pluginDown);

    /** Returns the message to show when the entire plugin is deactivated. */
    String getPluginDownMsg();
    /**
     * A length of -1 (StringLength.UNLIMITED) makes AO create an unbounded text column instead of
     * the default 255-character string. Long messages therefore fit. AO reads this annotation from
     * either accessor of the pair.
     */
    @StringLength(-1)
    void setPluginDownMsg(String pluginDownMsg);

    /** Returns true if Confluence and/or Crowd  group actions are permitted. */
    boolean isGroupActionsPermitted();
    void setGroupActionsPermitted(boolean groupActionsPermitted);

    /** Returns true if Confluence and/or Crowd group add and remove are permitted. */
    boolean isGroupAddRemovePermitted();
    void setGroupAddRemovePermitted(boolean groupAddRemovePermitted);

    /** Returns true if Confluence and/or Crowd group rename is permitted. */
    boolean isGroupRenamePermitted();
    void setGroupRenamePermitted(boolean groupRenamePermitted);

    /** Returns true if the rename of the global space default is permitted. */
    boolean isRenameGlobalPermitted();
    void setRenameGlobalPermitted(boolean renameGlobalPermitted);

    /** Returns the Space permissions to allow cleaning of. */
    String getCleanSpacePermsSelected();
    void setCleanSpacePermsSelected(String cleanSpacePermsSelected);

    /** Returns the Page permissions to allow cleaning of. */
    String getCleanPagePermsSelected();
    void setCleanPagePermsSelected(String cleanPagePermsSelected);

    /** Returns true if remove user from permitted groups is enabled. */
    boolean isRemoveUserFromPermGrpPerm();
    void setRemoveUserFromPermGrpPerm(boolean removeUserFromPermGrpPerm);

    /** Returns true if delegated group actions are permitted. */
    boolean isDlgGrpActPerm();
    void setDlgGrpActPerm(boolean dlgGrpActPerm);

    /** Returns true if group information should be displayed. */
    boolean getShowGroupInformation();
    /**
     * This boolean getter uses the get prefix instead of is. AO accepts both forms for boolean
     * properties, so the pair still maps to one column. The same holds for the group filter
     * behavior and the file import/export flags.
     */
    void setShowGroupInformation(boolean showGroupInformation);

    /** Returns a group prefix pattern which will shorten display of groups. */
    String getGroupPrefixPattern();
    void setGroupPrefixPattern(String groupPrefixPattern);

    /** Returns a group suffix pattern which will shorten display of groups. */
    String getGroupSuffixPattern();
    void setGroupSuffixPattern(String groupSuffixPattern);

    /** Returns the regexp of group patterns to restrict the display of group options. */
    String getGroupNameRegexp();
    void setGroupNameRegexp(String groupNameRegexp);

    /** Returns true if creation of users is enabled. */
    boolean isCreateUsersEnabled();
    void setCreateUsersEnabled(boolean createUsersEnabled);

    /** Returns true if users are permitted to search for other users. */
    boolean isUserSearchEnabled();
    void setUserSearchEnabled(boolean userSearchEnabled);

    /** Returns the format of the full name. Allowed placeholders are
     * {0} (first name),
     * {1} (last name),
     * {2} (username),
     * {3} (email address),
     * {4} (link to user profile page).
     */
    String getFullNameFormat();
    void setFullNameFormat(String fullNameFormat);

    /** Returns true if personal space can be created for space owners who do not have a personal space. */
    boolean isPersonalSpaceAllowed();
    void setPersonalSpaceAllowed(boolean personalSpaceAllowed);

    /** Returns the way to suggest usernames: firstname.lastname, lastname.firstname, firstname.l. or manually. */
    String getProviderType();
    void setProviderType(String providerType);

    /** Returns the user id limit. */
    int getMaxUserIDsLimit();
    void setMaxUserIDsLimit(int maxUserIDsLimit);

    /** Returns the group id limit. */
    int getMaxGroupIDsLimit();
    void setMaxGroupIDsLimit(int maxGroupIDsLimit);

    /** Returns group names. */
    String getAutoJoinGroups();
    void setAutoJoinGroups(String autoJoinGroups);

    /** If set to 'softdelete' then disabled users will be 'soft-deleted'. */
    String getDisabledUserHandling();
    void setDisabledUserHandling(String disabledUserHandling);

    /** Returns list of comma seperated group names to skip when logging. */
    String getBlocklistGroups();
    /**
     * Unbounded for the same reason as the plugin-down message: a comma-separated list of group
     * names can outgrow the default string length.
     */
    @StringLength(-1)
    void setBlocklistGroups(String blocklistGroups);

    /** Returns simple filter string. */
    String getGroupFilter();
    void setGroupFilter(String groupFilter);

    /** Returns behavior of simple filter string, i.e. inclusion or exclusion. */
    boolean getGroupFilterBehavior();
    void setGroupFilterBehavior(boolean groupFilterBehavior);

    /** Returns true if user operations should be hidden in user operation tabs for space admins. */
    boolean isHideUserOperations();
    void setHideUserOperations(boolean hideUserOperations);

    /** Returns true if group operations should be hidden in user operation tabs for space admins. */
    boolean isHideGroupOperations();
    void setHideGroupOperations(boolean hideGroupOperations);

    /** Returns true if space admins can delete their own audit records. */
    boolean isAllowAdminDeleteAudits();
    void setAllowAdminDeleteAudits(boolean allowAdminDeleteAudits);

    /** Returns true if group permission processing is enabled. */
    boolean isGroupPageProcessing();
    void setGroupPageProcessing(boolean groupPageProcessing);

    /** Returns true if user permission processing is enabled. */
    boolean isUserPageProcessing();
    void setUserPageProcessing(boolean userPageProcessing);

    /** Returns true if permission checking is only based on space admin. */
    boolean isIgnorePermissionCheck();
    void setIgnorePermissionCheck(boolean ignorePermissionCheck);

    /** Returns URL for the optional JIRA instance with JIRA-REST available. */
    String getJiraRestUrl();
    void setJiraRestUrl(String jiraRestUrl);

    /** Returns JIRA user. */
    String getJiraRestUsername();
    void setJiraRestUsername(String jiraRestUsername);

    /** Returns JIRA user password. */
    String getJiraRestPassword();
    void setJiraRestPassword(String jiraRestPassword);

    /** Returns location of usermanager (hinted). */
    String getUserManagerLocation();
    void setUserManagerLocation(String userManagerLocation);

    /** Returns true if user can select directories. */
    boolean isSelectDirectories();
    void setSelectDirectories(boolean selectDirectories);

    /** Returns user storage. */
    String getUserDirectories();
    void setUserDirectories(String userDirectories);

    /** Returns ext. LDAP directories configuration. */
    String getExtLdapDirectories();
    void setExtLdapDirectories(String extLdapDirectories);

    /** Returns true if file import is disabled. */
    boolean getDisableFileImport();
    void setDisableFileImport(boolean disableFileImport);

    /** Returns true if file export is disabled. */
    boolean getDisableFileExport();
    void setDisableFileExport(boolean disableFileExport);

}
