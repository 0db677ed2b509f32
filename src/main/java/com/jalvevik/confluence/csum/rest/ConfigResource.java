/*
 * Serves the admin configuration screens over REST under /config. GET endpoints read the current
 * settings from the cache manager's cached config and wrap them in a group, user or general bean.
 * PUT endpoints run the matching AdminConfigService validation and write through the Active
 * Objects service only when that validation returns no messages. Helper endpoints look up LDAP
 * configurations by id or by name fragment, search group names through Crowd, list user directory
 * names and check a regular expression. Every endpoint first calls the inherited
 * authenticateEndpointForAdmin with read-only-mode access allowed, and a rejected request gets the
 * bean's status and reason without any service being touched.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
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
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.beans.GroupSearchResult;
import com.jalvevik.confluence.csum.rest.beans.LDAPConfigResponseBean;
import com.jalvevik.confluence.csum.rest.beans.UserDirectorySearchResult;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGeneralBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGroupBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigUserBean;
import com.jalvevik.confluence.csum.service.AdminConfigService;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config")
@LicensedOnly
public class ConfigResource extends AbstractCSUMRestResource {
	
	private CrowdService fCrowdSvc;
	
	private transient CrowdDirectoryService fCrowdDirectoryService;

	private ICSUMActiveObjectService fAos;
	
	private ICSUMCacheManager fCacheManager;
	
	private AdminConfigService fAdminConfigService;

	/** Our log */
	private static final Logger LOG = LoggerFactory.getLogger(ConfigResource.class);
	
	/**
	 * Injected constructor; the shared dependencies go to the superclass for authentication. The
	 * cache manager is also kept here because the GET endpoints read their settings from its
	 * cached config.
	 */
	@Inject
	public ConfigResource(ICSUMCacheManager cacheManager,
			CrowdDirectoryService crowdDirectoryService,
			CrowdService crowdService,
			XsrfTokenService tokenService,
			ICSUMActiveObjectService aos,
			CSUMPermissionUtil permissionUtil,
			final SpaceManager spaceManager,
			AdminConfigService adminConfigService,
			@ComponentImport AccessModeService accessModeService){
		
		super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
		this.fCrowdDirectoryService = crowdDirectoryService;
		this.fCrowdSvc = crowdService;
		this.fAos	= aos;
		this.fCacheManager = cacheManager;
		this.fAdminConfigService = adminConfigService;
	}
	
	
	/**
	 * Returns the group-related settings taken from the cached config rather than a fresh store
	 * read.
	 */
	@GET
	@Path("/getGroupConfig")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getGroupConfig(@Context HttpServletRequest hsr
								, @QueryParam("atl_token") String atlToken) {
		//Authenticate this request
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		if (!rab.isAuthenticated()) {
			// A rejected request is answered with the status code and reason chosen by the
			// authentication bean, and the config is never read.
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
			
			ICSUMCachedConfig config = fCacheManager.getCachedConfig();
			// The bean is filled positionally, so the argument order must match
			// AdminConfigGroupBean's constructor exactly; swapping two booleans still compiles but
			// silently exchanges the two settings in the JSON.
			AdminConfigGroupBean adminConfigGroupBean = new AdminConfigGroupBean(config.isGroupActionsPermitted(),
					config.isGroupAddRemovePermitted(), config.isDlgGrpActPerm(), config.getShowGroupInformation(),
					config.getGroupPrefixPattern(), config.getGroupSuffixPattern(), config.getGroupNameRegexp(),
					config.isIgnorePermissionCheck(), config.getMaxUserIDsLimit(), config.getMaxGroupIDsLimit(),
					config.isHideGroupOperations(), config.isHideUserOperations(), config.isGroupPageProcessing(),
					config.getBlocklistGroups(), config.isAllowAdminDeleteAudits(), config.isGroupRenamePermitted(),
					config.isRenameGlobalPermitted(), config.getCleanSpacePermsSelected(),
					config.getCleanPagePermsSelected(), config.getDisableFileImport(), config.getDisableFileExport());
			response = Response.ok(adminConfigGroupBean).build();
		}
		return response;
	}
	
	
	/**
	 * Validates the posted group settings and persists them only if the validation finds nothing.
	 */
	@PUT
	@Path("/setGroupConfig")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setGroupConfig(@Context HttpServletRequest hsr
									, final AdminConfigGroupBean adminConfigGroupBean
									, @QueryParam("atl_token") String atlToken) {
		//Authenticate this request
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
			// Validation reports problems as a list of messages, and an empty list means the bean
			// may be stored.
			List<String> errors = fAdminConfigService.validateConfigGroupData(adminConfigGroupBean);
			if (errors.isEmpty())
			{
				// The update happens only on this path, so an invalid bean leaves every stored
				// group setting unchanged, not just the faulty ones.
				fAos.updateConfigGroup(adminConfigGroupBean);
				response = Response.ok().build();
			} else {
				// Validation failures still answer 200 OK with the message list as the body, while
				// a successful save answers 200 with no body, so a client tells the two apart by
				// the body and not by the status.
				response = Response.ok(errors).build();
			}
		}
		return response;
	}

	
	/**
	 * Returns the user-related settings from the cached config, in the same way getGroupConfig
	 * does for group settings.
	 */
	@GET
	@Path("/getUserConfig")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUserConfig(@Context HttpServletRequest hsr
								, @QueryParam("atl_token") String atlToken) {
		
		//Authenticate this request
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
			
			ICSUMCachedConfig config = fCacheManager.getCachedConfig();
			// Positional arguments again; their order must follow AdminConfigUserBean's
			// constructor.
			AdminConfigUserBean adminConfigUserBean = new AdminConfigUserBean(config.isRemoveUserFromPermGrpPerm(),
					config.getDisabledUserHandling(), config.getGroupFilter(), config.getGroupFilterBehavior(),
					config.getAutoJoinGroups(), config.isUserSearchEnabled(), config.getUserDirectories(),
					config.isCreateUsersEnabled(), config.getExtLdapDirectories(), config.getFullNameFormat(),
					config.isUserPageProcessing());
			response = Response.ok(adminConfigUserBean).build();
		}
		return response;
	}	
	
	
	/**
	 * Same validate-then-store flow as setGroupConfig, applied to the user settings.
	 */
	@PUT
	@Path("/setUserConfig")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setUserConfig(@Context HttpServletRequest hsr
										, AdminConfigUserBean adminConfigUserBean
										, @QueryParam("atl_token") String atlToken) {
	
		//Authenticate this request
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
			List<String> errors = fAdminConfigService.validateConfigUserData(adminConfigUserBean);
			if (errors.isEmpty())
			{
				fAos.updateConfigUser(adminConfigUserBean);
				response = Response.ok().build();
			} else {
				// As for groups, a rejected bean yields 200 with the list of validation messages.
				response = Response.ok(errors).build();
			}
		}
		return response;
	}


	
	/**
	 * Resolves a comma-separated list of LDAP configuration ids into name and id pairs, kept in
	 * input order.
	 */
	@GET
	@Path("/findLdap")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLDAPConfigurations( @Context HttpServletRequest hsr, @QueryParam(value="atl_token") String atlToken, @QueryParam(value = "input") String query) {
		
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {

			final List<LDAPConfigResponseBean> ldapConfigList = new ArrayList<LDAPConfigResponseBean>();
			
			// A null or empty input, or the literal text "undefined", skips every lookup and
			// returns an empty JSON list.
			if(query!=null && !query.isEmpty() && !query.equals("undefined")){

				// Items are not trimmed. For input "3, 7,x", id 3 is looked up, while " 7" and "x"
				// both fail Integer.parseInt and are only logged, so the result holds at most
				// configuration 3.
				String[] ldapIds = query.split(",");

				for(String aLdapIdStr : ldapIds) {

					try {
						int aLdapIdInt = Integer.parseInt(aLdapIdStr);
						
						// One store lookup is made per id, and an id with no matching entity is
						// left out without any log entry.
						CSUMLdapConfigEntity aConfig = fAos.getLdapConfigById(aLdapIdInt);
						if(aConfig!=null){
							LDAPConfigResponseBean aLdapBean = new LDAPConfigResponseBean();
							aLdapBean.setName(aConfig.getLdapConfigName());
							aLdapBean.setId(aConfig.getID());
							ldapConfigList.add(aLdapBean);
						}
						
					} catch(NumberFormatException nfe) {
						// A malformed id does not fail the request; the loop moves on to the next
						// item.
						LOG.error("Provided LDAP Config Id [" + aLdapIdStr + "] could not be parsed as a valid ID", nfe);
					}

				}
			}
			response = Response.ok(ldapConfigList).build();
			
		}
		return response;
	}

	/**
	 * Searches LDAP configurations whose name contains the input, returning at most 100 name and
	 * id pairs.
	 */
	@GET
	@Path("/searchLdap")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLDAPConfigurationSearch( @Context HttpServletRequest hsr, @QueryParam("atl_token") String atlToken, @QueryParam(value = "input") String query) {

		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {

			final List<LDAPConfigResponseBean> ldapConfigList = new ArrayList<LDAPConfigResponseBean>();
			
			if(query!=null && !query.isEmpty() && !query.equals("undefined")) {

				//Build query that finds up to 100 matches
				int batchLimit = 100;
				// The limit is applied in the query itself, so at most 100 entities are loaded.
				Query searchQuery = Query.select().limit(batchLimit);

				// Both parts are checked so that the name condition is added to any where clause
				// already on the query instead of replacing it.
				String origWhere = searchQuery.getWhereClause();
				Object[] origWhereParams = searchQuery.getWhereParams();

				String clause = "LDAP_CONFIG_NAME LIKE ?";

				// Appending keeps the existing parameters first, so each positional ? still lines
				// up with its value.
				if ((origWhere != null) && (origWhereParams != null)) {
					//Add to existing query
					String whereClause = origWhere + " AND " + clause;
					// The input is wrapped in % on both sides. For input "prod", the parameter
					// becomes "%prod%" and matches any name containing prod. A % or _ typed by the
					// user also acts as a LIKE wildcard.
					Object[] whereParams = ArrayUtils.addAll(origWhereParams, new Object[]{"%" + query + "%"});
					searchQuery.setWhereClause(whereClause);
					searchQuery.setWhereParams(whereParams);

				} else {
					searchQuery.setWhereClause(clause);
					searchQuery.setWhereParams(new Object[]{"%" + query + "%"});
				}

				//Submit request
				CSUMLdapConfigEntity[] ldapConfigurations = fAos.getLdapConfigs(searchQuery);

				// A null array from the service is treated like no matches, and the response is an
				// empty list.
				if (ldapConfigurations!= null){//NPE guard
					for(CSUMLdapConfigEntity aConfig : ldapConfigurations){
						LDAPConfigResponseBean aLdapBean = new LDAPConfigResponseBean();
						aLdapBean.setName(aConfig.getLdapConfigName());
						aLdapBean.setId(aConfig.getID());
						ldapConfigList.add(aLdapBean);
					}
				}
			}

			response = Response.ok(ldapConfigList).build();
			
		}
		return response;
	}

	
	/**
	 * Returns the three general settings (personal spaces allowed, plugin-down flag and its
	 * message) from the cached config.
	 */
	@GET
	@Path("/getGeneralConfig")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getGeneralConfig(@Context HttpServletRequest hsr
								, @QueryParam("atl_token") String atlToken) {
		
		//Authenticate this request
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
			
			ICSUMCachedConfig config = fCacheManager.getCachedConfig();
			AdminConfigGeneralBean adminConfigGeneralBean = new AdminConfigGeneralBean(config.isPersonalSpaceAllowed(),
					config.isPluginDown(), config.getPluginDownMsg());
			response = Response.ok(adminConfigGeneralBean).build();
		}
		return response;
	}	
	
	
	/**
	 * Same validate-then-store flow, applied to the general settings.
	 */
	@PUT
	@Path("/setGeneralConfig")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setGeneralConfig(@Context HttpServletRequest hsr
			, AdminConfigGeneralBean adminConfigGeneralBean
			, @QueryParam("atl_token") String atlToken) {
		
		//Authenticate this request
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
			List<String> errors = fAdminConfigService.validateConfigGeneralData(adminConfigGeneralBean);
			if (errors.isEmpty())
			{
				fAos.updateConfigGeneral(adminConfigGeneralBean);
				response = Response.ok().build();
			} else {
				response = Response.ok(errors).build();
			}
		}
		return response;
	}
	
	
	/**
	 * Returns up to 15 group names containing the input, for admin group pickers.
	 */
	@GET
	@Path("/searchgroups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchGroups(@Context HttpServletRequest hsr
	                    	   ,  @QueryParam(value = "input") String input
	                           , @QueryParam(value="atl_token") String atlToken) {
		
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
			
			// The value is URL-decoded once more here, so "+" becomes a space, a "%" followed by
			// two hex digits is read as an escape, and a stray "%" or a null input makes decode
			// throw.
			input = URLDecoder.decode(input, StandardCharsets.UTF_8); // Decode URL
					        
			final List<String> groupNames = new ArrayList<String>();
			
			// The query starts unrestricted; the name restriction and the result cap are added in
			// the loop header.
			QueryBuilder.PartialEntityQuery<Group> allGroupsQuery = QueryBuilder.queryFor(Group.class, EntityDescriptor.group());
			
			
			// A CONTAINS match on the group name is capped at 15 results, and names are collected
			// in the order Crowd returns them.
			for (Group group :  fCrowdSvc.search(allGroupsQuery.with(new TermRestriction<>(GroupTermKeys.NAME, MatchMode.CONTAINS, input)).returningAtMost(15))) {
				groupNames.add(group.getName());
			}
			 
			
			final GroupSearchResult result = new GroupSearchResult();
			result.setGroups(groupNames);
			response = Response.ok(result).build();
			
		}
		return response;
	}
	
	
	/**
	 * Lists the names of every directory known to Crowd, with no filtering or paging.
	 */
	@GET
	@Path("/searchUserDirectories")
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchUserDirectories( @Context HttpServletRequest hsr
	                         , @QueryParam("atl_token") String atlToken) {
		
		RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
			
		} else {
			
			final List<String> userDirectories = new ArrayList<String>();
			
			for (Directory directory : fCrowdDirectoryService.findAllDirectories()){
				userDirectories.add(directory.getName());
			}
			
			final UserDirectorySearchResult result = new UserDirectorySearchResult();
			result.setUserDirectories(userDirectories);
			response = Response.ok(result).build();
			
		}
		return response;
	}
	
	
	/**
	 * Answers with a bare true or false telling whether AdminConfigService accepts the regExp
	 * parameter. Unlike the other endpoints, it declares no produced media type and returns early
	 * on rejection.
	 */
	@GET
    @Path("/isRegExpValid")
    public Response isRegExpValid(@Context HttpServletRequest hsr, @QueryParam("regExp") String regExp, @QueryParam("atl_token") String atlToken) {
        RequestAuthenticationBean rab = authenticateEndpointForAdmin( hsr, null, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
        
        if (!rab.isAuthenticated()) {
            return Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        }
        
        boolean valid = fAdminConfigService.isRegExpValid(regExp);
        
        return Response.ok(valid).build();
    }
}
