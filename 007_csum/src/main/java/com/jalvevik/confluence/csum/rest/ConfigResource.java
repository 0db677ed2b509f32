/*
 * A JAX-RS resource under /config that lets the admin UI read and write the plugin's group, user
 * and general settings, search group names, list user directories and check a regular expression.
 * Every handler first calls the inherited isTokenInvalid on the request and returns 401 before
 * doing any work. The read handlers copy values from the configuration held by ICSUMCacheManager
 * into a response bean. The write handlers validate through AdminConfigService and persist through
 * ICSUMActiveObjectService only when validation yields no errors.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.plugins.rest.common.security.RequiresXsrfCheck;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.rest.beans.GroupSearchResult;
import com.jalvevik.confluence.csum.rest.beans.UserDirectorySearchResult;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGeneralBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGroupBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigUserBean;
import com.jalvevik.confluence.csum.service.AdminConfigService;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriUtils;

/**
 * Class-level annotations apply to every endpoint below: licensed Confluence access is required,
 * and the handlers stay reachable in read-only access mode.
 */
@ReadOnlyAccessAllowed
@Path("/config")
@RequiresLicensedConfluenceAccess
public class ConfigResource extends AbstractCSUMRestResource {

	private CrowdService fCrowdSvc;
	private transient CrowdDirectoryService fCrowdDirectoryService;
	private ICSUMActiveObjectService fAos;
	private ICSUMCacheManager fCacheManager;
	private AdminConfigService fAdminConfigService;

	private static final Logger LOG = LoggerFactory.getLogger(ConfigResource.class);
	/**
	 * Charset name passed to UriUtils.decode for the query values that are decoded again here.
	 */
	private static final String UTF_8 = "UTF-8";

	public ConfigResource(ICSUMCacheManager cacheManager,
	                      CrowdDirectoryService crowdDirectoryService,
	                      CrowdService crowdService,
	                      XsrfTokenService tokenService,
	                      ICSUMActiveObjectService aos,
	                      CSUMPermissionUtil permissionUtil,
	                      SpaceManager spaceManager,
	                      PermissionManager permissionManager,
	                      AdminConfigService adminConfigService) {
		// The cache manager goes to the superclass and is also kept in fCacheManager, which the
		// read handlers use to fetch the config.
		super(spaceManager, permissionUtil, tokenService, permissionManager, cacheManager);
		this.fCrowdDirectoryService = crowdDirectoryService;
		this.fCrowdSvc = crowdService;
		this.fAos = aos;
		this.fCacheManager = cacheManager;
		this.fAdminConfigService = adminConfigService;
	}

	@RequiresXsrfCheck
	@GET
	@Path("/getGroupConfig")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getGroupConfig(@Context HttpServletRequest hsr, @QueryParam("atl_token") String atlToken) {
		// The token check runs before the cache is touched, so an invalid token gets a bare 401
		// with no body.
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// Values come from the cached configuration, not from the active-object store that
		// setGroupConfig writes to.
		ICachedConfig config = fCacheManager.getCachedConfig();

		// The arguments are positional, so their order must match the AdminConfigGroupBean
		// constructor; swapping two booleans or the two ID limits compiles but sends wrong values.
		AdminConfigGroupBean adminConfigGroupBean = new AdminConfigGroupBean(
		    config.isGroupActionsPermitted(),
		    config.isGroupAddRemovePermitted(),
		    config.isDlgGrpActPerm(),
		    config.getShowGroupInformation(),
		    config.getGroupPrefixPattern(),
		    config.getGroupSuffixPattern(),
		    config.getGroupNameRegexp(),
		    config.isIgnorePermissionCheck(),
		    config.getMaxUserIDsLimit(),
		    config.getMaxGroupIDsLimit(),
		    config.isHideGroupOperations(),
		    config.isHideUserOperations(),
		    config.isGroupPageProcessing(),
		    config.getBlocklistGroups(),
		    config.isAllowAdminDeleteAudits(),
		    config.isGroupRenamePermitted(),
		    config.isRenameGlobalPermitted(),
		    config.getCleanSpacePermsSelected(),
		    config.getCleanPagePermsSelected()
	    );

		Response result = Response.ok(adminConfigGroupBean).build();
		return result;
	}

	@RequiresXsrfCheck
	@PUT
	@Path("/setGroupConfig")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setGroupConfig(@Context HttpServletRequest hsr,
	                               AdminConfigGroupBean adminConfigGroupBean,
	                               @QueryParam("atl_token") String atlToken) {
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// Validation runs before any write; if the list holds even one message, updateConfigGroup
		// is never called and nothing is saved.
		List<String> errors = fAdminConfigService.validateConfigGroupData(adminConfigGroupBean);
		Response result;
		if (errors.isEmpty()) {
			fAos.updateConfigGroup(adminConfigGroupBean);
			result = Response.ok().build();
		} else {
			// Rejection is also sent with status 200, so clients tell the outcomes apart by the
			// body: empty means saved, a JSON list of messages means rejected.
			result = Response.ok(errors).build();
		}

		return result;
	}

	@RequiresXsrfCheck
	@GET
	@Path("/getUserConfig")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUserConfig(@Context HttpServletRequest hsr, @QueryParam("atl_token") String atlToken) {
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		// Read from the same cached config as getGroupConfig; only the user-related values are
		// copied into this bean.
		ICachedConfig config = fCacheManager.getCachedConfig();

		// Ten positional arguments whose order must follow the AdminConfigUserBean constructor.
		AdminConfigUserBean adminConfigUserBean = new AdminConfigUserBean(
		    config.isRemoveUserFromPermGrpPerm(),
		    config.getDisabledUserHandling(),
		    config.getGroupFilter(),
		    config.getGroupFilterBehavior(),
		    config.getAutoJoinGroups(),
		    config.isUserSearchEnabled(),
		    config.getUserDirectories(),
		    config.isCreateUsersEnabled(),
		    config.getFullNameFormat(),
		    config.isUserPageProcessing()
		);

		Response result = Response.ok(adminConfigUserBean).build();
		return result;
	}

	@RequiresXsrfCheck
	@PUT
	@Path("/setUserConfig")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setUserConfig(@Context HttpServletRequest hsr,
	                              AdminConfigUserBean adminConfigUserBean,
	                              @QueryParam("atl_token") String atlToken) {
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// Same validate-then-persist pattern as setGroupConfig: the user settings are written only
		// when the error list is empty, otherwise the messages go back with status 200.
		List<String> errors = fAdminConfigService.validateConfigUserData(adminConfigUserBean);
		Response result;
		if (errors.isEmpty()) {
			fAos.updateConfigUser(adminConfigUserBean);
			result = Response.ok().build();
		} else {
			result = Response.ok(errors).build();
		}

		return result;
	}

	@RequiresXsrfCheck
	@GET
	@Path("/getGeneralConfig")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getGeneralConfig(@Context HttpServletRequest hsr, @QueryParam("atl_token") String atlToken) {
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		ICachedConfig config = fCacheManager.getCachedConfig();

		// Only three values make up the general settings: whether personal spaces are allowed,
		// whether the plugin is marked down, and the message shown when it is.
		AdminConfigGeneralBean adminConfigGeneralBean = new AdminConfigGeneralBean(
		    config.isPersonalSpaceAllowed(),
		    config.isPluginDown(),
		    config.getPluginDownMsg()
		);

		Response result = Response.ok(adminConfigGeneralBean).build();
		return result;
	}

	@RequiresXsrfCheck
	@PUT
	@Path("/setGeneralConfig")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setGeneralConfig(@Context HttpServletRequest hsr,
	                                 AdminConfigGeneralBean adminConfigGeneralBean,
	                                 @QueryParam("atl_token") String atlToken) {
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// Same pattern again: validate, then persist only when no errors came back.
		List<String> errors = fAdminConfigService.validateConfigGeneralData(adminConfigGeneralBean);
		Response result;
		if (errors.isEmpty()) {
			fAos.updateConfigGeneral(adminConfigGeneralBean);
			result = Response.ok().build();
		} else {
			result = Response.ok(errors).build();
		}

		return result;
	}

	@RequiresXsrfCheck
	@GET
	@Path("/searchgroups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchGroups(@Context HttpServletRequest hsr, @QueryParam("input") String input, @QueryParam("atl_token") String atlToken) {
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// JAX-RS already decodes query parameters, so this is a second decoding pass; for example,
		// a value received as "%2541" is turned into "%41" by JAX-RS and then into "A" here.
		input = UriUtils.decode(input, UTF_8);

		List<String> groupNames = new ArrayList<String>();
		// The base query covers every group; the name restriction and the result cap are added on
		// the next line.
		QueryBuilder.PartialEntityQuery<Group> allGroupsQuery = QueryBuilder.queryFor(Group.class, EntityDescriptor.group());
		// The match is a substring of the group name, and at most 15 names come back; for input
		// "dev", both "devops" and "confluence-developers" can match, and only the first 15 hits
		// that Crowd returns are listed.
		for (Group group : fCrowdSvc.search(allGroupsQuery.with(new TermRestriction<String>(GroupTermKeys.NAME, MatchMode.CONTAINS, input)).returningAtMost(15))) {
			groupNames.add(group.getName());
		}

		GroupSearchResult result = new GroupSearchResult();
		result.setGroups(groupNames);
		return Response.ok(result).build();
	}

	@RequiresXsrfCheck
	@GET
	@Path("/searchUserDirectories")
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchUserDirectories(@Context HttpServletRequest hsr, @QueryParam("atl_token") String atlToken) {
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		List<String> userDirectories = new ArrayList<String>();
		// Every directory name is returned, with no filtering or cap, in the order
		// findAllDirectories yields them.
		for (Directory directory : fCrowdDirectoryService.findAllDirectories()) {
			userDirectories.add(directory.getName());
		}

		UserDirectorySearchResult result = new UserDirectorySearchResult();
		result.setUserDirectories(userDirectories);
		return Response.ok(result).build();
	}

	@RequiresXsrfCheck
	@GET
	@Path("/isRegExpValid")
	public Response isRegExpValid(@Context HttpServletRequest hsr,
	                              @QueryParam("regExp") String regExp,
	                              @QueryParam("atl_token") String atlToken) {
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// The pattern is decoded before validation, so escaped characters such as "%5C" reach the
		// validator as the characters they encode.
		String decodedRegExp = UriUtils.decode(regExp, UTF_8);
		boolean valid = fAdminConfigService.isRegExpValid(decodedRegExp);

		// The check's outcome is carried only in the body as true or false; an invalid pattern
		// still yields status 200.
		return Response.ok(valid).build();
	}
}
