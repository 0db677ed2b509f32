/*
 * Base Struts action for the global configuration screens: it admits a user only while the plugin
 * license is valid and the user is a Confluence or system administrator, and it gives page
 * templates helpers for dates, space names, avatars and URL encoding. Collaborators arrive through
 * setters. setCSUMPermissionUtil must run before any license method, because fLicenseManager is
 * taken from the util it receives. The configuration entity is loaded from the active-object
 * service on first use and then kept for the life of the action instance. doDefault and execute
 * both answer "input" when isPermitted holds and "error" otherwise.
 */
package com.jalvevik.confluence.csum.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

@ReadOnlyAccessAllowed
public class AbstractCSUMConfigAction extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LogManager.getLogger(AbstractCSUMConfigAction.class);
    /**
     * Maps space key to display name and is read by getResultSpaceKeys and getResultSpaceName; as
     * a HashMap, its key order is unspecified.
     */
    Map<String, String> fResultSpaceKeyMap = new HashMap<>();
    protected PermissionManager fPermissionManager;
    private PluginLicenseManager fLicenseManager;
	private SpaceManager fSpaceManager;
	public ICSUMActiveObjectService fAos;
	private CSUMConfigEntity fConfig;
	private UserManager fUserManager;
	
	public AbstractCSUMConfigAction() {
	}
	
    /**
     * Only the license manager is kept; the util itself is not stored here.
     */
    public void setCSUMPermissionUtil(CSUMPermissionUtil permissionUtil) {
    	this.fLicenseManager = permissionUtil.getPluginLicenseManager();
    }
    
    public void setICSUMActiveObjectService(ICSUMActiveObjectService aos) {
    	this.fAos = aos;
    }
	protected UserManager getUserManager() {
		return this.fUserManager;
	}
	public void setUserManager(UserManager userManager) {
		this.fUserManager = userManager;
	}
	public ICSUMActiveObjectService getAo() {
		return this.fAos;
	}
	
	protected SpaceManager getSpaceManager() {
		return this.fSpaceManager;
	}
	public void setSpaceManager(SpaceManager spaceManager) {
		this.fSpaceManager = spaceManager;
	}
	
    public PermissionManager getPermissionManager() {
        return this.fPermissionManager;
    }
    
	@Override
    public void setPermissionManager(PermissionManager perm)  {
		super.setPermissionManager(perm);
        this.fPermissionManager = perm;
    }
    
    public String doDefault() {
        String ret = "error";
        if (this.isPermitted()) {
            ret = "input";
        }
        return ret;
    }
    @Override
    public String execute() {
        String ret = "error";
        if (this.isPermitted()) {
            ret = "input";
        }
        return ret;
    }
    /**
     * The service is asked once and its answer is reused; if it returns null, every later call
     * asks again.
     */
    public CSUMConfigEntity getConfig() {
    	if (this.fConfig == null) {
    		this.fConfig = this.fAos.getConfig();
    	}
    	return this.fConfig;
    }
    /**
     * The && short-circuits, so the permission manager is never consulted while the license is
     * invalid; either administrator kind is enough.
     */
    public final boolean isPermitted() {
        User u = this.getAuthenticatedUser();
        PermissionManager pm = getPermissionManager();
        return this.isLicenseValid() &&
                (pm.isConfluenceAdministrator(u) || pm.isSystemAdministrator(u));
    }
    
	/**
	 * The message goes straight to the servlet response; its length in characters equals its byte
	 * count only because the text is ASCII, and an IOException is logged rather than rethrown.
	 */
	protected final void handleLicenseError() {
    	HttpServletResponse response = ServletActionContext.getResponse();
    	
    	try {
			String html = "License expiration error...";
			response.setContentType("text/html");
			response.setContentLength(html.length());
			response.getWriter().write(html);
		}
		catch (IOException e) {
			LOG.error("failed to getWriter from javax.servlet.ServletResponse", e);
		}
	}    
    
	protected final void handleUnlicensedError() {
    	HttpServletResponse response = ServletActionContext.getResponse();
    	
    	try {
			String html = "No License installed...";
			response.setContentType("text/html");
			response.setContentLength(html.length());
			response.getWriter().write(html);
		}
		catch (IOException e) {
			LOG.error("failed to getWriter from javax.servlet.ServletResponse", e);
		}
	}    
	/**
	 * Any exception while reading the license, including from a missing manager, is logged and
	 * reported as not installed.
	 */
	public boolean isLicenseInstalled() {
		boolean ret = false;
		try {
			ret = this.fLicenseManager.getLicense().isDefined();
		}
		catch (Exception e) {
			LOG.error("Error getting licence", e);
		}
		return ret;
	}
	/**
	 * Returns null when a license exists without an error; any exception while reading the license
	 * or its error becomes the returned message instead of propagating.
	 */
	public String getLicenseError() { 
		String message = null;
		
		try {
		   PluginLicense license = this.fLicenseManager.getLicense().get();
		   if (license.getError().isDefined()) {
		      try {
				message = license.getError().get().toString();
		      }
		      catch (Exception e) {
		    	  message = "Unable to get the license problem: " + e.getLocalizedMessage();
		      }
		   }
		}
		catch (Exception e) {
	         message = "Unable to 'get' the license: " + e.getLocalizedMessage();
		} 
		return message;
	}
    /**
     * Valid means a license is present and carries no error; any exception is logged and counts as
     * invalid.
     */
    public final boolean isLicenseValid() {
        boolean valid = false;
        try {
            if (this.fLicenseManager.getLicense().isDefined()) {
                PluginLicense license = this.fLicenseManager.getLicense().get();
                if (!license.getError().isDefined()) {
                    valid = true;
                }
            }
        } catch (Exception e) {
            LOG.error("failed to get licence", e);
        }
        return valid;
    }   
    
    public String formatDate(Timestamp t) {
    	// Formatting goes through the action's date formatter; the cast has no effect since t is
    	// already a Timestamp.
    	return getDateFormatter().formatDateTime((Timestamp)t);
    }

    /**
     * @return the resultSpaceKeys
     */
    public String[] getResultSpaceKeys() {      	
    	// The array is sized to the key set, so toArray fills it in place rather than allocating
    	// another.
    	Set<String> keySet = this.fResultSpaceKeyMap.keySet();
    	String [] vals = new String [keySet.size()];
    	
        return keySet.toArray(vals);
    }  
    
    public String getResultSpaceName(String spaceKey) {      
    	
        return this.fResultSpaceKeyMap.get(spaceKey);
    }    
    public String getSpaceAvatarUrl(String spaceKey) {
    	String baseUrl = getGlobalSettings().getBaseUrl();
    	// The absolute URL is the site base URL joined with the logo's relative download path.
    	return baseUrl + this.fSpaceManager.getLogoForSpace(spaceKey).getDownloadPath();
    }
    
    /**
     * Falls back to the key itself when no space matches, so a template always has text to show.
     */
    public String getSpaceName(String spaceKey) {
    	Space space = this.fSpaceManager.getSpace(spaceKey);
    	String ret;
    	if (space != null) {
    		ret = space.getName();
    	}
    	else {
    		ret = spaceKey;
    	}
    	return ret;
    }
    
    public String getUserAvatarUrlByKey(String userkey) {
    	String ret = null;
    	UserAccessor ua = getUserAccessor();
    	ConfluenceUser u = ua.getUserByKey(new UserKey(userkey));
		ProfilePictureInfo userProfilePicture = ua.getUserProfilePicture(u);

		// An external picture is replaced by the default icon path; otherwise the picture's own
		// URI reference is returned.
		if (userProfilePicture.isExternal()) {
            ret = "/images/icons/profilepics/default.png";
		}
		else {
			ret = userProfilePicture.getUriReference();
		}
    	return ret;
    }
    
    /**
     * Same lookup as getUserAvatarUrlByKey, but the user is resolved by username.
     */
    public String getUserAvatarUrlByName(String username) {
    	String ret = null;
    	UserAccessor ua = getUserAccessor();
    	ConfluenceUser u = ua.getUserByName(username);
		ProfilePictureInfo userProfilePicture = ua.getUserProfilePicture(u);

		if (userProfilePicture.isExternal()) {
            ret = "/images/icons/profilepics/default.png";
		}
		else {
			ret = userProfilePicture.getUriReference();
		}
    	return ret;
    }
    public String getBaseUrl() {
    	return getGlobalSettings().getBaseUrl();
    }
    
    public String urlEscapeText(String param) {
    	// The one-argument encode uses the platform default charset, so a space becomes "+".
    	return URLEncoder.encode(param);
    }
    
	public boolean isGroupExists(String groupName) {
		Group aGroup = getUserAccessor().getGroup(groupName);
		
		return aGroup != null;		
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
