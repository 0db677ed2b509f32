/*
 * Answers a user-picker search for a space and returns up to a few matches as JSON under the key
 * "users". After the caller passes the auth and XSRF check, the cached config decides the sources.
 * One Crowd query matches username, display name or email. It runs either against each selected
 * active directory or once through CrowdService. When user creation is on, the text is also run
 * against the chosen external LDAP configs, and LDAP hits whose email is already in the list are
 * dropped. The merged list goes through disabled-user handling and is sorted by username before it
 * is returned.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LDAPQueryEncoder;
import com.jalvevik.confluence.csum.ldap.LDAPUser;
import com.jalvevik.confluence.csum.rest.beans.UserSearchResult;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.UserUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ReadOnlyAccessAllowed
@Path("/spaceuser")
@RequiresLicensedConfluenceAccess
public class SpaceUserResource extends AbstractCSUMRestResource {

    private static final Logger LOG = LogManager.getLogger(SpaceUserResource.class);

    private final CrowdService fCrowdService;
    private final ICSUMCacheManager fCacheManager;
    /**
     * Turns a stored Directory into a RemoteDirectory that can be searched on its own; only the
     * selected-directories path uses it.
     */
    private final DirectoryInstanceLoader fDirectoryLoader;
    private final CrowdDirectoryService fCrowdDirectoryService;
    /**
     * Supplies the stored external LDAP configs and the connection details built from each one.
     */
    private final ICSUMActiveObjectService fActiveObjects;
    private final UserUtil fUserUtil;

    public SpaceUserResource(ICSUMCacheManager cacheManager,
                             @ComponentImport CrowdService crowdService,
                             @ComponentImport CrowdDirectoryService crowdDirectoryService,
                             @ComponentImport DirectoryInstanceLoader directoryLoader,
                             @ComponentImport SpaceManager spaceManager,
                             @ComponentImport XsrfTokenService tokenService,
                             CSUMPermissionUtil permissionUtil,
                             ICSUMActiveObjectService aos,
                             @ComponentImport PermissionManager permissionManager,
                             UserUtil userUtil) {
        super(spaceManager, permissionUtil, tokenService, permissionManager);
        this.fCrowdService = crowdService;
        this.fCrowdDirectoryService = crowdDirectoryService;
        this.fDirectoryLoader = directoryLoader;
        fCacheManager = cacheManager;
        fActiveObjects = aos;
        fUserUtil = userUtil;
    }


    /**
     * Results are accumulated in one list across all sources, so the order of the blocks below
     * matters: Crowd results are gathered first, and the LDAP block compares its hits against
     * them.
     */
    @GET
    @Path("/search")
    @Produces( MediaType.APPLICATION_JSON )
    public Response searchForUsers(@Context HttpServletRequest hsr,
                                   @QueryParam("query") String unsafeQuery,
                                   @QueryParam("spaceKey")String spaceKey,
                                   @QueryParam("atl_token") String atlToken){

        // The check runs before any config or directory access, so a rejected caller gets 401 with
        // no body and no search is performed.
        if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) { return Response.status(Status.UNAUTHORIZED).build(); }
        // The start time is taken after the auth check, so the duration logged near the end covers
        // only the search work.
        long queryStart = System.currentTimeMillis();

        ICachedConfig config = fCacheManager.getCachedConfig();
        boolean isEnableSearch = config.isUserSearchEnabled();
        boolean isSelectDirectories = config.isSelectDirectories();
        Response r;
        if (isEnableSearch) {
            // Disabled users are hidden only when the handling setting equals "hide" in any case
            // (for example "HIDE" gives true); any other value leaves the flag false.
            boolean disabledUsersHidden = false;
            ICachedConfig cachedConfig = fCacheManager.getCachedConfig();
            if(cachedConfig.getDisabledUserHandling().equalsIgnoreCase("hide")){
                disabledUsersHidden = true;
            }

            List<UserSearchResult> jsonObjList = new ArrayList<>();
            // The three restrictions are OR-ed, so text "ann" matches a username, display name or
            // email containing it. The cap of 10 applies to each search call, so with three
            // selected directories up to 30 Crowd results can be collected.
            EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .with(Combine.anyOf(
                            Restriction.on(UserTermKeys.USERNAME).containing(unsafeQuery),
                            Restriction.on(UserTermKeys.DISPLAY_NAME).containing(unsafeQuery),
                            Restriction.on(UserTermKeys.EMAIL).containing(unsafeQuery)
                    ))
                    .startingAt(0).returningAtMost(10);

            String csvIds = config.getUserDirectories();
            // Both the flag and a non-null id list are needed for per-directory search; otherwise
            // the single CrowdService search below is used.
            if(isSelectDirectories && csvIds != null) {

                Set<Long> selectedDirectories = new HashSet<>();
                // Each comma-separated piece is parsed with Long.valueOf, so "3,7" gives {3, 7}. A
                // piece with spaces or letters throws NumberFormatException and ends the request.
                String[] idsArr = csvIds.split(",");
                for (String s : idsArr) {
                    selectedDirectories.add(Long.valueOf(s));
                }
                List<Directory> allDirectories = fCrowdDirectoryService.findAllDirectories();
                for (Directory aDirectory : allDirectories) {
                    String name = aDirectory.getName();
                    // A directory is searched only if it is active and its id is in the selection;
                    // selected ids that match no existing directory are simply never used.
                    if (aDirectory.isActive() && selectedDirectories.contains(aDirectory.getId())) {
                        LOG.debug("Using selected user repo for user search: id=" + aDirectory.getId() + ", name=" + aDirectory.getName() + ", impl=" + aDirectory.getImplementationClass());
                        try {
                            RemoteDirectory directoryInstance = fDirectoryLoader.getDirectory(aDirectory);
                            // Each directory is searched separately and nothing merges the
                            // results, so a user present in two selected directories can appear
                            // twice.
                            List<User> directoryResults = directoryInstance.searchUsers(userQuery);
                            for (User aUser : directoryResults) {
                                UserSearchResult o = new UserSearchResult(aUser.getName(), aUser.getDisplayName(), aUser.getEmailAddress());
                                jsonObjList.add(o);
                            }
                        } catch (DirectoryInstantiationException e) {
                            LOG.error("Unable to load Internal Directory: ", e);
                        } catch (OperationFailedException e) {
                            LOG.error("OperationFailedException : using Internal Directory: ", e);
                        }
                    } else {
                        LOG.error("Directory [" + name + "] is not active right now.");
                    }
                }
            } else {
                // One call through CrowdService, so this path returns at most 10 results in total.
                Iterable<User> results = fCrowdService.search(userQuery);
                for (User aUser : results) {
                    UserSearchResult o = new UserSearchResult(aUser.getName(), aUser.getDisplayName(), aUser.getEmailAddress());
                    jsonObjList.add(o);
                }
            }

            // External LDAP is consulted only when user creation is enabled, since LDAP hits are
            // people who may not exist in Confluence yet.
            if(config.isCreateUsersEnabled()) {
                String ldapCsvIds = config.getExtLdapDirectories();
                if (ldapCsvIds != null && !ldapCsvIds.isEmpty()) {

                    // With no stored LDAP configs nothing is queried, even if ids are listed in
                    // the config.
                    CSUMLdapConfigEntity[] allLdapConfigs = fActiveObjects.getLdapConfigs();
                    if (allLdapConfigs != null && allLdapConfigs.length > 0) {

                        Set<Long> selectedLdapDirectories = new HashSet<>();
                        String[] ldapCsvIdsArr = ldapCsvIds.split(",");
                        for (String s : ldapCsvIdsArr) {
                            selectedLdapDirectories.add(Long.valueOf(s));
                        }

                        // Encoded once before the loop and reused for every LDAP config, because
                        // the filter text is the same for each.
                        String safeQuery = LDAPQueryEncoder.encode(unsafeQuery);
                        for (CSUMLdapConfigEntity anLdapConfig : allLdapConfigs) {
                            // The entity's int ID is widened to long so it can match the Long
                            // values parsed from the id list.
                            if (selectedLdapDirectories.contains((long) anLdapConfig.getID())) {
                                LOG.info("Checking ext ldap: id=" + anLdapConfig.getID() + ", name=" + anLdapConfig.getLdapConfigName());

                                LdapDetailsDTO dto = fActiveObjects.getLdapDto(anLdapConfig);
                                // A new lookup helper is built for each config, so each config
                                // uses its own connection details.
                                LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);

                                try {
                                    // A null result is treated the same as no hits.
                                    List<LDAPUser> ldapUserList = lookupUtil.searchWildcarded(safeQuery);
                                    if (ldapUserList != null) {
                                        //remove users who already exist in jsonObjList
                                        List<LDAPUser> toRemove = new ArrayList<>();
                                        if (!ldapUserList.isEmpty() && !jsonObjList.isEmpty()) {
                                            for (LDAPUser ldapUser : ldapUserList) {
                                                for (UserSearchResult aFoundUser : jsonObjList) {
                                                    if (aFoundUser.getEmail() != null && ldapUser.getEmail() != null && aFoundUser.getEmail().equalsIgnoreCase(ldapUser.getEmail())) {
                                                        toRemove.add(ldapUser);
                                                        LOG.debug("Removing already existing ldap user with email: " + ldapUser.getEmail());
                                                        // Stops at the first match so each LDAP user is
                                                        // added to toRemove at most once.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (!toRemove.isEmpty()) {
                                            LOG.debug("Removing " + toRemove.size() + " users from ldap results that already exist in user directories");
                                            ldapUserList.removeAll(toRemove);
                                        }
                                        for (LDAPUser ldapUser : ldapUserList) {
                                            UserSearchResult o = new UserSearchResult(ldapUser.getUserId(), ldapUser.getDisplayName(), ldapUser.getEmail());
                                            // Only LDAP hits get a source here, which lets the
                                            // client tell users who would have to be created from
                                            // users already in a directory.
                                            o.setSource("LDAP");
                                            jsonObjList.add(o);
                                        }
                                    }
                                } catch (LDAPException e) {
                                    LOG.error("LDAP problem: ", e);
                                }
                            }
                        }
                    }
                } else {
                    LOG.debug("Not querying external ldap, create users off");
                }
            }
            // Runs after all sources are merged, so LDAP hits are included. The return value is
            // not used, so any filtering is done on the list in place.
            fUserUtil.removeDisabledUsers(disabledUsersHidden, jsonObjList);

            // Sorting on the lower-cased username gives a case-insensitive order, e.g. "bob",
            // "Alice" becomes "Alice", "bob".
            jsonObjList.sort(Comparator.comparing(o -> o.getUsername().toLowerCase()));

            UserSearchResult[] jsonObjArr = new UserSearchResult[jsonObjList.size()];
            jsonObjList.toArray(jsonObjArr);

            long queryEnd = System.currentTimeMillis();
            long duration = queryEnd - queryStart;
            // Slow searches over five seconds are logged at info; faster ones only at debug.
            if(duration > 5000){
                LOG.info("query took longer that 5 seconds: " + duration + "ms");
            } else {
                LOG.debug("query time for ..." + "was" + duration + "+ms");
            }

            // The response shape is {"users": [...]}.
            Map<String, UserSearchResult[]> result = new HashMap<>();
            result.put("users", jsonObjArr);
            r = Response.ok(result).build();
        } else {
            // When search is disabled the same key is returned with an empty array, so clients can
            // parse both cases the same way.
            Map<String, String[]> result = new HashMap<>();
            result.put("users", new String[] {});
            r = Response.ok(result).build();
        }
        return r;
    }
}
