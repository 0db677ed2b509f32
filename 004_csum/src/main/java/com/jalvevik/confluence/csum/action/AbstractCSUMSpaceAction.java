/*
 * Base for space-scoped actions: it grants access to system administrators or administrators of
 * the current space while the plugin license is valid, exposes feature flags from the cached
 * configuration, and cleans request parameters. Collaborators arrive through setters, and
 * setCSUMPermissionUtil supplies the license manager every license method uses. Each flag getter
 * reads fCacheManager.getCachedConfig() afresh rather than the active-object service. isNotAllowed
 * adds a separate refusal for personal spaces, whose keys start with "~", unless the configuration
 * allows them.
 */
package com.jalvevik.confluence.csum.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.avatar.AvatarProviderAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ReadOnlyAccessAllowed
public class AbstractCSUMSpaceAction extends AbstractSpaceAction {
	
	private static final long serialVersionUID = -8404731613599051465L;
	private static final Logger LOG = LogManager.getLogger(AbstractCSUMSpaceAction.class);
	protected PermissionManager fPermissionManager;
	protected PluginLicenseManager fLicenseManager;
	protected ICSUMActiveObjectService fAos;
	protected AvatarProviderAccessor fAvatarAccessor;
	protected SpaceManager fSpaceManager;
	protected ICSUMCacheManager fCacheManager;
	protected GroupManager fGroupManager;
	protected UserManager fUserManager;
	protected CSUMPermissionUtil fCsumPermissionUtil;
	
	/**
	 * Keeps both the util and the license manager taken from it.
	 */
	public void setCSUMPermissionUtil(CSUMPermissionUtil permissionUtil) {
		this.fLicenseManager = permissionUtil.getPluginLicenseManager();
		this.fCsumPermissionUtil = permissionUtil;		
	}
	@Override
    public void setSpaceManager(SpaceManager spaceManager) {
        // Forwarded to AbstractSpaceAction so the inherited space lookup works, while a copy stays
        // available to this class.
        super.setSpaceManager(spaceManager);
		this.fSpaceManager = spaceManager;
	}
	
	public void setUserManager(UserManager userManager) {
		this.fUserManager = userManager;
	}
    public void setICSUMActiveObjectService(ICSUMActiveObjectService aos) {
    	this.fAos = aos;
    }

    public void setPermissionManager(PermissionManager pm)  {
		// Stored only locally; isPermitted reads this field.
		this.fPermissionManager = pm;
    }
    
    public void setAvatarProviderAccessor(AvatarProviderAccessor avatarAccessor)  {
		this.fAvatarAccessor = avatarAccessor;
    }
    
    public void setCsumCacheManager(ICSUMCacheManager cacheManager)  {
    	this.fCacheManager = cacheManager;
	}    
    
	public void setGroupManager(GroupManager groupManager) {
		this.fGroupManager = groupManager;
	}
    
    /**
     *  see {@link #cleanParamValue(String, String)} and {@link #getRawParameterValue(Map, String)}
     */
	protected String getUrlDecodedCleanedTrimmedParameterValue(Map paramMap, String param) {
		// Returns null when the parameter is absent, otherwise its first value cleaned, trimmed
		// and URL decoded where possible.
		String value = getRawParameterValue(paramMap, param);
		return cleanParamValue(param, value);
	}
	
	/**
	 * Returns null both for a null key and for a key that matches no user.
	 */
	String getUsernameFromKey(String key) {
		if (key == null) {
			return null;
		}
		ConfluenceUser userByKey = getUserAccessor().getUserByKey(new UserKey(key));
		if (userByKey != null) {
			return userByKey.getName();
		}
		
		return null;
		
	}
	
	/**
	 * Cleans param value from unwanted char sequences and trims it. 
	 * Then it attempts to URL decode it. If successful, returns the decoded string. If unsuccessful, returns the cleaned trimmed string.
	 * @param param parameter name to use in error messages
	 * @param value raw value of a parameter value, not modified in any way.
	 * @return see description above
	 */
	private String cleanParamValue(String param, String value) {
		// Null passes through unchanged; otherwise the value is trimmed, passed through
		// StringUtil.clean and, if not blank, decoded as UTF-8, so "a%20b" becomes "a b", while
		// "100%" fails to decode and is returned as cleaned.
		if (value != null) {
			// first, let's remove /r/n and what not
			value = StringUtil.clean(value.trim()); 
			if (!value.trim().isEmpty()) {
				try {
					value = URLDecoder.decode(value, "UTF-8");
				}
				catch (UnsupportedEncodingException | IllegalArgumentException e) {
					LOG.debug("request parameter '" + (param != null ? param : "null") +
							"' had cleaned up value '" + value + "' which could not be URL decoded", e);
				}
			}
		}
		return value;
	}
	
	/**
	 * Retrieves raw parameter value from paramMap.
	 */
	private String getRawParameterValue(Map paramMap, String param) {
		// Assumes the map holds String arrays, as servlet parameter maps do; only the first value
		// is used, and an empty array counts as absent.
		String [] values = (String []) paramMap.get(param);
		if (values != null && values.length > 0) {		
			return values[0];
		}
		return null;		
	}

    public final boolean isPermitted() {
        boolean permitted = false;
        User u = this.getAuthenticatedUser();
        // Both permission lookups run before the license check; space administration means
        // ADMINISTER on the space this action resolved.
        boolean isSysAdmin = this.fPermissionManager.isSystemAdministrator(u);
        boolean isSpaceAdmin = this.fPermissionManager.hasPermission(u, Permission.ADMINISTER,(Object)this.getSpace());
        if (this.isLicenseValid() && (isSysAdmin || isSpaceAdmin)) {
        	permitted = true;
        }
        return permitted;
    }
    
    /**
     * True means refused: a key such as "~user1" is refused unless personal spaces are enabled in
     * the cached configuration, and every other key, including null, is allowed.
     */
    public boolean isNotAllowed() {
    	boolean isNotAllowed = false;
		String spaceKey = getKey();
		
		if (spaceKey != null && spaceKey.startsWith("~")) {
			if (!isPersonalSpaceAdminAllowed()) {
				LOG.info("Refused to allow " + 
						(getAuthenticatedUser().getName() != null ? getAuthenticatedUser().getName() : "null") +
						" to administer users/groups in personal space " + spaceKey);
				isNotAllowed = true;
			}
		}
		else {
			// non-personal space; all good
			LOG.debug("Space is not a personal space");
		}    	
    	return isNotAllowed;
    }
    
    protected boolean isPersonalSpaceAdminAllowed() {
    	return fCacheManager.getCachedConfig().isPersonalSpaceAllowed();
    }
    
    /**
     * Like the getters that follow, this reads the cached configuration on every call, so a
     * refreshed cache takes effect without a new action.
     */
    public boolean isGroupActionsPermitted() {
    	return fCacheManager.getCachedConfig().isGroupActionsPermitted();
    }    
    public boolean isRemoveUserFromPermGrpPerm() {
    	return fCacheManager.getCachedConfig().isRemoveUserFromPermGrpPerm();
    }
    public boolean isGroupAddRemovePermitted() {
    	return fCacheManager.getCachedConfig().isGroupAddRemovePermitted();
    }
    public boolean isDlgGrpActPerm() {
    	return fCacheManager.getCachedConfig().isDlgGrpActPerm();
    }
    
	public boolean isHideUserOperations() {
		return fCacheManager.getCachedConfig().isHideUserOperations();
	}
	
	public boolean isHideGroupOperations() {
		return fCacheManager.getCachedConfig().isHideGroupOperations();
	}
	
	public boolean isGroupPageProcessing() {
		return fCacheManager.getCachedConfig().isGroupPageProcessing();
	}
	
	public boolean isUserPageProcessing() {
		return fCacheManager.getCachedConfig().isUserPageProcessing();
	}
    
    /**
     * Valid only when a license is present with no error; an exception is logged by message alone,
     * without its stack trace, and treated as invalid.
     */
    protected final boolean isLicenseValid() {
        boolean valid = false;
        try {
            if (this.fLicenseManager.getLicense().isDefined()) {
                PluginLicense license = this.fLicenseManager.getLicense().get();
                valid = !license.getError().isDefined();
            }
        } catch (Exception e) {
            LOG.error("Unhandled Exception: " + e.getLocalizedMessage());
            valid = false;
        }
        return valid;
    }
    
    /**
     * Inverse of isLicenseValid, exposed publicly for templates since that method is protected.
     */
    public boolean isNotLicensed() {
    	return !isLicenseValid();
    }
    
    /**
     * Gives "Not Installed" without a license, null for a license without error, the error text
     * otherwise, or the exception message if reading fails.
     */
    public final String getLicenseError() {
        String msg = null;
        try {
            if (this.fLicenseManager.getLicense().isDefined()) {
                PluginLicense license = this.fLicenseManager.getLicense().get();
                if (license.getError().isDefined()) {
                    msg = license.getError().get().toString();
                }
            } else {
                msg = "Not Installed";
            }
        } catch (Exception e) {
            msg = e.getLocalizedMessage();
        }
        return msg;
    }   
    
    public String formatDate(Timestamp t) {
    	// Uses the action's date formatter; the cast has no effect.
    	return getDateFormatter().formatDateTime((Timestamp)t);
    }
	
	/**
	 * Blank input becomes null and other text is trimmed: "  " gives null and " ab " gives "ab".
	 */
	public String getNulled(String value) {
		if (value != null) {
			value = value.trim();
			if (value.length() == 0) {
				value = null;
			}
		}
		return value;
	}
}
