/*
 * Shared base for the plugin's REST resources. It holds the injected Confluence services and
 * offers guard methods that subclasses call at the start of each endpoint, before doing any work.
 * The guards combine three kinds of check: license validity, the XSRF token on the request, and a
 * permission level (global admin, Confluence or system admin, or admin of a given space).
 * invalidPrefixAndSuffix reads the cached group-name patterns, and getValidSpaceFromKey turns a
 * space key into a Space or an exception.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractCSUMRestResource {
	
	private final SpaceManager fSpaceManager;
	private final CSUMPermissionUtil fCPermissionUtil;
	private final XsrfTokenService fTokenService;
	private final PermissionManager fPermissionManager;
	private final ICSUMCacheManager fCacheManager;
	
	/**
	 * Prefix for log messages; callers append the space key that failed to resolve.
	 */
	public static final String INVALID_SPACE_ERROR = "Invalid Space, could not find Space using spacekey: ";
	
	public AbstractCSUMRestResource(final SpaceManager spaceManager, final CSUMPermissionUtil permissionUtil, final XsrfTokenService tokenService, final PermissionManager permissionManager
			, final ICSUMCacheManager cacheManager)  {
		this.fSpaceManager = spaceManager;
		this.fCPermissionUtil = permissionUtil;
		this.fTokenService = tokenService;
		this.fPermissionManager = permissionManager;	
		this.fCacheManager = cacheManager;
	}
	
	/**
	 * Both checks must pass: license and token through isTokenInvalid, then global admin; the
	 * admin check is skipped once the token check has already failed.
	 */
	protected final boolean isTokenInvalidOrNotGlobalAdmin(final HttpServletRequest hsr) {
		return isTokenInvalid(hsr) || !fCPermissionUtil.isGlobalAdmin();
		
	}
	
	/**
	 * Returns true when the license is not valid, or when token validation yields a defined
	 * result, which the code treats as a failed check. Because of short-circuiting, the token is
	 * not validated once the license check fails.
	 */
	protected final boolean isTokenInvalid(final HttpServletRequest hsr) {
		return !fCPermissionUtil.isLicenseValid() || fTokenService.validate(hsr).isDefined();
	}
	
	/**
	 * Either Confluence administrator or system administrator is enough; no license or token check
	 * happens here.
	 */
	protected final boolean isCurrentUserAdminOrSystemAdmin() {
		final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		return fPermissionManager.isConfluenceAdministrator(currentUser) || fPermissionManager.isSystemAdministrator(currentUser);
	}

	/**
	 * With a non-empty key the caller must be authorized for that space, and an unknown key counts
	 * as unauthorized. With a null or empty key the caller must be a global admin instead. The
	 * token and license checks follow in either case.
	 */
	protected final boolean isUnauthorizedOrBadXsrfToken(final HttpServletRequest hsr, final String spaceKey) {
		boolean isUnauthorized;
		if (spaceKey != null && !spaceKey.isEmpty()) {
			final Space space = fSpaceManager.getSpace(spaceKey);
			isUnauthorized = space == null || !fCPermissionUtil.isAuthorized(space);
		} else {
			isUnauthorized = !fCPermissionUtil.isGlobalAdmin();
		}
		return isUnauthorized || fTokenService.validate(hsr).isDefined() || !fCPermissionUtil.isLicenseValid();
	}
	
	/**
	 * Returns false as soon as either the cached prefix pattern or the suffix pattern is non-null.
	 * Returns true when no cached config exists or when both patterns are null.
	 */
	protected final boolean invalidPrefixAndSuffix() {
		boolean result = true;
		
		final ICachedConfig cachedConfig = fCacheManager.getCachedConfig();
		
		if (cachedConfig != null) {
			final String cachedPrefix = cachedConfig.getGroupPrefixPattern();
			final String cachedSuffix = cachedConfig.getGroupSuffixPattern();
			
			if (cachedPrefix != null || cachedSuffix != null) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * A system administrator is permitted without the license check; a space administrator is
	 * permitted only while the license is valid.
	 */
	protected final boolean isPermitted(final Space space) {
		boolean permitted = false;
		final User u = AuthenticatedUserThreadLocal.get();
		final boolean isSysAdmin = fPermissionManager.isSystemAdministrator(u);
		final boolean isSpaceAdmin = fPermissionManager.hasPermission(u, Permission.ADMINISTER, space);
		if (isSysAdmin || (isSpaceAdmin && fCPermissionUtil.isLicenseValid())) {
			permitted = true;
		}
		return permitted;
	}
	
	/**
	 * Unlike isUnauthorizedOrBadXsrfToken, which folds a missing space into an unauthorized
	 * result, this throws for an empty key or an unknown space so the caller can log and decide
	 * what to do.
	 */
	protected Space getValidSpaceFromKey(String spaceKey) throws InvalidSpaceException {
		if(spaceKey == null || spaceKey.isEmpty()) {
			throw new InvalidSpaceException("SpaceKey was null, unable to find a space without a given spacekey");
		}
		Space space = fSpaceManager.getSpace(spaceKey);
		if(space != null) {
			Space ret = space;
			return ret;
		} else {
			throw new InvalidSpaceException("Bad Space Key despite passing Resource SpaceKey checks, using key: " + spaceKey);
		}
	}
}
