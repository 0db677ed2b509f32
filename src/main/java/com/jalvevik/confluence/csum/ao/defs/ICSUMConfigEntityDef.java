package com.jalvevik.confluence.csum.ao.defs;

/**
 * Contract for the plugin's configuration: each setting is a getter/setter pair, so a new setting
 * needs both here and in every implementation.
 */
public interface ICSUMConfigEntityDef {

    /**
     * Whether the plugin is down; admins should view the plugin's config page for instructions on what to do.
     *
     */
    public abstract boolean isPluginDown();

    public abstract void setPluginDown(boolean b);

    /**
     * The message is kept as its own setting beside the down flag; the interface does not require
     * it to be non-null when the flag is true.
     */
    public abstract String getPluginDownMsg();

    public abstract void setPluginDownMsg(String msg);

    /**
     * Whether group actions are permitted.
     *
     * @return
     */
    public abstract boolean isGroupActionsPermitted();

    /**
     * The group action flags are independent booleans here; the interface does not make add/remove
     * or rename depend on the general group action flag.
     */
    public abstract void setGroupActionsPermitted(boolean b);

    /**
     * Whether adding users to and removing users from groups is permitted.
     *
     * @return
     */
    public abstract boolean isGroupAddRemovePermitted();

    public abstract void setGroupAddRemovePermitted(boolean b);

    /**
     * Whether renaming of groups is permitted.
     *
     * @return
     */
    public abstract boolean isGroupRenamePermitted();

    public abstract void setGroupRenamePermitted(boolean b);

    /**
     * Whether global renaming of groups is permitted.
     *
     * @return
     */
    public abstract boolean isRenameGlobalPermitted();

    /**
     * This is its own setting, separate from the plain rename flag above.
     */
    public abstract void setRenameGlobalPermitted(boolean renameGlobalPermitted);

    /**
     * The space permission clean-up option selected for space admins.
     *
     * @return
     */
    public abstract String getCleanSpacePermsSelected();

    /**
     * Held as a String rather than an enum, so this type does not enforce the set of allowed
     * options.
     */
    public abstract void setCleanSpacePermsSelected(String cleanSpacePermsSelected);

    /**
     * The page permission clean-up option selected for space admins.
     *
     * @return
     */
    public abstract String getCleanPagePermsSelected();

    /**
     * This uses the same String form as the space option; the type does not restrict its values.
     */
    public abstract void setCleanPagePermsSelected(String cleanPagePermsSelected);

    /**
     * Remove users from group permission grants.
     *
     * This usage applies to the group removal function.
     *
     * @return
     */
    public abstract boolean isRemoveUserFromPermGrpPerm();

    public abstract void setRemoveUserFromPermGrpPerm(boolean b);

    /**
     * Allow properly qualified users to create delegated groups and delete them again.
     *
     */
    public abstract boolean isDlgGrpActPerm();

    public abstract void setDlgGrpActPerm(boolean b);

    /**
     * This boolean uses a get prefix, unlike the is-prefixed flags; renaming it changes the
     * contract for every implementer and caller.
     */
    public abstract boolean getShowGroupInformation();

    public abstract void setShowGroupInformation(boolean showGroupInformation);

    /**
     * The prefix, suffix and regexp settings are plain Strings; this interface validates none of
     * them, so any check lies with whoever reads them.
     */
    public abstract String getGroupPrefixPattern();

    public abstract void setGroupPrefixPattern(String groupPrefixPattern);

    public abstract String getGroupSuffixPattern();

    public abstract void setGroupSuffixPattern(String groupSuffixPattern);

    public abstract String getGroupNameRegexp();

    public abstract void setGroupNameRegexp(String groupNameRegexp);

    /**
     * If true, then on viewing a page with users without accounts CSUM can be used to create them.
     *
     * @return
     */
    public abstract boolean isCreateUsersEnabled();

    public abstract void setCreateUsersEnabled(boolean b);

    /**
     * If true, then admin users are presented with a list of known users. Note that if create users is enabled then unknown users are search hits too.
     *
     * @return
     */
    public abstract boolean isUserSearchEnabled();

    public abstract void setUserSearchEnabled(boolean userSearchEnabled);

    /**
     * User full name format - for creating users from confluence page user listing
     *
     * @return
     */
    public abstract String getFullNameFormat();

    public abstract void setFullNameFormat(String fullNameFormat);

    /**
     * Whether personal spaces are allowed.
     *
     * @return
     */
    public abstract boolean isPersonalSpaceAllowed();

    public abstract void setPersonalSpaceAllowed(boolean personalSpaceAllowed);

    /**
     * Deprecated but still abstract: every implementation must keep providing it as long as it
     * stays in the interface.
     */
    @Deprecated
    public abstract String getProviderType();

    @Deprecated
    public abstract void setProviderType(String providerType);

    /**
     * Get the value which restricts how many users CSUM can act on.
     *
     * @return
     */
    public abstract int getMaxUserIDsLimit();

    /**
     * Set the value which restricts how many users CSUM can act on.
     *
     * @param max
     */
    public abstract void setMaxUserIDsLimit(int max);

    /**
     * Get the value which restricts how many groups CSUM can act on.
     *
     * @return
     */
    public abstract int getMaxGroupIDsLimit();

    /**
     * Set the value which restricts how many groups CSUM can act on.
     *
     * @param max
     */
    public abstract void setMaxGroupIDsLimit(int max);

    /**
     * Get a String containing group names. The separator is a comma.
     *
     * @return
     */
    public abstract String getAutoJoinGroups();

    /**
     * Set a String containing group names. The separator is a comma.
     *
     * @param autoJoin
     */
    public abstract void setAutoJoinGroups(String autoJoin);

    /**
     * Access the 'disabled users' settings.
     *
     * @return
     */
    public abstract String getDisabledUserHandling();

    /**
     * Mutate the 'disabled users' settings.
     *
     * @param mode
     */
    public abstract void setDisabledUserHandling(String mode);

    /**
     * Get a comma separated list of group names that cannot have their membership changed and cannot have their page permissions deleted with this tool.
     *
     * @return
     */
    public abstract String getBlocklistGroups();

    /**
     * Mutate a comma separated list of group names that cannot have their membership changed and cannot have their page permissions deleted with this tool.
     *
     * @param blocklistGroups
     */
    public abstract void setBlocklistGroups(String blocklistGroups);

    /**
     * Gets the group filter which, if adding groups to a delegated group, will be used as a criterion for groups that will NEVER be allowed.
     *
     * @return
     */
    public abstract String getGroupFilter();

    /**
     * Mutates the group filter which, if adding groups to a delegated group, will be used as a criterion for groups that will NEVER be allowed.
     *
     * @param groupFilter
     */
    public abstract void setGroupFilter(String groupFilter);

    /**
     * A boolean flag specifying how the filter behaves.
     * If this value is true, the UI will display only groups matching the filter.
     * If, conversely, this value is false, the UI will display groups unless they
     * contain the filter term.
     *
     * @return
     */
    public abstract boolean getGroupFilterBehavior();

    /**
     * A boolean flag specifying how the filter behaves.
     * If this value is set to true, the UI will display only groups matching the filter.
     * If, conversely, this value is set to false, the UI will display groups unless they
     * contain the filter term.
     *
     * @param groupFilterBehavior
     */
    public abstract void setGroupFilterBehavior(boolean groupFilterBehavior);

    /**
     * Returns true if user operations should be hidden
     *
     * @return
     */
    public abstract boolean isHideUserOperations();

    /**
     * Set if user operations should be hidden
     *
     * @param hideUserOperations
     */
    public abstract void setHideUserOperations(boolean hideUserOperations);

    /**
     * Returns true if group operations should be hidden
     *
     * @return
     */
    public abstract boolean isHideGroupOperations();

    /**
     * Set if group operations should be hidden
     *
     * @param hideGroupOperations
     */
    public abstract void setHideGroupOperations(boolean hideGroupOperations);

    /**
     * Returns true if admins have permission to delete audit entries
     *
     * @return
     */
    public abstract boolean isAllowAdminDeleteAudits();

    /**
     * Set if admins should have permission to delete audit entries
     *
     * @param allowAdminDeleteAudits
     */
    public abstract void setAllowAdminDeleteAudits(boolean allowAdminDeleteAudits);

    /**
     * Returned true if group page processing is enabled
     *
     * @return
     */
    public abstract boolean isGroupPageProcessing();

    /**
     * Set if group page processing should be enabled
     *
     * @param groupPageProcessing
     */
    public abstract void setGroupPageProcessing(boolean groupPageProcessing);

    /**
     * Returned true if user page processing is enabled
     *
     * @return
     */
    public abstract boolean isUserPageProcessing();

    /**
     * Set if user page processing should be enabled
     *
     * @param userPageProcessing
     */
    public abstract void setUserPageProcessing(boolean userPageProcessing);

    /**
     * Returns true if permissions check should be ignored
     *
     * @return
     */
    public abstract boolean isIgnorePermissionCheck();

    /**
     * Set if permission check should be ignored
     *
     * @param ignorePermissionCheck
     */
    public abstract void setIgnorePermissionCheck(boolean ignorePermissionCheck);

    /**
     * The Jira REST and user-manager settings are deprecated the same way but remain required
     * members of the contract.
     */
    @Deprecated
    public abstract String getJiraRestUrl();

    @Deprecated
    public abstract void setJiraRestUrl(String url);

    @Deprecated
    public abstract String getJiraRestUsername();

    @Deprecated
    public abstract void setJiraRestUsername(String username);

    @Deprecated
    public abstract String getJiraRestPassword();

    @Deprecated
    public abstract void setJiraRestPassword(String password);

    @Deprecated
    public abstract String getUserManagerLocation();

    @Deprecated
    public abstract void setUserManagerLocation(String url);

    /**
     * Directory selection flag, with the directory lists below each held as a single String whose
     * separator this interface does not fix.
     */
    public abstract boolean isSelectDirectories();

    public abstract void setSelectDirectories(boolean bVal);

    public abstract String getUserDirectories();

    public abstract void setUserDirectories(String val);

    public abstract String getExtLdapDirectories();

    public abstract void setExtLdapDirectories(String val);

    /**
     * The file import and export switches also use a get prefix for booleans; keep the names as
     * they are, since they form the contract.
     */
    public abstract boolean getDisableFileImport();

    public abstract void setDisableFileImport(boolean disableFileImport);

    public abstract boolean getDisableFileExport();

    public abstract void setDisableFileExport(boolean disableFileExport);

}
