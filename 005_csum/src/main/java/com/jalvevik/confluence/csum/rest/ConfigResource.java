/*
 * Provides a GET endpoint that looks up Crowd groups whose names contain a query term and returns
 * the matching names as JSON. The request must first pass the base class token check. A Crowd
 * group query is then built with a name restriction and a cap of 50, and the names it returns are
 * wrapped in a GroupSearchResult.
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

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@ReadOnlyAccessAllowed
@Path("/config")
@RequiresLicensedConfluenceAccess
public class ConfigResource extends AbstractCSUMRestResource {

    /**
     * Crowd service used for every group search; it is set only in the constructor.
     */
    private CrowdService fCrowdSvc;

    public ConfigResource(ICSUMCacheManager cacheManager, CrowdService crowdService, XsrfTokenService tokenService,
            CSUMPermissionUtil permissionUtil, SpaceManager spaceManager, PermissionManager permissionManager) {
        super(spaceManager, permissionUtil, tokenService, permissionManager, cacheManager);
        fCrowdSvc = crowdService;
    }

    /**
     * Searches for Crowd user Groups based on the query term, returning at
     * most 50 group names
     */
    @GET
    @Path("/searchgroups")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchGroups(@Context HttpServletRequest hsr, @QueryParam("query") String searchTerm,
            @QueryParam("atl_token") String atlToken) {
        // The check runs before any Crowd search, so a rejected request gets a bare 401 and no
        // directory lookup happens.
        if (isTokenInvalid(hsr)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        List<String> groupNames = new ArrayList<String>();

        // Starts as a query over all group entities; the name restriction and the result limit are
        // added in the loop header below.
        QueryBuilder.PartialEntityQuery<Group> allGroupsQuery = QueryBuilder.queryFor(Group.class,
                EntityDescriptor.group());

        // CONTAINS matches the term anywhere in the group name, so the term "dev" matches both
        // "developers" and "webdev"; returningAtMost(50) means at most 50 names are collected, in
        // the order Crowd returns them.
        for (Group group : fCrowdSvc.search(allGroupsQuery.with(
                new TermRestriction(GroupTermKeys.NAME, MatchMode.CONTAINS, searchTerm)).returningAtMost(50))) {
            groupNames.add(group.getName());
        }

        // When nothing matches, the bean still carries an empty list and the response is 200.
        GroupSearchResult result = new GroupSearchResult();
        result.setGroups(groupNames);

        return Response.ok(result).build();
    }

}
