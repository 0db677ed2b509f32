/*
 * Gives the configuration page two read-only helpers: a group-name search against the Crowd
 * directory, and a check of whether a string compiles as a Java regular expression. Both endpoints
 * pass through isTokenInvalid first, which checks only the license and the XSRF token, and both
 * return UNAUTHORIZED when that check fails. Neither endpoint changes any stored state.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.jalvevik.confluence.csum.rest.beans.GroupSearchResult;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadOnlyAccessAllowed
@Path("/config")
@RequiresLicensedConfluenceAccess
public class ConfigResource extends AbstractCSUMRestResource {
	
	/**
	 * Directory service used by searchGroups; it is set once, in the constructor.
	 */
	private CrowdService fCrowdSvc;
	private final static Logger LOG = LoggerFactory.getLogger(ConfigResource.class);
	
	
	
	public ConfigResource(final ICSUMCacheManager cacheManager, final CrowdService crowdService, final XsrfTokenService tokenService, final CSUMPermissionUtil permissionUtil, final SpaceManager spaceManager, final PermissionManager permissionManager) {
		
		super(spaceManager, permissionUtil, tokenService, permissionManager, cacheManager);
		fCrowdSvc = crowdService;
	}

	
	@GET
	@Path("/searchgroups")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response searchGroups(@Context final HttpServletRequest hsr, @QueryParam("query") final String searchTerm, @QueryParam("atl_token") final String atlToken) {
		
		if (isTokenInvalid(hsr)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		
		List<String> groupNames = new ArrayList<String>();

		// Base query for group entities; the name restriction and the result cap are added in the
		// loop header.
		final QueryBuilder.PartialEntityQuery<Group> allGroupsQuery = QueryBuilder.queryFor(Group.class, EntityDescriptor.group());

		// Matches groups whose name contains the search term anywhere and returns at most 50 of
		// them. A broad term therefore yields a truncated list, in whatever order the directory
		// returns it.
		for (final Group group: fCrowdSvc.search(allGroupsQuery.with(new TermRestriction<String>(GroupTermKeys.NAME, MatchMode.CONTAINS, searchTerm)).returningAtMost(50))) {
			groupNames.add(group.getName());
		}
		
		// Only the group names go into the result bean, as a plain list of strings.
		final GroupSearchResult result = new GroupSearchResult();
		result.setGroups(groupNames);

		return Response.ok(result).build();
	}
	

	@GET
	@Path("/isRegExpValid")
	/** 
	 * Checks the validity of a Regular Expression
	 * returns UNAUTHORIZED if the XSRF token check fails
	 * @param hsr
	 * @param regExp
	 * @return 200 OK with "true" if the RegExp is valid, "false" if it is invalid, UNAUTHORIZED if the token check fails
	 */
	public Response isRegExpValid(@Context final HttpServletRequest hsr, @QueryParam("regExp") final String regExp, @QueryParam("atl_token") final String atlToken) {
		if (isTokenInvalid(hsr)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Response response;
			try {
				// Compiling is the whole test, and the pattern object is discarded. An invalid
				// pattern still gets a 200 with the body "false", so the client must read the body
				// rather than the status.
				Pattern.compile(regExp);
				LOG.debug("regex is currently valid");
				response = Response.ok("true").build();
			} catch(PatternSyntaxException e) {
				LOG.debug("regex is currently invalid");
				response = Response.ok("false").build();
			}
			return response;
	}
}
