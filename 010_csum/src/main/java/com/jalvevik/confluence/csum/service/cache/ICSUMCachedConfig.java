/*
 * Declares the read-only set of cached configuration values: flags, limits, name patterns,
 * directory and remote settings, each behind one getter with no setter. Extending Serializable
 * makes every implementation serializable by contract. GroupUtil fetches an instance through
 * ICSUMCacheManager.getCachedConfig and reads the group filter pair to build its result string.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

public interface ICSUMCachedConfig extends Serializable{

		public boolean isPluginDown();
		public String getPluginDownMsg();
		public boolean isGroupActionsPermitted();
		public boolean isGroupAddRemovePermitted();
		public boolean isGroupRenamePermitted();
		public boolean isRenameGlobalPermitted();
		public String getCleanSpacePermsSelected();
		public String getCleanPagePermsSelected();
		public boolean isRemoveUserFromPermGrpPerm();
		public boolean isDlgGrpActPerm();
		public boolean getShowGroupInformation();		
		public String getGroupPrefixPattern();
		public String getGroupSuffixPattern();
		public String getGroupNameRegexp();
		public boolean isCreateUsersEnabled();
		public boolean isUserSearchEnabled();
		public String getFullNameFormat();
		public boolean isPersonalSpaceAllowed();
		public String getProviderType();
		public int getMaxUserIDsLimit();
		public int getMaxGroupIDsLimit();
		public String getAutoJoinGroups();
		public String getDisabledUserHandling();
		public String getBlocklistGroups();
		/**
		 * The filter list and its behavior flag are read together; the flag matters only when the
		 * list is non-empty and not "none".
		 */
		public String getGroupFilter();
		public boolean getGroupFilterBehavior();
		public boolean isHideUserOperations();
		public boolean isHideGroupOperations();
		public boolean isAllowAdminDeleteAudits();
		
		public boolean isGroupPageProcessing();
		public boolean isUserPageProcessing();
		
		public boolean isIgnorePermissionCheck();
		
		public String getJiraRestUrl();
		public String getJiraRestUsername();
		public String getJiraRestPassword();	
		public String getUserManagerLocation();
		
		public boolean isSelectDirectories();
		public String getUserDirectories();
		public String getExtLdapDirectories();
		
		public boolean getDisableFileImport();
		public boolean getDisableFileExport();
}
