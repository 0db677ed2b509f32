/*
 * Base Struts action for space-scoped user and group administration pages. isPermitted allows a
 * user when the plugin license is valid and the user is a system administrator or holds ADMINISTER
 * on the current space. Personal spaces, whose keys start with "~", are also refused through
 * isNotAllowed unless the cached config allows them. Most getters expose feature flags from the
 * cached config and fall back to false or null when no config is cached. Request parameters are
 * read by taking the first value, then trimming, URL-decoding and passing it through
 * StringUtil.clean.
 */
package com.jalvevik.confluence.csum.action;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.avatar.AvatarProviderAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.GroupManager;
import com.atlassian.user.UserManager;
import com.jalvevik.confluence.csum.action.beans.UIConfigBean;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractCSUMSpaceAction extends AbstractSpaceAction
{
    private static final long     serialVersionUID = -8404731613599051465L;
    private static final Logger   LOG              = LoggerFactory.getLogger(AbstractCSUMSpaceAction.class);
    protected transient PermissionManager                          fPermissionManager;
    /**
     * Set only through setCSUMPermissionUtil. License methods catch the failure if it was never
     * set and report an invalid license.
     */
    protected transient PluginLicenseManager                       fLicenseManager;
    protected transient ICSUMActiveObjectService                   fAos;
    protected transient AvatarProviderAccessor                     fAvatarAccessor;
    protected transient SpaceManager                               fSpaceManager;
    protected transient ICSUMCacheManager                          fCacheManager;
    protected transient GroupManager                               fGroupManager;
    protected transient UserManager                                fUserManager;
    protected transient CSUMPermissionUtil                         fCsumPermissionUtil;
    protected transient UserAccessor                               fUserAccessor;



    /**
     * @param permissionUtil
     *            the permissionUtil to set
     */
    public void setCSUMPermissionUtil(CSUMPermissionUtil permissionUtil)
    {
        this.fLicenseManager = permissionUtil.getPluginLicenseManager();
        this.fCsumPermissionUtil = permissionUtil;
    }

    @Override
	public void setSpaceManager(SpaceManager spaceManager)
	{
		// Passed to the superclass so AbstractSpaceAction can resolve the space from its key, and
		// kept locally for subclasses.
		super.setSpaceManager(spaceManager);
		this.fSpaceManager = spaceManager;
	}

    @Override
	public void setUserAccessor(UserAccessor userAccessor)
	{
		super.setUserAccessor(userAccessor);
		this.fUserAccessor = userAccessor;
	}

    public boolean isAuthenticatedUserPresent()
    {
        return this.getAuthenticatedUser() != null;
    }

    /**
     * @param userManager
     *            the userManager to set
     */
    public void setUserManager(UserManager userManager)
    {
        this.fUserManager = userManager;
    }

    public void setICSUMActiveObjectService(ICSUMActiveObjectService aos)
    {
        this.fAos = aos;
    }

    public void setPermissionManager(PermissionManager pm)
    {
        // Only stored locally; isPermitted reads this field for both admin checks.
        this.fPermissionManager = pm;
    }

    public void setAvatarProviderAccessor(AvatarProviderAccessor avatarAccessor)
    {
        this.fAvatarAccessor = avatarAccessor;

    }

    public void setCsumCacheManager(ICSUMCacheManager cacheManager)
    {
        this.fCacheManager = cacheManager;
    }

    public void setGroupManager(GroupManager groupManager)
    {
        this.fGroupManager = groupManager;
    }

    /**
     * Steps: first array value, then trim, URL-decode and StringUtil.clean. Example: ["%20Team+A
     * "] is trimmed to "%20Team+A" and decoded to " Team A" ("+" becomes a space), then trimmed
     * again before cleaning. A malformed escape such as "50%" throws IllegalArgumentException; it
     * is logged and the undecoded value is kept.
     */
    protected String getUrlDecodedCleanedTrimmedParameterValue(Map paramMap, String param)
    {
        String value = getRawParameterValue(paramMap, param);
        return cleanParamValue(param, value);
    }

    /**
     * Resolves username from userkey.
     * <p>
     * @param key the user key
     * @return null if username could not be found.
     */
    String getUsernameFromKey(String key)
    {
        // A null key short-circuits; an unknown key also yields null.
        if (key == null )
        {
            return null;
        }
        else
        {
          ConfluenceUser userByKey = this.fUserAccessor.getUserByKey(new UserKey(key));
            return (userByKey != null ? userByKey.getName() : null);
        }
    }

    private String cleanParamValue(String param, String value)
    {
        if (value != null)
        {
            value = value.trim();
            // An empty value skips decoding but still passes through StringUtil.clean.
            if (!value.isEmpty()) //Only attempt decode if actually has value
            {
        		try
        		{
        			value = URLDecoder.decode(value, "UTF-8");
        		}
        		catch (UnsupportedEncodingException | IllegalArgumentException e)
        		{
        		    LOG.debug("request parameter '" + (param != null ? param : "null") + "' had value '" + StringUtil.clean(value) + "' which could not be URL decoded", e);
        		}
            }
            value = StringUtil.clean(value.trim());
        }
        return value;
    }

    private String getRawParameterValue(Map paramMap, String param)
    {
        // Parameter maps hold String arrays. Only the first value is used, and a missing or empty
        // array yields null.
        String[] values = (String[]) paramMap.get(param);
        if ((values != null) && (values.length > 0))
        {
            return values[0];
        }
        return null;
    }

    /**
     * Each execute should check permissions for the user based on space either local admin or global.
     */
    public final boolean isPermitted()
    {
        boolean permitted = false;
        ConfluenceUser u = this.getAuthenticatedUser();
        boolean isSysAdmin = this.fPermissionManager.isSystemAdministrator(u);
        // Both admin checks run before the license check. The space comes from the key the
        // superclass resolved for this request.
        boolean isSpaceAdmin = this.fPermissionManager.hasPermission(u, Permission.ADMINISTER, getSpace());
        if (isLicenseValid() && (isSysAdmin || isSpaceAdmin))
        {
            permitted = true;
        }
        return permitted;
    }

    /**
     * Determines whether the user is allowed to effect chnages to personal spaces
     * merely testing the site admin or space admin is allowed is not secure enough.
     * Must meet this criteria and also have access to personal spaces to effect changes to them.
     * <p>
     * @return true if denied false if allowed
     */
    public boolean isNotAllowed()
    {
        boolean isNotAllowed = false;

        // Only personal space keys (those starting with "~") can be refused. For example "~user1"
        // is checked against the config, while "DOC" always returns false.
        String spaceKey = getKey();
        if (spaceKey != null && spaceKey.startsWith("~"))
        {
            //Now determine whether user is also allowed to administer personal spaces
            if (!isPersonalSpaceAdminAllowed())
            {
                LOG.info("Refused to allow " + (this.getAuthenticatedUser().getName() != null ? this.getAuthenticatedUser().getName() : "null") + " to administer users/groups in personal space " + spaceKey);
                isNotAllowed = true;
            }
        }
        else
        {
            LOG.debug("Space is not a personal space");
        }
        return isNotAllowed;
    }

    protected boolean isPersonalSpaceAdminAllowed()
    {
        // Defaults to false, so personal spaces are refused when no config is cached.
        boolean isPersonalSpaceAdminAllowed = false;
        ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            isPersonalSpaceAdminAllowed = cachedConfig.isPersonalSpaceAllowed();
        }
        return isPersonalSpaceAdminAllowed;
    }

    public boolean isGroupActionsPermitted()
    {
        // Same pattern as the flag getters below: read the cached config on each call, returning
        // false when none is cached.
        boolean isGroupActionsPermitted = false;
        ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            isGroupActionsPermitted = cachedConfig.isGroupActionsPermitted();
        }
        return isGroupActionsPermitted;
    }

    public boolean isRemoveUserFromPermGrpPerm()
    {
        boolean isRemoveUserFromPermGrpPerm = false;
        ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            isRemoveUserFromPermGrpPerm = cachedConfig.isRemoveUserFromPermGrpPerm();
        }
        return isRemoveUserFromPermGrpPerm;
    }

    public boolean isGroupAddRemovePermitted()
    {
        boolean isGroupAddRemovePermitted = false;
        ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            isGroupAddRemovePermitted = cachedConfig.isGroupAddRemovePermitted();
        }
        return isGroupAddRemovePermitted;
    }

	public boolean isGroupRenamePermitted()
	{
		boolean isGroupRenamePermitted = false;
		ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		if (cachedConfig != null)
		{
			isGroupRenamePermitted = cachedConfig.isGroupRenamePermitted();
		}
		return isGroupRenamePermitted;
	}
	/**
	 * Returns whether renaming a group globally is permitted.
	 */
	public boolean isRenameGlobalPermitted()
	{
		boolean isRenameGlobalPermitted = false;
		ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		if (cachedConfig != null)
		{
			isRenameGlobalPermitted = cachedConfig.isRenameGlobalPermitted();
		}
		return isRenameGlobalPermitted;
	}

	public String getCleanSpacePermsSelected()
	{
		// Returns null when no config is cached; otherwise the stored selection string as kept in
		// the config.
		String cleanSpacePermsSelected = null;
		ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		if (cachedConfig != null)
		{
			cleanSpacePermsSelected = cachedConfig.getCleanSpacePermsSelected();
		}
		return cleanSpacePermsSelected;
	}

	public String getCleanPagePermsSelected()
	{
		String cleanPagePermsSelected = null;
		ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		if (cachedConfig != null)
		{
			cleanPagePermsSelected = cachedConfig.getCleanPagePermsSelected();
		}
		return cleanPagePermsSelected;
	}

    /**
     * Group action permission for dialogs; uses the global group actions setting.
     */
    public boolean isDlgGrpActPerm()
    {
        // Reads the same config flag as isGroupActionsPermitted.
        boolean isGroupActionsPermitted = false;
        ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            isGroupActionsPermitted = cachedConfig.isGroupActionsPermitted();
        }
        return isGroupActionsPermitted;
    }

    public boolean isHideUserOperations()
    {
        boolean isHideUserOperations = false;
        ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            isHideUserOperations = cachedConfig.isHideUserOperations();
        }
        return isHideUserOperations;
    }

    public boolean isLdapDirectories()
    {
        boolean isLdapDirectories = false;
        ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            String ldapDirectories = cachedConfig.getExtLdapDirectories();
            // If any value exists
            if (ldapDirectories != null && !ldapDirectories.trim().isEmpty())
            {
                isLdapDirectories = true;
            }
        }
        return isLdapDirectories;
    }

    public boolean isHideGroupOperations()
    {
        boolean isHideGroupOperations = false;
        ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            isHideGroupOperations = cachedConfig.isHideGroupOperations();
        }
        return isHideGroupOperations;
    }

    public boolean isAllowSpcAdminDeleteAudits()
    {
        boolean isAllowSpcAdminDeleteAudits = false;
        ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            // Backed by the config's isAllowAdminDeleteAudits flag.
            isAllowSpcAdminDeleteAudits = cachedConfig.isAllowAdminDeleteAudits();
        }
        return isAllowSpcAdminDeleteAudits;
    }

	public boolean isGroupPageProcessing()
	{
		boolean isGroupPageProcessing = false;
		ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		if (cachedConfig != null)
		{
		    isGroupPageProcessing = cachedConfig.isGroupPageProcessing();
		}
		return isGroupPageProcessing;
	}

	public boolean isUserPageProcessing()
	{
		boolean isUserPageProcessing = false;
		ICSUMCachedConfig cachedConfig = this.fCacheManager.getCachedConfig();
		if (cachedConfig != null)
		{
			isUserPageProcessing = cachedConfig.isUserPageProcessing();
		}
		return isUserPageProcessing;
	}


    protected final boolean isLicenseValid()
    {
        boolean valid = false;
        try
        {
            // Valid only when a license exists and carries no error. Unlike the config action,
            // this check has no LDAP upgrade side effect.
            if (this.fLicenseManager.getLicense().isDefined())
            {
                PluginLicense license = (PluginLicense) this.fLicenseManager.getLicense().get();
            	if (!license.getError().isDefined())
                {
                    valid = true;
                }
            }
        }
        catch (Exception e)
        {
            // Only the exception message is logged, not the stack trace.
            LOG.error("Unhandled Exception: " + e.getLocalizedMessage());
            valid = false;
        }
        return valid;
    }

    public boolean isNotLicensed()
    {
        // Inverse of isLicenseValid for templates that need the negated test.
        return !isLicenseValid();
    }

    public final String getLicenseError()
    {
        // Result is null for a valid license, "Not Installed" when none exists, the license error
        // text, or the exception message when reading fails.
        String msg = null;
        try
        {
            if (this.fLicenseManager.getLicense().isDefined())
            {
                PluginLicense license = (PluginLicense) this.fLicenseManager.getLicense().get();
                if (license.getError().isDefined())
                {
                    msg = ((LicenseError) license.getError().get()).toString();
                }
            }
            else
            {
                msg = "Not Installed";
            }

        }
        catch (Exception e)
        {
            msg = e.getLocalizedMessage();
        }
        return msg;
    }

    public String formatDate(Timestamp t)
    {
        return getDateFormatter().formatDateTime(t);
    }

    public UIConfigBean getConfig()
    {
        // A new bean is built on every call from whatever config the cache currently holds.
        return new UIConfigBean(this.fCacheManager.getCachedConfig());
    }

    public String getNulled(String value)
    {
        // Trims the value and maps blank to null. Example: " x " gives "x", and "" gives null.
        if (value != null)
        {
            value = value.trim();
            if (value.length() == 0)
            {
                value = null;
            }
        }
        return value;
    }
}
