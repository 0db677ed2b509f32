/*
 * Provides a licensed-only REST endpoint at /space/user/search that finds users matching a query
 * text for a space administrator. It draws on Confluence's Crowd user directories, external LDAP
 * servers, or both, depending on the directory parameter. searchForUsers authenticates the caller,
 * reads the cached config and builds one Crowd EntityQuery. It then calls
 * getUsersFromConfluenceDirectories first, and its results are passed into
 * getUsersFromLdapDirectories so that LDAP hits for users already found can be dropped. The cached
 * config decides whether search runs at all and which directories and LDAP configs are queried.
 * The merged list is filtered of disabled users, sorted by username and returned as JSON under the
 * key "users".
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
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
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LDAPQueryEncoder;
import com.jalvevik.confluence.csum.ldap.LDAPUser;
import com.jalvevik.confluence.csum.rest.beans.UserSearchResult;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.UserUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/space/user")
@LicensedOnly
public class SpaceUserResource extends AbstractCSUMRestResource {

    private final static Logger LOG = LoggerFactory.getLogger(SpaceUserResource.class);
    /**
     * These are values of the directory query parameter, compared case-insensitively. "all"
     * selects both the Confluence and the LDAP sources.
     */
    private final String ALL_DIRECTORIES = "all";
    private final String CONFLUENCE_DIRECTORIES = "confluence";
    private final String LDAP_DIRECTORIES = "ldap";

    /**
     * Searches all Confluence user directories at once when no directory selection applies.
     */
    private final CrowdService fCrowdService;
    private final ICSUMCacheManager fCacheManager;
    /**
     * Together with fCrowdDirectoryService, lists and opens individual directories when a
     * directory selection is configured.
     */
    private final DirectoryInstanceLoader fDirectoryLoader;
    private final CrowdDirectoryService fCrowdDirectoryService;
    /**
     * Looks up external LDAP configurations by numeric id and turns them into connection details.
     */
    private final ICSUMActiveObjectService fAos;
    private final UserUtil fUserUtil;

    @Inject
    public SpaceUserResource(ICSUMCacheManager cacheManager, @ComponentImport CrowdService crowdService,
                             @ComponentImport CrowdDirectoryService crowdDirectoryService,
                             @ComponentImport DirectoryInstanceLoader directoryLoader,
                             @ComponentImport SpaceManager spaceManager,
                             @ComponentImport XsrfTokenService tokenService,
                             CSUMPermissionUtil permissionUtil, ICSUMActiveObjectService aos, UserUtil userUtil, @ComponentImport AccessModeService accessModeService) {
        super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
        fCrowdService = crowdService;
        fCrowdDirectoryService = crowdDirectoryService;
        fDirectoryLoader = directoryLoader;
        fCacheManager = cacheManager;
        fAos = aos;
        fUserUtil = userUtil;
    }

    /**
     * Every successful path answers 200 with a map holding "users". A failed authentication
     * returns the bean's status code and reject reason. A missing prefix/suffix config returns 401
     * with no body.
     */
    @GET
    @Path("/search")
    @Produces({MediaType.APPLICATION_JSON})
    public Response searchForUsers(@Context HttpServletRequest hsr,
                                   @QueryParam("query") String unsafeQuery,
                                   @QueryParam("spaceKey") String spaceKey,
                                   @QueryParam("directory") String directory,
                                   @QueryParam("atl_token") String atlToken) {

        Response response;

        RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);

        if (!rab.isAuthenticated()) {
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        }
        // Check that we should even run, not if General Config of CSUM are not complete
        else if (invalidPrefixAndSuffix()) {

            LOG.error("Neither the prefix or suffix is set in the CSUM config");
            response = Response.status(Response.Status.UNAUTHORIZED).build();

        } else {

            // Marks the start time for the slow-query log further down.
            long queryStart = System.currentTimeMillis();

            ICSUMCachedConfig config = fCacheManager.getCachedConfig();
            boolean isEnableSearch = config.isUserSearchEnabled();
            boolean isSelectDirectories = config.isSelectDirectories();

            if (isEnableSearch) {

                boolean disabledUsersHidden = false;
                ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();
                // Only the value "hide", in any letter case, hides disabled users. Any other value
                // keeps them in the list.
                if (cachedConfig.getDisabledUserHandling().equalsIgnoreCase("hide")) {
                    disabledUsersHidden = true;
                }

                // The query below matches a user whose username, display name or email contains
                // the raw query text, and each run returns at most 10 users. It can run once per
                // selected directory, so the merged list may hold more than 10 entries.
                List<UserSearchResult> jsonObjList = new ArrayList<>();

                // common crowd search query for all confluence user directories
                EntityQuery<User> userQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                        .with(Combine.anyOf(
                                Restriction.on(UserTermKeys.USERNAME).containing(unsafeQuery),
                                Restriction.on(UserTermKeys.DISPLAY_NAME).containing(unsafeQuery),
                                Restriction.on(UserTermKeys.EMAIL).containing(unsafeQuery)
                        ))
                        .startingAt(0)  // for paging - 0 indexed
                        .returningAtMost(10);  // num of results at max to return


                // Holds comma-separated Crowd directory ids, used only when isSelectDirectories is
                // true.
                String csvIds = config.getUserDirectories();

                // Without a directory parameter only the Confluence directories are searched. A
                // value other than all, confluence or ldap matches neither branch, so the answer
                // is an empty users array.
                if (directory != null) {
                    if (directory.equalsIgnoreCase(ALL_DIRECTORIES) || directory.equalsIgnoreCase(CONFLUENCE_DIRECTORIES)) {

                        List<UserSearchResult> allConfluenceUsers = getUsersFromConfluenceDirectories(isSelectDirectories, csvIds, userQuery);

                        jsonObjList.addAll(allConfluenceUsers);
                    }
                    // This runs after the Confluence search, so for "all" jsonObjList already
                    // holds the Confluence users that LDAP hits are checked against. For "ldap"
                    // alone the list is empty and no LDAP hit is dropped.
                    if (directory.equalsIgnoreCase(ALL_DIRECTORIES) || directory.equalsIgnoreCase(LDAP_DIRECTORIES)) {

                        // for this operation, only showing 1 user per global unique email
                        List<UserSearchResult> allLdapUsers = getUsersFromLdapDirectories(unsafeQuery, config, jsonObjList);

                        jsonObjList.addAll(allLdapUsers);
                    }

                } else {
                    jsonObjList = getUsersFromConfluenceDirectories(isSelectDirectories, csvIds, userQuery);
                }

                // Checking to see if cached configuration states to remove disabled users from list
                fUserUtil.removeDisabledUsers(disabledUsersHidden, jsonObjList);

                // Sorts by lower-cased username, so "bob" and "Alice" come out as Alice, then bob.
                jsonObjList.sort(Comparator.comparing(o1 -> o1.getUsername().toLowerCase()));

                UserSearchResult[] jsonObjArr = new UserSearchResult[jsonObjList.size()];
                jsonObjList.toArray(jsonObjArr);

                long queryEnd = System.currentTimeMillis();
                long duration = queryEnd - queryStart;
                // Searches slower than 5000 ms are only logged. The response is the same.
                if (duration > 5000) {
                    LOG.info("query took longer that 5 seconds: " + duration + "ms");
                }

                Map<String, UserSearchResult[]> result = new HashMap<>();
                result.put("users", jsonObjArr);

                response = Response.ok(result).build();
            } else {

                // Keeps the same "users" key with an empty array, so clients see one response
                // shape whether search is enabled or not.
                Map<String, String[]> result = new HashMap<>();
                result.put("users", new String[0]);

                response = Response.ok(result).build();
            }
        }
        return response;
    }

    /**
     * Searches each external LDAP config listed in the cached config and turns its hits into
     * UserSearchResult entries marked with source "LDAP". Any LDAP user that matches an entry of
     * foundUsers is left out. foundUsers is only read. The result is empty when user creation is
     * disabled, no ids are configured, or no lookup succeeds.
     */
    private List<UserSearchResult> getUsersFromLdapDirectories(String unsafeQuery, ICSUMCachedConfig config, List<UserSearchResult> foundUsers) {
        List<UserSearchResult> allLdapUsers = new ArrayList<>();

        if (config.isCreateUsersEnabled()) {


            String ldapCsvIds = config.getExtLdapDirectories();
            if (ldapCsvIds != null && !ldapCsvIds.isEmpty()) {

                // Entries are not trimmed before Integer.parseInt. So "1, 2" yields "1" and " 2",
                // and the second throws NumberFormatException, which is logged, and that entry is
                // skipped.
                String[] ldapCsvIdsArr = ldapCsvIds.split(",");
                List<CSUMLdapConfigEntity> ldapConfigEntities = new ArrayList<>();
                for (String s : ldapCsvIdsArr) {

                   try {
                       int ldapId = Integer.parseInt(s);
                       // An id with no stored config returns null and is skipped with a debug log.
                       CSUMLdapConfigEntity ldapConfigEntity = fAos.getLdapConfigById(ldapId);
                       if (ldapConfigEntity!=null) {
                           ldapConfigEntities.add(ldapConfigEntity);
                       } else {
                           LOG.debug("Provided ID for LDAP Config did not match an existing LDAP Config: [" + s + "]");
                       }
                   } catch (NumberFormatException nfe) {
                       LOG.error("Provided Id for LDAP Configuration [" + s + "] is not a valid LDAP ID", nfe);
                   }
                }

                // The text is encoded once for every LDAP search, while the Crowd query keeps
                // using the raw text.
                String safeQuery = LDAPQueryEncoder.encode(unsafeQuery);
                for (CSUMLdapConfigEntity anLdapConfig : ldapConfigEntities) {

                    LOG.info("Checking ext ldap: id=" + anLdapConfig.getID() + ", name=" + anLdapConfig.getLdapConfigName());

                    LdapDetailsDTO dto = fAos.getLdapDto(anLdapConfig);

                    LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);

                    try {

                        // The caller decides nothing about the lookup's wildcard form. A null list
                        // is treated as no hits.
                        List<LDAPUser> ldapUserList = lookupUtil.searchWildcarded(safeQuery);

                        if (ldapUserList != null) {

                            List<LDAPUser> toRemove = new ArrayList<>();

                            if (!ldapUserList.isEmpty() && !foundUsers.isEmpty()) {

                                // An LDAP user is dropped when any found user shares its email or
                                // has a username equal to its userId, both compared ignoring case.
                                // For example, LDAP userId "JDoe" against found username "jdoe" is
                                // dropped. The break stops at the first match, so each LDAP user
                                // enters toRemove at most once. Users from earlier LDAP configs
                                // are not compared against.
                                for (LDAPUser ldapUser : ldapUserList) {
                                    for (UserSearchResult aFoundUser : foundUsers) {

                                        String aFoundUserEmail = aFoundUser.getEmail();
                                        String ldapUserEmail = ldapUser.getEmail();
                                        // A null email on the found user falls through to the
                                        // username check. A null LDAP email never matches, because
                                        // equalsIgnoreCase returns false for null.
                                        if (aFoundUserEmail != null && aFoundUserEmail.equalsIgnoreCase(ldapUserEmail)) {
                                            toRemove.add(ldapUser);
                                            LOG.debug("Removing already existing ldap user with email: " + ldapUserEmail);
                                            break;
                                        } else {

                                            String aFoundUserUsername = aFoundUser.getUsername();
                                            String ldapUserId = ldapUser.getUserId();
                                            if (ldapUserId != null && ldapUserId.equalsIgnoreCase(aFoundUserUsername)) {
                                                toRemove.add(ldapUser);
                                                LOG.debug("Removing already existing ldap user with userId: " + ldapUserId);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            if (!toRemove.isEmpty()) {
                                LOG.debug("Removing " + toRemove.size() + " users from ldap results that already exist in user directories");
                                // Removal waits until the loops end, because removing from
                                // ldapUserList while iterating it would throw
                                // ConcurrentModificationException.
                                ldapUserList.removeAll(toRemove);
                            }

                            for (LDAPUser ldapUser : ldapUserList) {
                                UserSearchResult o = new UserSearchResult(ldapUser.getUserId(),
                                        ldapUser.getDisplayName(),
                                        ldapUser.getEmail());
                                o.setSource("LDAP");
                                allLdapUsers.add(o);
                            }
                        }

                    } catch (LDAPException e) {
                        // The failure is caught for each config, so the remaining LDAP configs are
                        // still searched.
                        LOG.error("LDAP problem: ", e);
                    }
                }

            } else {
                // This branch runs when the LDAP id list is null or empty. When user creation is
                // disabled, nothing is logged.
                LOG.debug("Not querying external ldap, create users off");
            }
        }
        return allLdapUsers;
    }

    /**
     * Runs userQuery either against each selected, active directory through the low-level Crowd
     * API, or once through CrowdService over all Confluence directories. Each match becomes a
     * UserSearchResult with name, display name and email, and no source is set.
     */
    private List<UserSearchResult> getUsersFromConfluenceDirectories(boolean isSelectDirectories,
                                                    String csvIds, EntityQuery<User> userQuery) {

        List<UserSearchResult> allConfluenceUsers = new ArrayList<>();

        // A selection flag without an id list falls back to the CrowdService search below.
        if (isSelectDirectories && csvIds!=null) {

            Set<Long> selectedDirectories = new HashSet<>();

            String[] idsArr = csvIds.split(",");
            for (String s : idsArr) {
                try {
                    // Ids are trimmed, so " 2" parses. An empty csvIds splits to one empty entry,
                    // which throws, leaving the set empty, so no directory is searched and the
                    // result is empty.
                    selectedDirectories.add(Long.valueOf(s.trim()));
                } catch (NumberFormatException nfe) {
                    LOG.error("Provided Id for User Directory [" + s + "] is not a valid directory ID", nfe);
                }
            }

            // search the selected directories via low-level crowd api
            List<Directory> allDirectories = fCrowdDirectoryService.findAllDirectories();
            for (Directory aDirectory : allDirectories) {

                String name = aDirectory.getName();

                // no point hitting "inactive" directories
                if (aDirectory.isActive() && selectedDirectories.contains(aDirectory.getId())) {
                    LOG.debug("Using selected user repo for user search: id=" + aDirectory.getId() + ", name=" + aDirectory.getName() + ", impl=" + aDirectory.getImplementationClass());
                    try {

                        // Each selected directory is opened and queried on its own, and results
                        // are not de-duplicated across directories.
                        RemoteDirectory directoryInstance = fDirectoryLoader.getDirectory(aDirectory);
                        List<User> directoryResults = directoryInstance.searchUsers(userQuery);

                        // for each search result, stash off the info we care about in a simple WS bean
                        for (User aUser : directoryResults) {
                            UserSearchResult o = new UserSearchResult(aUser.getName(),
                                    aUser.getDisplayName(),
                                    aUser.getEmailAddress());
                            allConfluenceUsers.add(o);
                        }

                    } catch (DirectoryInstantiationException e) {
                        // A directory that cannot be loaded or searched is logged, and the loop
                        // goes on to the next one.
                        LOG.error("Unable to load Internal Directory: ", e);
                    } catch (OperationFailedException e) {
                        LOG.error("OperationFailedException : using Internal Directory: ", e);
                    }
                } else {
                    // This runs for inactive directories and for active directories that are not
                    // selected alike.
                    LOG.debug("Directory [" + name + "] is not active right now.");
                }
            }
        } else {
            // search confluence directories via high level crowd api
            Iterable<User> results = fCrowdService.search(userQuery);

            // for each search result, stash off the info we care about in a simple WS bean
            for (User aUser : results) {
                UserSearchResult o = new UserSearchResult(aUser.getName(),
                        aUser.getDisplayName(),
                        aUser.getEmailAddress());
                allConfluenceUsers.add(o);
            }
        }

        return allConfluenceUsers;
    }

}
