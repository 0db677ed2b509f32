/*
 * Declares the plugin settings held in the configuration cache as bean-style getter and setter
 * pairs; it extends Serializable so the replicated cache can copy values between nodes.
 * DefaultCSUMCacheManagerImpl reads the group prefix and suffix patterns, the
 * ignore-permission-check flag, the group filter text and its behavior flag.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

import net.java.ao.schema.StringLength;

public interface ICachedConfig extends Serializable {

    public boolean isPluginDown();

    public void setPluginDown(boolean pluginDown);

    public String getPluginDownMsg();

    /**
     * StringLength.UNLIMITED is the Active Objects marker for a text column without the default
     * length limit.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setPluginDownMsg(String pluginDownMsg);

    public boolean isGroupActionsPermitted();

    public void setGroupActionsPermitted(boolean groupActionsPermitted);

    public boolean isGroupAddRemovePermitted();

    public void setGroupAddRemovePermitted(boolean groupAddRemovePermitted);

    public boolean isRemoveUserFromPermGrpPerm();

    public void setRemoveUserFromPermGrpPerm(boolean removeUserFromPermGrpPerm);

    public boolean isDlgGrpActPerm();

    public void setDlgGrpActPerm(boolean dlgGrpActPerm);

    /**
     * The space-group loader replaces the SPACEKEY token in this pattern with the space key and
     * then lowercases the result; null means the query has no prefix term.
     */
    public String getGroupPrefixPattern();

    public void setGroupPrefixPattern(String groupPrefixPattern);

    /**
     * Handled the same way as the prefix; if both patterns are null, the space-group query cannot
     * be built and the loader throws.
     */
    public String getGroupSuffixPattern();

    public void setGroupSuffixPattern(String groupSuffixPattern);

    public boolean isCreateUsersEnabled();

    public void setCreateUsersEnabled(boolean createUsersEnabled);

    public boolean isUserSearchEnabled();

    public void setUserSearchEnabled(boolean userSearchEnabled);

    public String getFullNameFormat();

    public void setFullNameFormat(String fullNameFormat);

    public boolean isPersonalSpaceAllowed();

    public void setPersonalSpaceAllowed(boolean personalSpaceAllowed);

    public String getProviderType();

    public void setProviderType(String providerType);

    public int getMaxUserIDsLimit();

    public void setMaxUserIDsLimit(int maxUserIDs);

    public int getMaxGroupIDsLimit();

    public void setMaxGroupIDsLimit(int maxGroupIDs);

    public String getAutoJoinGroups();

    public void setAutoJoinGroups(String autoJoinGroups);

    public String getDisabledUserHandling();

    public void setDisabledUserHandling(String disabledUserHandling);

    /**
     * DefaultCSUMCacheManagerImpl.getGroupFilter substitutes a fixed message when this returns
     * null.
     */
    public String getGroupFilter();

    public void setGroupFilter(String string);

    public boolean getGroupFilterBehavior();

    public void setGroupFilterBehavior(boolean b);

    public boolean isHideUserOperations();

    public void setHideUserOperations(boolean hideUserOperations);

    public boolean isHideGroupOperations();

    public void setHideGroupOperations(boolean hideGroupOperations);

    public boolean isGroupPageProcessing();

    public void setGroupPageProcessing(boolean groupPageProcessing);

    public boolean isUserPageProcessing();

    public void setUserPageProcessing(boolean userPageProcessing);

    /**
     * When true, the space-group search keeps every name match without checking VIEWSPACE on the
     * space.
     */
    public boolean isIgnorePermissionCheck();

    public void setIgnorePermissionCheck(boolean ignorePermissionCheck);

    public String getJiraRestUrl();

    public void setJiraRestUrl(String jiraRestUrl);

    public String getJiraRestUsername();

    public void setJiraRestUsername(String jiraRestUsername);

    public String getJiraRestPassword();

    public void setJiraRestPassword(String jiraRestPassword);

    public String getUserManagerLocation();

    public void setUserManagerLocation(String userManagerLocation);

    public boolean isSelectDirectories();

    public void setSelectDirectories(boolean selectDirectories);

    public String getUserDirectories();

    public void setUserDirectories(String userDirectories);

    public String getExtLdapDirectories();

    public void setExtLdapDirectories(String extLdapDirectories);

}
