/*
 * Provides the shared checks that REST endpoints run before doing work. Each authenticate method
 * first checks the license, then runs a chain of checks and returns a RequestAuthenticationBean.
 * The bean is marked authenticated with status 200 only when every check passes; otherwise it
 * carries the reason for the first check that failed. The admin path checks the XSRF token, then
 * admin rights for a space key or globally, then the read-only access mode; the public path skips
 * the token and takes a Space directly. Helpers resolve space keys, turn string arrays into
 * Select2 options and clamp page sizes.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.beans.Select2ResponseBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCSUMRestResource
{
    /**
     * Each endpoint passes one of these to say whether it may still run while read-only access
     * mode is on; a null value is treated the same as deny.
     */
    protected enum READ_ONLY_MODE_ACCESS
    {
        allow,
        deny
    }

    /**
     * These services are set once by the constructor and shared by every check below; none of them
     * is null-checked here.
     */
    private final SpaceManager fSpaceManager;
    private final CSUMPermissionUtil fCPermissionUtil;
    private final XsrfTokenService fTokenService;
    private final ICSUMCacheManager fCacheManager;
    private final AccessModeService fAccessModeService;

    /**
     * Abstract endpoint that provides bindings with the correct services and dependencies needed to properly authorize and authenticate.
     *
     * @param spaceManager
     * @param permissionUtil
     * @param tokenService
     * @param cacheManager
     * @param accessModeService
     */
    public AbstractCSUMRestResource(final SpaceManager spaceManager, final CSUMPermissionUtil permissionUtil, final XsrfTokenService tokenService,
            final ICSUMCacheManager cacheManager, final AccessModeService accessModeService)
    {
        fSpaceManager = spaceManager;
        fCPermissionUtil = permissionUtil;
        fTokenService = tokenService;
        fCacheManager = cacheManager;
        fAccessModeService = accessModeService;
    }

    /**
     * Checks whether the request carries a valid XSRF token.
     *
     * @param hsr {@link HttpServletRequest}
     * @return true if the token is valid
     */
    protected final boolean isTokenValid(final HttpServletRequest hsr)
    {
        return fTokenService.hasValidToken(hsr);
    }

    /**
     * Checks the Cached Config to see whether a group prefix and or suffix for the plugin are configured
     *
     * @return true if neither a Prefix nor a Suffix is configured
     */
    protected final boolean invalidPrefixAndSuffix()
    {
        // Starts true so that a missing cached config counts as unconfigured; only null counts as
        // unset, so a non-null prefix or a non-null suffix alone makes the result false.
        boolean result = true;

        final ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
        if (cachedConfig != null)
        {
            final String cachedPrefix = cachedConfig.getGroupPrefixPattern();
            final String cachedSuffix = cachedConfig.getGroupSuffixPattern();

            if (cachedPrefix != null || cachedSuffix != null)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Used by endpoints that already hold a Space. Unlike the admin path it does no XSRF check.
     * Without a valid license the bean only carries INVALID_LICENSE_MESSAGE and is not marked
     * authenticated.
     */
    protected final RequestAuthenticationBean authenticateEndpointForPublicApi(final Space space, final READ_ONLY_MODE_ACCESS readOnlyModeAccess)
    {
        RequestAuthenticationBean rab = null;

        if (fCPermissionUtil.isLicenseValid())
        {
            rab = validatePublicAccess(space, readOnlyModeAccess);
        }
        else
        {
            rab = new RequestAuthenticationBean();
            rab.setRejectReason(INVALID_LICENSE_MESSAGE);
        }

        return rab;
    }

    /**
     * Validates that the user is a global or space admin, then that the method is accessible in the current access mode.
     *
     * @param space the Space to check
     * @return bean that describes pass / fail
     */
    private RequestAuthenticationBean validatePublicAccess(final Space space, final READ_ONLY_MODE_ACCESS readOnlyModeAccess)
    {
        final RequestAuthenticationBean rab = new RequestAuthenticationBean();

        // Both lookups always run, and either global admin or authorization on the given space is
        // enough to pass.
        final boolean isSysAdmin = fCPermissionUtil.isGlobalAdmin();
        final boolean isSpaceAdmin = fCPermissionUtil.isAuthorized(space);
        final boolean isAdmin = (isSysAdmin || isSpaceAdmin);

        // Admin rights are checked before the access mode, so during read-only mode a non-admin
        // still gets INVALID_ADMIN_MESSAGE rather than READ_ONLY_MESSAGE.
        if (isAdmin)
        {
            if (isMethodAccessibleInCurrentMode(readOnlyModeAccess))
            {
                rab.setIsAuthenticated(true);
                rab.setResponseCode(Response.Status.OK.getStatusCode());
            }
            else
            {
                rab.setRejectReason(READ_ONLY_MESSAGE);
            }
        }
        else
        {
            rab.setRejectReason(INVALID_ADMIN_MESSAGE);
        }

        return rab;
    }

    protected final boolean isMethodAccessibleInCurrentMode(final READ_ONLY_MODE_ACCESS readOnlyModeAccess)
    {
        boolean isMethodAccessibleInMode = true;
        // Only read-only mode can block a call. Outside it every call passes; inside it only allow
        // passes, so both deny and null are rejected.
        if (fAccessModeService.isReadOnlyAccessModeEnabled() && (readOnlyModeAccess == null || readOnlyModeAccess == READ_ONLY_MODE_ACCESS.deny))
        {
            isMethodAccessibleInMode = false;
        }

        return isMethodAccessibleInMode;
    }

    /**
     * Same license gate as the public path, but it works from a raw space key and the request. It
     * is meant for calls from the plugin's own UI, which must carry an XSRF token.
     */
    protected final RequestAuthenticationBean authenticateEndpointForAdmin(final HttpServletRequest hsr, final String spaceKey,
            final READ_ONLY_MODE_ACCESS readOnlyModeAccess)
    {
        RequestAuthenticationBean rab = null;

        if (fCPermissionUtil.isLicenseValid())
        {
            rab = validateInternalAccess(hsr, spaceKey, readOnlyModeAccess);
        }
        else
        {
            rab = new RequestAuthenticationBean();
            rab.setRejectReason(INVALID_LICENSE_MESSAGE);
        }

        return rab;
    }

    /**
     * Performs the XSRF validation first, then validates that the user is an admin,
     * then that the method is accessible in the current access mode.
     *
     * @param spaceKey valid Space Key (when blank is global)
     * @return bean that describes pass / fail
     */
    private RequestAuthenticationBean validateInternalAccess(final HttpServletRequest hsr, final String spaceKey,
            final READ_ONLY_MODE_ACCESS readOnlyModeAccess)
    {
        final RequestAuthenticationBean rab = new RequestAuthenticationBean();

        // The token is checked first, so a request without a valid token gets
        // INVALID_TOKEN_MESSAGE even when the user is also not an admin or the mode is read-only.
        if (isTokenValid(hsr))
        {
            final boolean isAdmin = isValidAdmin(spaceKey);
            if (isAdmin)
            {
                if (isMethodAccessibleInCurrentMode(readOnlyModeAccess))
                {
                    rab.setIsAuthenticated(true);
                    rab.setResponseCode(Response.Status.OK.getStatusCode());
                }
                else
                {
                    rab.setRejectReason(READ_ONLY_MESSAGE);
                }
            }
            else
            {
                rab.setRejectReason(INVALID_ADMIN_MESSAGE);
            }
        }
        else
        {
            rab.setRejectReason(INVALID_TOKEN_MESSAGE);
        }

        return rab;
    }

    /**
     * Backend authorization logic. Will perform a global permission check if the space key is blank / null
     */
    private boolean isValidAdmin(final String spaceKey)
    {
        boolean isAdmin = false;

        // A null or empty key means a global check only; being a space admin of some space does
        // not count here.
        if (spaceKey == null || spaceKey.isEmpty())
        {
            isAdmin = fCPermissionUtil.isGlobalAdmin();
        }
        else
        {
            // A key that matches no space gives false here instead of an exception, so the caller
            // sees INVALID_ADMIN_MESSAGE for an unknown space.
            final Space space = fSpaceManager.getSpace(spaceKey);
            isAdmin = (space != null && fCPermissionUtil.isAuthorized(space));
        }

        return isAdmin;
    }

    /**
     * Never returns null. A null or empty key, and a key with no matching space, both raise
     * InvalidSpaceException; in the second case the message includes the key.
     */
    protected Space getValidSpaceFromKey(final String spaceKey) throws InvalidSpaceException
    {
        if (spaceKey == null || spaceKey.isEmpty())
        {
            throw new InvalidSpaceException("SpaceKey was null, unable to find a space without a given spacekey");
        }
        else
        {
            final Space space = fSpaceManager.getSpace(spaceKey);
            if (space != null)
            {
                return space;
            }
            else
            {
                throw new InvalidSpaceException("Bad Space Key despite passing Resource SpaceKey checks, using key: " + spaceKey);
            }
        }
    }

    /**
     * Each string becomes one option whose id and text are both that string, keeping the array's
     * order and any duplicates. Null or empty input gives an empty list rather than null.
     */
    protected List<Select2ResponseBean> getSelect2OptionsForArray(final String[] array)
    {
        final List<Select2ResponseBean> responseBeans = new ArrayList<>();
        if (array != null && array.length > 0)
        {
            for (final String aItem : array)
            {
                responseBeans.add(new Select2ResponseBean(aItem, aItem));
            }
        }
        return responseBeans;
    }

    public int getMaxGroupRetrievalSize(final int pageSize)
    {
        // Clamps a requested page size into the range 1 to 100. For example, 50 stays 50 and 250
        // becomes 100, while 0 or -5 falls back to this default of 10.
        int maxGroupRetrieve = 10;

        if (pageSize > 0 && pageSize <= 100)
        {
            maxGroupRetrieve = pageSize;
        }
        else if (pageSize > 100)
        {
            maxGroupRetrieve = 100;
        }

        return maxGroupRetrieve;
    }

    /**
     * These are reject reasons placed in authentication beans and logs; INVALID_SPACE_ERROR is
     * used as a prefix with the space key appended.
     */
    public static final String INVALID_SPACE_ERROR = "Invalid Space, could not find Space using spacekey: ";
    public static final String INVALID_TOKEN_MESSAGE = "Invalid XSRF: Request not authenticated";
    public static final String INVALID_ADMIN_MESSAGE = "Authenticated User lacks valid permissions";
    public static final String INVALID_LICENSE_MESSAGE = "Instance lacks valid CSUM license";
    public static final String READ_ONLY_MESSAGE = "Access to this request is blocked during 'Read Only' mode";
}
