/*
 * Declares a getter and setter pair for each plugin setting held in the cached configuration. The
 * settings cover the plugin-down state and its message, group action and rename permissions, group
 * name patterns, user creation and search switches, ID limits, blocklist and filter values, page
 * processing switches, REST endpoint details and directory selection. The interface extends
 * Serializable, so implementations and every value they hold must be serializable for the cache to
 * store them. Two setters carry the ActiveObjects StringLength annotation with -1, which marks the
 * text as unlimited length.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

import net.java.ao.schema.StringLength;

/**
 * Provides access to config settings, wrapped up into a cache.
 */
public interface ICachedConfig extends Serializable {

    /**
     * Read together with getPluginDownMsg: the flag says whether the plugin is down, and the
     * message holds the text stored alongside it.
     */
    public abstract boolean isPluginDown();

    public abstract void setPluginDown(boolean pluginDown);

    public abstract String getPluginDownMsg();

    /**
     * StringLength(-1) is the ActiveObjects marker for unlimited text, so a long message is not
     * held to the default string column size. It sits on the setter here, not on the getter.
     */
    @StringLength(-1)
    public abstract void setPluginDownMsg(String pluginDownMsg);

    public abstract boolean isGroupActionsPermitted();

    public abstract void setGroupActionsPermitted(boolean groupActionsPermitted);

    public abstract boolean isGroupAddRemovePermitted();

    public abstract void setGroupAddRemovePermitted(boolean groupAddRemovePermitted);

    public abstract boolean isGroupRenamePermitted();

    public abstract void setGroupRenamePermitted(boolean groupRenamePermitted);

    public abstract boolean isRenameGlobalPermitted();

    public abstract void setRenameGlobalPermitted(boolean renameGlobalPermitted);

    public abstract String getCleanSpacePermsSelected();

    public abstract void setCleanSpacePermsSelected(String cleanSpacePermsSelected);

    public abstract String getCleanPagePermsSelected();

    public abstract void setCleanPagePermsSelected(String cleanPagePermsSelected);

    public abstract boolean isRemoveUserFromPermGrpPerm();

    public abstract void setRemoveUserFromPermGrpPerm(boolean removeUserFromPermGrpPerm);

    public abstract boolean isDlgGrpActPerm();

    public abstract void setDlgGrpActPerm(boolean dlgGrpActPerm);

    public abstract String getGroupPrefixPattern();

    public abstract void setGroupPrefixPattern(String groupPrefixPattern);

    public abstract String getGroupSuffixPattern();

    public abstract void setGroupSuffixPattern(String groupSuffixPattern);

    public abstract String getGroupNameRegexp();

    public abstract void setGroupNameRegexp(String groupNameRegexp);

    public abstract boolean isCreateUsersEnabled();

    public abstract void setCreateUsersEnabled(boolean createUsersEnabled);

    public abstract boolean isUserSearchEnabled();

    public abstract void setUserSearchEnabled(boolean userSearchEnabled);

    public abstract String getFullNameFormat();

    public abstract void setFullNameFormat(String fullNameFormat);

    public abstract boolean isPersonalSpaceAllowed();

    public abstract void setPersonalSpaceAllowed(boolean personalSpaceAllowed);

    public abstract String getProviderType();

    public abstract void setProviderType(String providerType);

    /**
     * The contract places no range on either limit, so zero or negative values reach callers
     * exactly as they were set.
     */
    public abstract int getMaxUserIDsLimit();

    public abstract void setMaxUserIDsLimit(int maxUserIDsLimit);

    public abstract int getMaxGroupIDsLimit();

    public abstract void setMaxGroupIDsLimit(int maxGroupIDsLimit);

    public abstract String getAutoJoinGroups();

    public abstract void setAutoJoinGroups(String confAutoJoinGroups);

    public abstract String getDisabledUserHandling();

    public abstract void setDisabledUserHandling(String disabledUserHandling);

    public abstract String getBlocklistGroups();

    /**
     * Marked unlimited like the plugin-down message, because the blocklist is one String that can
     * grow with every group added to it.
     */
    @StringLength(-1)
    public abstract void setBlocklistGroups(String blocklistGroups);

    public abstract String getGroupFilter();

    public abstract void setGroupFilter(String confGroupFilter);

    /**
     * Unlike the other flags, this boolean uses a get prefix rather than is. Implementations and
     * callers must keep this exact name.
     */
    public abstract boolean getGroupFilterBehavior();

    public abstract void setGroupFilterBehavior(boolean confGroupFilterBehavior);

    public abstract boolean isHideUserOperations();

    public abstract void setHideUserOperations(boolean hideUserOperations);

    public abstract boolean isHideGroupOperations();

    public abstract void setHideGroupOperations(boolean hideGroupOperations);

    public abstract boolean isAllowAdminDeleteAudits();

    public abstract void setAllowAdminDeleteAudits(boolean allowAdminDeleteAudits);

    public abstract boolean isGroupPageProcessing();

    public abstract void setGroupPageProcessing(boolean groupPageProcessing);

    public abstract boolean isUserPageProcessing();

    public abstract void setUserPageProcessing(boolean userPageProcessing);

    public abstract boolean isIgnorePermissionCheck();

    public abstract void setIgnorePermissionCheck(boolean ignorePermissionCheck);

    public abstract String getJiraRestUrl();

    public abstract void setJiraRestUrl(String jiraRestUrl);

    public abstract String getJiraRestUsername();

    public abstract void setJiraRestUsername(String jiraRestUsername);

    public abstract String getJiraRestPassword();

    public abstract void setJiraRestPassword(String jiraRestPassword);

    public abstract String getUserManagerLocation();

    public abstract void setUserManagerLocation(String userManagerLocation);

    public abstract boolean isSelectDirectories();

    public abstract void setSelectDirectories(boolean selectDirectories);

    public abstract String getUserDirectories();

    public abstract void setUserDirectories(String userDirectories);

    public abstract String getExtLdapDirectories();

    public abstract void setExtLdapDirectories(String extLdapDirectories);
}
