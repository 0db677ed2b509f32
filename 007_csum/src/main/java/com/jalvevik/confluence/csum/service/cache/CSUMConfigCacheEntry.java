/*
 * Holds one snapshot of the plugin's configuration as plain fields, so it can be cached and handed
 * around as an ICachedConfig. Each getter returns its field and each setter overwrites it, with no
 * validation, conversion or side effects. An entry is therefore only as complete as the code that
 * fills it. The class is Serializable and holds only booleans, ints and Strings, so the whole
 * entry can be written out and read back in one step, for example by a cache that serializes its
 * values. No method is synchronized, so setter calls made while another thread reads the entry
 * carry no ordering guarantee.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

/**
 * Silences the compiler warning about the missing serialVersionUID. The JVM then derives one from
 * the class structure, so adding, removing or retyping a field changes it, and entries serialized
 * before that change fail to deserialize with an InvalidClassException.
 */
@SuppressWarnings("serial") 
public class CSUMConfigCacheEntry implements ICachedConfig, Serializable {
	
	/**
	 * Until a setter is called, each field keeps the Java default: false for booleans, null for
	 * Strings and 0 for ints. That default is what the getters report for any setting that was
	 * never filled in.
	 */
	private boolean fPluginDown;
	private String fPluginDownMsg;
	private boolean fGroupActionsPermitted;
	private boolean fGroupAddRemovePermitted;
	private boolean fGroupRenamePermitted;
	private boolean fRenameGlobalPermitted;
	/**
	 * Both clean-perms selections are kept as raw strings. This class neither parses nor checks
	 * them, so the allowed values are defined by the code that sets and reads them.
	 */
	private String fCleanSpacePermsSelected;
	private String fCleanPagePermsSelected;
	private boolean fRemoveUserFromPermGrpPerm;
	private boolean fDlgGrpActPerm;
	private boolean fShowGroupInformation;
	/**
	 * The prefix, suffix and regexp are held as plain strings, not compiled patterns. An invalid
	 * expression is therefore accepted here and fails only where a caller compiles it.
	 */
	private String fGroupPrefixPattern;
	private String fGroupSuffixPattern;
	private String fGroupNameRegexp;
	private boolean fUserSearchEnabled;
    private boolean fPersonalSpaceAllowed;
    private String fProviderType;
    /**
     * Both limits are plain ints with no range check. A zero or negative value is stored
     * unchanged, and its meaning is left to the code that reads it.
     */
    private int fMaxUserIDsLimit;
    private int fMaxGroupIDsLimit;
    private String fJiraRestUrl;
    /**
     * The Jira credentials are stored as plain String values and are serialized together with the
     * rest of the entry.
     */
    private String fJiraRestUsername;
    private String fJiraRestPassword;
    private String fUserManagerLocation;
    private String fAutoJoinGroups;
    private boolean fIsSelectDirectories;
    /**
     * Holds the directory ids as one unsplit string, which getUserDirectories returns as-is;
     * splitting the list is up to the caller.
     */
    private String fUserDirectoryIdCsv;
    private String fExtLdapDirectories;
    private boolean fCreateUsersEnabled;
    private String fDisabledUserHandling;
    private String fBlocklistGroups;
    private String fGroupFilter;
    private boolean fGroupFilterBehavior;
    private String fFullNameFormat;
    private boolean fHideUserOperations;
	private boolean fHideGroupOperations;
    /**
     * Unlike the other fields, this one has no f prefix, but it is an ordinary instance field and
     * is serialized with the rest.
     */
    private boolean isAllowAdminDeleteAudits;
    private boolean fGroupPageProcessing;
    private boolean fUserPageProcessing;
    private boolean fIgnorePermissionCheck;

    @Override
	public boolean isPluginDown() { return fPluginDown; }
	@Override
	public void setPluginDown(boolean isDown) { fPluginDown = isDown; }

	@Override
	public String getPluginDownMsg() { return fPluginDownMsg; }
	@Override
	public void setPluginDownMsg(String msg) { fPluginDownMsg = msg; }

	@Override
	public boolean isGroupActionsPermitted() { return fGroupActionsPermitted; }
	@Override
	public void setGroupActionsPermitted (boolean isGroupActionsPermitted) {
		fGroupActionsPermitted = isGroupActionsPermitted;
	}
	
	@Override
	public boolean isGroupAddRemovePermitted() { return fGroupAddRemovePermitted; }
	@Override
	public void setGroupAddRemovePermitted (boolean isGroupAddRemovePermitted) {
		fGroupAddRemovePermitted = isGroupAddRemovePermitted;
	}
	
	@Override
	public boolean isGroupRenamePermitted() { return fGroupRenamePermitted; }
	@Override
	public void setGroupRenamePermitted (boolean isGroupRenamePermitted) {
		fGroupRenamePermitted = isGroupRenamePermitted;
	}
	
	@Override
	public boolean isRenameGlobalPermitted() { return fRenameGlobalPermitted; }
	@Override
	public void setRenameGlobalPermitted (boolean isRenameGlobalPermitted) {
		fRenameGlobalPermitted = isRenameGlobalPermitted;
	}
	
	@Override
	public String getCleanSpacePermsSelected() { return fCleanSpacePermsSelected; }
	@Override
	public void setCleanSpacePermsSelected (String cleanSpacePermsSelected) {
		fCleanSpacePermsSelected = cleanSpacePermsSelected;
	}
	
	@Override
	public String getCleanPagePermsSelected() { return fCleanPagePermsSelected; }
	@Override
	public void setCleanPagePermsSelected (String cleanPagePermsSelected) {
		fCleanPagePermsSelected = cleanPagePermsSelected;
	}
	
	@Override
	public boolean isRemoveUserFromPermGrpPerm() { return fRemoveUserFromPermGrpPerm; }
	@Override
	public void setRemoveUserFromPermGrpPerm (boolean isRemoveUserFromPermGrpPerm) {
		fRemoveUserFromPermGrpPerm = isRemoveUserFromPermGrpPerm;
	}
	
	@Override
	public boolean isDlgGrpActPerm() { return fDlgGrpActPerm; }
	@Override
	public void setDlgGrpActPerm (boolean isDlgGrpActPerm) {
		fDlgGrpActPerm = isDlgGrpActPerm;
	}
	
	@Override
	public boolean getShowGroupInformation() { return fShowGroupInformation; }
	@Override
	public void setShowGroupInformation (boolean showGroupInformation) {
		fShowGroupInformation = showGroupInformation;
	}
	
	@Override
	public String getGroupPrefixPattern() { return fGroupPrefixPattern; }
	@Override
	public void setGroupPrefixPattern(String newGroupNameCreationPrefixPattern) {
		fGroupPrefixPattern = newGroupNameCreationPrefixPattern;
	}
	
	@Override
	public String getGroupSuffixPattern() { return fGroupSuffixPattern; }
	@Override
	public void setGroupSuffixPattern(String newGroupNameCreationSuffixPattern) {
		fGroupSuffixPattern = newGroupNameCreationSuffixPattern;
	}
	
	@Override
	public String getGroupNameRegexp() { return fGroupNameRegexp; }
	@Override
	public void setGroupNameRegexp(String newGroupNameRegex) {
		fGroupNameRegexp = newGroupNameRegex;
	}
	
	@Override
	public boolean isUserSearchEnabled() { return fUserSearchEnabled; }
	@Override
	public void setUserSearchEnabled(boolean userSearchEnabled) {
		fUserSearchEnabled = userSearchEnabled;
	}
	
	@Override
    public boolean isPersonalSpaceAllowed() { return fPersonalSpaceAllowed; }
	@Override
    public void setPersonalSpaceAllowed(boolean allowed) {
	    fPersonalSpaceAllowed = allowed;
	}
	
	// Users Configurations
    @Override
	public String getProviderType() { return fProviderType; }
    @Override
    public void setProviderType(String providerType) {
        fProviderType = providerType;
    }
    
    @Override
    public int getMaxUserIDsLimit() { return fMaxUserIDsLimit; }
	@Override
    public void setMaxUserIDsLimit(int maxUserIDsLimit) {
	    fMaxUserIDsLimit = maxUserIDsLimit;
	}
	
	@Override
    public int getMaxGroupIDsLimit() { return fMaxGroupIDsLimit; }
	@Override
    public void setMaxGroupIDsLimit(int maxGroupIDsLimit) {
	    fMaxGroupIDsLimit = maxGroupIDsLimit;
	}
	
	@Override
    public String getJiraRestUrl() { return fJiraRestUrl; }
	@Override
    public void setJiraRestUrl(String jiraRestUrl) {
	    fJiraRestUrl = jiraRestUrl;
	}
	
	@Override
    public String getJiraRestUsername() { return fJiraRestUsername; }
	@Override
    public void setJiraRestUsername(String jiraRestUsername) {
	    fJiraRestUsername = jiraRestUsername;
	}
	
	@Override
    public String getJiraRestPassword() { return fJiraRestPassword; }
	@Override
    public void setJiraRestPassword(String jiraRestPassword) {
	    fJiraRestPassword = jiraRestPassword;
	}
	
	@Override
    public String getUserManagerLocation() { return fUserManagerLocation; }
    @Override
    public void setUserManagerLocation(String userManagerLocation) {
    	fUserManagerLocation = userManagerLocation;
    }
    
    @Override
    public String getAutoJoinGroups() { return fAutoJoinGroups; }
    @Override
    public void setAutoJoinGroups(String groups) {
    	fAutoJoinGroups = groups;
    }

    @Override
	public String getDisabledUserHandling() { return fDisabledUserHandling; }
    @Override
    public void setDisabledUserHandling(String status) {
    	fDisabledUserHandling = status;
    }
    
    @Override
    public String getBlocklistGroups() { return fBlocklistGroups; }
    @Override
    public void setBlocklistGroups(String groupNames) {
    	fBlocklistGroups = groupNames;
    }

    @Override
    public String getGroupFilter() { return fGroupFilter; }
    @Override
    public void setGroupFilter(String groupNames) {
    	fGroupFilter = groupNames;
    }

	/**
	 * As with getShowGroupInformation, the get prefix on a boolean comes from the overridden
	 * interface method, so the two must be renamed together.
	 */
	@Override
	public boolean getGroupFilterBehavior() {
		return fGroupFilterBehavior;
	}

	@Override
	public void setGroupFilterBehavior(boolean groupFilterBehavior) {
		fGroupFilterBehavior = groupFilterBehavior;
	}

	/**
	 * The selection flag and the directory string are separate fields. Setting one neither clears
	 * nor fills the other.
	 */
	@Override
	public boolean isSelectDirectories() { return fIsSelectDirectories; }
	@Override
	public void setSelectDirectories(boolean isSet) { fIsSelectDirectories = isSet; }

	@Override
	public String getUserDirectories() { return fUserDirectoryIdCsv; }
	@Override
	public void setUserDirectories(String csvIds) { fUserDirectoryIdCsv = csvIds; }

	@Override
	public String getExtLdapDirectories() { return fExtLdapDirectories; }
	@Override
	public void setExtLdapDirectories(String csvIds) { fExtLdapDirectories = csvIds; }

	@Override
    public boolean isCreateUsersEnabled() { return fCreateUsersEnabled; }
    @Override
    public void setCreateUsersEnabled(boolean createUsers) {
        fCreateUsersEnabled = createUsers;
    }
    
    @Override
    public String getFullNameFormat() { return fFullNameFormat; }
    @Override
    public void setFullNameFormat(String fullNameFormat) {
        fFullNameFormat = fullNameFormat;
    }
    
    @Override
	public boolean isHideGroupOperations() { return fHideGroupOperations; }
    @Override
	public void setHideGroupOperations(final boolean shouldHide) {
		fHideGroupOperations = shouldHide;
	}

    @Override
    public boolean isAllowAdminDeleteAudits() { return isAllowAdminDeleteAudits; }
    @Override
    public void setAllowAdminDeleteAudits(boolean allowPermission) {
        isAllowAdminDeleteAudits = allowPermission;
    }

    @Override
	public boolean isHideUserOperations() { return fHideUserOperations; }
    @Override
	public void setHideUserOperations(final boolean shouldHide) {
		fHideUserOperations = shouldHide;
	}

    @Override
	public boolean isGroupPageProcessing() { return fGroupPageProcessing; }
    @Override
    public void setGroupPageProcessing(final boolean groupPageProcessing) {
        fGroupPageProcessing = groupPageProcessing;
    }

    @Override
	public boolean isUserPageProcessing() { return fUserPageProcessing; }
    @Override
    public void setUserPageProcessing(final boolean userPageProcessing) {
        fUserPageProcessing = userPageProcessing;
    }

    /**
     * Like every setter here, this only records the flag. Whether a permission check is skipped is
     * decided by the code that reads isIgnorePermissionCheck, not inside this class.
     */
    @Override
	public boolean isIgnorePermissionCheck() { return fIgnorePermissionCheck; }
    @Override
    public void setIgnorePermissionCheck(final boolean ignorePermissionCheck) {
        fIgnorePermissionCheck = ignorePermissionCheck;
    }

}
