/*
 * Base Struts action for the plugin's global configuration pages. It keeps the services that
 * Confluence injects through setters, and gives templates helpers for dates, URLs, avatars, space
 * names and a config bean read from the cache. Access is granted by isPermitted only when the
 * plugin license is valid and the user is a Confluence or system administrator. Each successful
 * license check also runs encryptLdapConfigEntities, so showing or submitting a page can start the
 * LDAP config encryption upgrade.
 */
package com.jalvevik.confluence.csum.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.Group;
import com.atlassian.user.UserManager;
import com.jalvevik.confluence.csum.action.beans.UIConfigBean;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.ldap.LdapConfigEncryptionUpgrader;
import com.jalvevik.confluence.csum.service.ResourceBundleMessageSourceExtension;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedEncryptionStatus;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Timestamp;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractCSUMConfigAction extends ConfluenceActionSupport
{
	private static final long						serialVersionUID			= 1L;
	private static final Logger						LOG							= LoggerFactory.getLogger(AbstractCSUMConfigAction.class);
	/**
	 * Services are transient so they stay out of the action's serialized state. Each is set by its
	 * setter before the action runs.
	 */
	protected transient PermissionManager			fPermissionManager;
	protected transient ICSUMActiveObjectService	fAos;
	protected transient ICSUMCacheManager			fCacheManager;
	/**
	 * Set only through setCSUMPermissionUtil. If that setter never ran, the license calls below
	 * throw, and their catch blocks turn this into "not installed" or "not valid".
	 */
	private transient PluginLicenseManager			fLicenseManager;
	private transient SpaceManager					fSpaceManager;
	private transient UserManager					fUserManager;
	private transient ResourceBundleMessageSourceExtension	fResourceBundleMessageSourceExtension;
	protected transient UserAccessor				fUserAccessor;
	/**
	 * Server id is cached lazily by getServerId. It stays null until a lookup succeeds.
	 */
	private String									fServerId;

	/**
	 * Only the license manager is taken from the utility; the utility itself is not kept.
	 */
	public void setCSUMPermissionUtil(final CSUMPermissionUtil permissionUtil)
	{
		this.fLicenseManager = permissionUtil.getPluginLicenseManager();
	}

	public void setICSUMActiveObjectService(final ICSUMActiveObjectService aos)
	{
		this.fAos = aos;
	}

	public void setICSUMCacheManager(final ICSUMCacheManager cacheManager)
	{
		this.fCacheManager = cacheManager;
	}

	protected UserManager getUserManager()
	{
	    return fUserManager;
	}

	/**
	 * @param userManager
	 *            the userManager to set
	 */
	public void setUserManager(final UserManager userManager)
	{
        this.fUserManager = userManager;
	}

	protected ResourceBundleMessageSourceExtension getResourceBundleMessageSourceExtension() {
		return fResourceBundleMessageSourceExtension;
	}

	public void setResourceBundleMessageSourceExtension(final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension) {
		fResourceBundleMessageSourceExtension = resourceBundleMessageSourceExtension;
	}

	public ICSUMActiveObjectService getAo()
	{
		return this.fAos;
	}


	protected SpaceManager getSpaceManager()
	{
	    return this.fSpaceManager;
	}

    public void setSpaceManager(SpaceManager spaceManager)
	{
        this.fSpaceManager = spaceManager;
	}

	public PermissionManager getPermissionManager()
	{
	    return fPermissionManager;
	}

	@Override
	public void setPermissionManager(PermissionManager perm)
	{
		// Stored both in the superclass and locally, so getPermissionManager and isPermitted use
		// the same instance as the framework.
		super.setPermissionManager(perm);
		this.fPermissionManager = perm;
	}

	@Override
	public void setUserAccessor(UserAccessor userAccessor)
	{
		super.setUserAccessor(userAccessor);
		this.fUserAccessor = userAccessor;
	}


	/**
	 * Default entry point: the literal "error" result when isPermitted fails, otherwise INPUT so
	 * the form is rendered.
	 */
	public String doDefault()
	{
        String ret = "error";
        if (isPermitted())
        {
            ret = ConfluenceActionSupport.INPUT;
        }
        return ret;
	}

	/**
	 * Applies the same gate as doDefault. Subclasses override this for real processing.
	 */
	public String execute()
	{
        String ret = "error";
        if (isPermitted())
        {
            ret = ConfluenceActionSupport.INPUT;
        }
        return ret;
	}

    public final boolean isPermitted()
    {
        ConfluenceUser u = this.getAuthenticatedUser();
        PermissionManager pm = this.getPermissionManager();

        // Short-circuit order matters: the license is checked first, and that check may run the
        // LDAP upgrade. The admin checks run only when the license is valid.
        return isLicenseValid() && (pm.isConfluenceAdministrator(u) || pm.isSystemAdministrator(u));
    }

    /**
     * Writes a license expiration message to the response.
     */
    protected final void handleLicenseError()
    {
        HttpServletResponse response = ServletActionContext.getResponse();
        try
        {
            String html = "License expiration error...";
            response.setContentType("text/html");
            // String.length counts chars, which equals the byte count only because this message is
            // plain ASCII.
            response.setContentLength(html.length());
            response.getWriter().write(html);
        }
        catch (IOException e)
        {
            LOG.error("failed to getWriter from javax.servlet.ServletResponse", e);
        }
    }

    /**
     * Writes a missing license message to the response.
     */
    protected final void handleUnlicensedError()
    {
        HttpServletResponse response = ServletActionContext.getResponse();
        try
        {
            String html = "No License installed...";
            response.setContentType("text/html");
            response.setContentLength(html.length());
            response.getWriter().write(html);
        }
        catch (IOException e)
        {
            LOG.error("failed to getWriter from javax.servlet.ServletResponse", e);
        }
    }

	public boolean isLicenseInstalled()
	{
		boolean ret = false;
		try
		{
			// Any failure while reading the license, including an unset license manager, is logged
			// and reported as not installed.
			ret = fLicenseManager.getLicense().isDefined();
		}
		catch (Exception e)
		{
			LOG.error("Error getting licence", e);
		}
		return ret;
	}

	public String getLicenseError()
	{
		// Result is null when a license exists and has no error. Otherwise it is the error text,
		// or a message carrying the exception text when reading fails.
		String message = null;
		try
        {
            PluginLicense license = (PluginLicense) this.fLicenseManager.getLicense().get();
            if (license.getError().isDefined())
            {
                try
                {
                    message = ((LicenseError) license.getError().get()).toString();
                }
                catch (Exception e)
                {
                    message = "Unable to get the license problem: " + e.getLocalizedMessage();
                }

            }
        }
        catch (Exception e)
        {
            message = "Unable to 'get' the license: " + e.getLocalizedMessage();
        }
		return message;
	}

	public final boolean isLicenseValid()
    {
	    boolean valid = false;
	    try
        {
	        if (this.fLicenseManager.getLicense().isDefined())
	        {
	            PluginLicense license = (PluginLicense) this.fLicenseManager.getLicense().get();
	            if (!license.getError().isDefined())
	            {
	                // The flag is set before the upgrade runs, so an exception from
	                // encryptLdapConfigEntities is logged by the catch below and the license still
	                // counts as valid.
	                valid = true;
	                encryptLdapConfigEntities();
	            }
	        }
        }
        catch (Exception e)
        {
            LOG.error("failed to get licence", e);
        }
        return valid;
	}


	/**
	 * The cached status is trusted only when both flags are true. If either is false it is
	 * invalidated and re-read, because a negative result may be out of date. The upgrade runs only
	 * when the fresh status has shared home access and getSltFileExists is still false. Example:
	 * cached (true, false) is refreshed; if the refresh is still (true, false), upgradeLDAPConfigs
	 * runs. Cached (true, true) skips both the refresh and the upgrade.
	 */
	private void encryptLdapConfigEntities()
	{
	    if (this.fCacheManager != null)
        {
            ICSUMCachedEncryptionStatus encryptionStatus = this.fCacheManager.getCachedEncryptionStatus();
            if (encryptionStatus != null)
            {
                if (!encryptionStatus.getHasSharedHomeAccess() || !encryptionStatus.getSltFileExists())
                {
                    this.fCacheManager.invalidateCachedEncryptionStatus();
                    encryptionStatus = this.fCacheManager.getCachedEncryptionStatus();
                }
                if (encryptionStatus.getHasSharedHomeAccess())
                {
                    if (!encryptionStatus.getSltFileExists())
                    {
                        // The bootstrap manager is looked up from the container by bean name
                        // rather than injected.
                        BootstrapManager bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
                        LdapConfigEncryptionUpgrader ldapUpgradeTask = new LdapConfigEncryptionUpgrader(bootstrapManager, this.fAos, getServerId());
                        ldapUpgradeTask.upgradeLDAPConfigs();
                    }
                }
                else
                {
                    LOG.debug("Unable to gain access to the CSUM shared home folder");
                }
            }
            else
            {
                LOG.debug("Unable to access the cache manager to establish Encryption status");
            }
        }
        else
        {
            LOG.debug("Unable to access the cache manager when running the upgrade task");
        }
	}

    public String formatDate(Timestamp t)
    {
        return getDateFormatter().formatDateTime(t);
    }

    /**
     * @param spaceKey
     * @return abs url of the space logo
     */
    public String getSpaceAvatarUrl(String spaceKey)
    {
        String baseUrl = getGlobalSettings().getBaseUrl();
        // The logo download path is relative, so the configured base URL is prefixed to make it
        // absolute.
        return baseUrl + this.fSpaceManager.getLogoForSpace(spaceKey).getDownloadPath();
    }

    /** just get the public name of the space despite having the key */
    public String getSpaceName(String spaceKey)
    {
        Space space = this.fSpaceManager.getSpace(spaceKey);
        String ret;
        if (space != null)
        {
            ret = space.getName();
        }
        else
        {
            // An unknown key falls back to the key itself, so templates always get displayable
            // text.
            ret = spaceKey;
        }
        return ret; 
    }

	public String getUserAvatarUrlByKey(String userkey)
	{
		String ret = null;
		// The key string is wrapped in a UserKey for the lookup.
		ConfluenceUser u = this.fUserAccessor.getUserByKey(new UserKey(userkey)); 
		ProfilePictureInfo userProfilePicture = fUserAccessor.getUserProfilePicture(u);
		// external pictures fall back to the default image
		if (userProfilePicture.isExternal())
		{
			ret = "/images/icons/profilepics/default.png";
		}
		else
		{
			ret = userProfilePicture.getUriReference(); 
		}
		return ret;
	}

	public String getUserAvatarUrlByName(String username)
	{
		String ret = null;
		ConfluenceUser u = this.fUserAccessor.getUserByName(username); 
		ProfilePictureInfo userProfilePicture = fUserAccessor.getUserProfilePicture(u);
		// external pictures fall back to the default image
		if (userProfilePicture.isExternal())
		{
			ret = "/images/icons/profilepics/default.png";
		}
		else
		{
			ret = userProfilePicture.getUriReference(); 
		}
		return ret;
	}

    public String getBaseUrl()
    {
        return getGlobalSettings().getBaseUrl();
    }

    public String urlEscapeText(String param)
    {
        // The single-argument URLEncoder.encode uses the platform default charset and form
        // encoding, so a space becomes "+".
        return URLEncoder.encode(param);
    }

	public boolean isGroupExists(String groupName)
	{
		Group aGroup = fUserAccessor.getGroup(groupName);
		return (aGroup != null);
	}

    /**
     * Trims the value and maps blank to null. Example: "  a " gives "a", "   " gives null, and
     * null stays null.
     */
    public String getNulled(String value)
    {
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

	public UIConfigBean getConfig()
	{
	    // A new bean is built on every call from whatever config the cache currently holds.
	    return new UIConfigBean(this.fCacheManager.getCachedConfig());
	}

	protected String getServerId()
    {
	    if (this.fServerId == null)
	    {
            SystemInformationService systemInformationService = ComponentLocator.getComponent(SystemInformationService.class);
            // If the service cannot be located, the id stays null and the lookup is retried on the
            // next call.
            if (systemInformationService != null)
            {
                this.fServerId = systemInformationService.getConfluenceInfo().getServerId();
            }
        }
        return this.fServerId;
    }
}
