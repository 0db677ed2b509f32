/*
 * Exposes a public REST API under /public/group for managing Confluence groups that belong to one
 * space: creating and deleting them, adding and removing members, exporting and searching members,
 * reading a group's directory details, searching group names, and listing groups with member
 * counts. Every endpoint follows the same order: it resolves the spaceKey query parameter into a
 * Space, then passes that Space to the inherited authenticateEndpointForPublicApi check, then
 * validates its own parameters, and only then delegates to SpaceGroupUtil, GroupManager or the
 * Crowd directory services. Checked exceptions from those calls are caught per endpoint and turned
 * into HTTP status codes, often with an ExceptionBean body built with the PluginAccessor. The
 * resource keeps no request state of its own; its fields hold injected collaborators, and only the
 * Crowd DirectoryManager field can be reassigned after construction.
 */
package com.jalvevik.confluence.csum.publicapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMAuditEventOutcome;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService.CSUMOperationType;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.api.beans.AddUserOutcomeBean;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.AbstractCSUMRestResource;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.rest.beans.publicapi.PublicApiAllGroupsList;
import com.jalvevik.confluence.csum.rest.beans.publicapi.PublicApiGroupInfoBean;
import com.jalvevik.confluence.csum.rest.beans.publicapi.PublicApiGroupMembersBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits the space lookup, the public-API authentication, the prefix and suffix configuration
 * check and the page-size helper from AbstractCSUMRestResource. All nine endpoints are excluded
 * from XSRF token checking, so the per-request authentication call in each method is the only
 * access gate this class applies.
 */
@Path("/public/group")
@PublicApi
public class PublicCSUMGroupResource extends AbstractCSUMRestResource {

    private static final Logger LOG = LoggerFactory
            .getLogger(PublicCSUMGroupResource.class);
    /**
     * Appended directly after the current username in log lines, which is why the text starts with
     * a space.
     */
    private static final String NOT_AUTHORIZED_FOR_THIS_ACTION = " is not authorized for this action";

    /**
     * Used only by exportGroupMembers, to write an audit record for each failed export:
     * unauthorised user, unknown group, missing space or a thrown exception.
     */
    ICSUMActiveObjectService fAos;
    private final ICSUMCacheManager fCacheManager;
    private final SpaceGroupUtil fSpaceGroupUtil;
    private final GroupManager fGroupManager;
    private final PluginAccessor fPluginAccessor;
    private final I18nResolver fI18n;
    private final CrowdDirectoryService fCrowdDirectoryService;
    private final UserAccessor fUserAccessor;

    /**
     * Left non-final so getDirectoryManager can fill it in through the component locator when
     * injection supplied null. getSpaceGroupInfo reads the field directly rather than through that
     * getter.
     */
    private DirectoryManager fCrowdDirectoryManager;

    /**
     * Parameters marked with ComponentImport come from the Confluence host container; the others
     * are this plugin's own components. The constructor only stores references and performs no
     * lookups.
     */
    @Inject
    public PublicCSUMGroupResource(@ComponentImport SpaceManager spaceManager, ICSUMCacheManager cacheManager,
            @ComponentImport GroupManager groupMgr, ICSUMActiveObjectService aos, SpaceGroupUtil grpUtil,
            CSUMPermissionUtil permissionUtil, XsrfTokenService tokenService,
            @ComponentImport PluginAccessor pluginAccessor, @ComponentImport I18nResolver i18n,
            @ComponentImport AccessModeService accessModeService,
            @ComponentImport CrowdDirectoryService crowdDirectoryService, @ComponentImport UserAccessor userAccessor,
            @ComponentImport DirectoryManager directoryManager) {
        // The superclass gets the space manager, permission utility, XSRF token service, cache
        // manager and access-mode service that its inherited checks use. The cache manager is also
        // kept in a field here because createGroupFromName and getSpaceGroupInfo read the cached
        // configuration themselves.
        super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
        fCacheManager = cacheManager;
        fAos = aos;
        fSpaceGroupUtil = grpUtil;
        fGroupManager = groupMgr;
        fPluginAccessor = pluginAccessor;
        fI18n = i18n;
        fCrowdDirectoryService = crowdDirectoryService;
        fUserAccessor = userAccessor;
        fCrowdDirectoryManager = directoryManager;
    }

    /**
     * Creates a group for a space. Outcomes: unknown space gives 400 with the key echoed, a failed
     * authentication returns the status and reason from the authentication bean, a name rejected
     * by the SpaceGroupUtil pattern gives 406, group actions disabled in configuration gives 401,
     * a null name gives 204, and anything else goes through createGroup.
     */
    @POST
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response createGroupFromName(@QueryParam("spaceKey") String spaceKey,
            @QueryParam("groupName") String groupName) {
        Response response;

        // Null or unknown keys both come back as null here, because getValidSpaceFromSpaceKey logs
        // and swallows the lookup exception.
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);

        if (validSpace == null) {
            response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        } else {

            // check the user has permission to access the space
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
                // check group name format.
            } else if (!fSpaceGroupUtil.doesMatchRegex(groupName)) {
                // 406 Not Acceptable with no body is how callers learn the name does not fit the
                // group-name pattern that SpaceGroupUtil enforces.
                response = Response.status(Response.Status.NOT_ACCEPTABLE).build();
            } else {
                // Check group name is valid
                if (groupName != null) {
                    // Get config
                    ICSUMCachedConfig cachedConfig = fCacheManager.getCachedConfig();

                    // A missing cached configuration does not block creation: only a present
                    // configuration that reports group actions as not permitted stops the request.
                    // For example, with no cached config the request proceeds to createGroup.
                    if (cachedConfig != null && !cachedConfig.isGroupActionsPermitted()) {
                        // The later status call replaces the 200 set by ok, so the client receives
                        // 401 with no body.
                        response = Response.ok().status(Response.Status.UNAUTHORIZED).build();
                    } else {
                        // Generates the confluence group, returns response based on whether the call was successful/null or if an exception was thrown.
                        response = createGroup(validSpace, groupName);
                    }
                } else {
                    // groupName is null
                    response = Response.status(Response.Status.NO_CONTENT).build();
                }
            }
        }
        return response;
    }

    /**
     * Deletes a space group. SpaceGroupUtil.deleteSpaceGroup decides whether the group belongs to
     * the space and may be removed; this method only maps its boolean result and its exceptions
     * onto HTTP statuses.
     */
    @DELETE
    @Path("/delete")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response deleteSpaceGroup(@QueryParam("spaceKey") final String spaceKeyStr,
            @QueryParam("groupName") final String groupNameStr) {
        Response response;

        // Null parameters become empty strings so the space lookup, the utility call and every log
        // message work on non-null text; an empty key then fails the lookup and yields 400.
        final String spaceKey = spaceKeyStr != null ? spaceKeyStr : "";
        final String groupName = groupNameStr != null ? groupNameStr : "";

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);

        if (validSpace == null) {
            response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        } else {
            // check the user has permission to access the space
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            } else {
                try {
                    // Removes CONFLUENCE group from space
                    // Returns boolean based on call whether a group was removed from the resource access specified.
                    if (fSpaceGroupUtil.deleteSpaceGroup(validSpace, groupName)) {
                        // True means a group was removed, giving 200; false gives 304 Not Modified
                        // so the caller can tell that nothing changed.
                        response = Response.ok().build();
                    } else {
                        response = Response.notModified().build();
                    }
                } catch (EntityException e) {
                    ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    // Entity lookup failures are reported as 500 with an ExceptionBean describing
                    // the exception.
                    response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                } catch (AuthorizationException e) {
                    LOG.error(AuthenticatedUserThreadLocal.getUsername() + " not authorised for this action", e);
                    response = Response.status(Response.Status.UNAUTHORIZED).build();
                } catch (GroupActionNotPermittedException e) {
                    LOG.error("Group actions disabled in CSUM config for space: " + spaceKey, e);
                    // Group actions turned off in configuration map to 503 here, while
                    // createGroupFromName reports the same configuration state as 401.
                    response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
                } catch (SpaceGroupPatternMismatchException e) {
                    LOG.error("SpaceKey: " + spaceKey + " is not associated with group: " + groupName, e);
                    // The group name does not match the naming pattern for this space, so the
                    // request is rejected as 400 with the space key as the body.
                    response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
                } catch (Exception e) {
                    LOG.error("Unhandled error occurred when deleting space group: " + groupName, e);
                    final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    // The specific catches above must stay before this one, or Java rejects them
                    // as unreachable; every other failure becomes 303 See Other with an
                    // ExceptionBean body.
                    response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                }
            }
        }
        return response;
    }

    /**
     * Adds members to one or more space groups, taking users directly through spaceUsers or
     * indirectly through importViaGroups. How the lists are split and resolved is done inside
     * SpaceGroupUtil.addUsersToGroups.
     */
    @PUT
    @Path("/addusers")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response addUsersToGroups(@QueryParam("spaceKey") final String spaceKeyStr,
            @QueryParam("spaceGroups") final String spaceGroupsStr,
            @QueryParam("spaceUsers") final String spaceUsersStr,
            @QueryParam("importViaGroups") final String importViaGroupsStr) {
        Response response;
        final String spaceKey = spaceKeyStr != null ? spaceKeyStr : "";
        final String spaceGroups = spaceGroupsStr != null ? spaceGroupsStr : "";
        final String spaceUsers = spaceUsersStr != null ? spaceUsersStr : "";
        final String importViaGroups = importViaGroupsStr != null ? importViaGroupsStr : "";

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
        } else {
            // check the user has permission to access the space
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            } else {
                // Requires a non-blank spaceGroups and at least one non-blank source of members.
                // For example spaceGroups "g1", spaceUsers " " and importViaGroups "" fails
                // because both member sources trim to empty, giving 204.
                if ((spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty()) || spaceGroups.trim().isEmpty()) {
                    LOG.error("No groups or users specified: spaceGroups=" + spaceGroups
                            + ", importViaGroups = null, spaceUsers=null");
                    response = Response.status(Response.Status.NO_CONTENT).build();
                } else {
                    try {
                        // Runs only after space, authentication and parameter checks all pass, so
                        // the utility always receives a non-null Space and non-blank groups.
                        AddUserOutcomeBean invalidUsersAndGroups = fSpaceGroupUtil.addUsersToGroups(validSpace, spaceGroups, spaceUsers, importViaGroups);
                        // The 200 body is only the list of failed user additions from the outcome
                        // bean, so an empty list means every requested addition went through.
                        response = Response.ok(invalidUsersAndGroups.getFailedUserAdditions()).build();
                    } catch (AuthorizationException e) {
                        // User not authorised
                        LOG.error(AuthenticatedUserThreadLocal.getUsername() + "Not authorised for this action");
                        final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                        // An authorisation failure inside the utility gives 401 with an
                        // ExceptionBean, unlike the delete and remove endpoints, which send 401
                        // with no body.
                        response = Response.status(Response.Status.UNAUTHORIZED).entity(exceptionBean).build();
                    } catch (EntityException e) {
                        LOG.error("Unable to get group/user for : " + spaceGroups, e);
                        final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                        response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                    } catch (SpaceGroupPatternMismatchException e) {
                        LOG.error("Spacekey: " + spaceKey + " not associated with this group", e);
                        // A group that does not match this space's naming pattern gives 400 with
                        // the space key as the body.
                        response = Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
                    } catch (Exception e) {
                        LOG.error("Unhandled error when adding users: " + spaceUsers + " to groups: " + spaceGroups, e);
                        final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                        response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                    }
                }
            }
        }
        return response;
    }

    /**
     * Removes members from space groups. Unlike the other endpoints, an unknown space gives 412
     * Precondition Failed rather than 400.
     */
    @DELETE
    @Path("/removeusers")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response removeUsersFromGroups(@QueryParam("spaceKey") final String spaceKeyStr,
            @QueryParam("spaceGroups") final String spaceGroupsStr,
            @QueryParam("spaceUsers") final String spaceUsersStr,
            @QueryParam("importViaGroups") final String importViaGroupsStr) {
        Response response;
        final String spaceKey = spaceKeyStr != null ? spaceKeyStr : "";
        final String spaceGroups = spaceGroupsStr != null ? spaceGroupsStr : "";
        final String spaceUsers = spaceUsersStr != null ? spaceUsersStr : "";
        final String importViaGroups = importViaGroupsStr != null ? importViaGroupsStr : "";

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null) {
            response = Response.status(Response.Status.PRECONDITION_FAILED).entity(spaceKey).build();
        } else {
            // check the user has permission to access the space
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            } else {
                // The same presence rule as addUsersToGroups, but a failure here gives 400 with a
                // localized message looked up under the key space.not.found with the space key as
                // its argument.
                if (spaceGroups.trim().isEmpty() || (spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty())) {
                    LOG.error("Insufficient data: spaceKey=" + spaceKey + ", spaceGroups=" + spaceGroups
                            + ", spaceGroupMembers=" + spaceUsers + "}, importViaGroups=" + importViaGroups);
                    response = Response.status(Response.Status.BAD_REQUEST)
                            .entity(fI18n.getText("space.not.found", spaceKey)).build();
                } else {
                    try {
                        // Get current user
                        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
                        // The authenticated user is passed on to removeGroupMembers; when no user
                        // is bound to the thread the request is refused with 401 before any change
                        // is attempted.
                        if (currentUser != null) {
                            // Call removeGroupMembers from fSpaceGroupUtil with necessary parameters
                            fSpaceGroupUtil.removeGroupMembers(validSpace, spaceGroups, spaceUsers, importViaGroups, currentUser);
                            // 200 with no body; the call reports no per-member outcome, so partial
                            // results only surface through its exceptions.
                            response = Response.ok().build();
                        } else {
                            response = Response.status(Response.Status.UNAUTHORIZED).build();
                        }
                    } catch (AuthorizationException e) {
                        LOG.error(AuthenticatedUserThreadLocal.getUsername() + " not authorised for this action.", e);
                        response = Response.status(Response.Status.UNAUTHORIZED).build();
                    } catch (SpaceGroupPatternMismatchException e) {
                        LOG.error("Problem with spacekey: " + spaceKey, e);
                        // A space and group naming mismatch gives 412, the same status this
                        // endpoint uses for an unknown space.
                        response = Response.status(Response.Status.PRECONDITION_FAILED).build();
                    } catch (EntityException e) {
                        LOG.error("Could not find users/groups: " + spaceGroups + ", " + spaceUsers, e);
                        final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                        response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                    } catch (Exception e) {
                        LOG.error("Could not remove " + spaceUsers + " from group: " + spaceGroups, e);
                        final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                        // Other failures become 303 with an ExceptionBean body, matching the other
                        // write endpoints.
                        response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                    }
                }
            }
        }
        return response;
    }

    /**
     * Generates a group with the given name in the given space.
     *
     * @param space     Space object to use when creating the group.
     * @param groupName name for the group.
     * @return a csum REST response to the call.
     */
    private Response createGroup(Space space, final String groupName) {
        // Maps the outcome of SpaceGroupUtil.createSpaceGroup onto HTTP statuses: 200 for a
        // created group, 500 when it returns null, 204 for a null space, and one status per caught
        // exception type.
        Response response;
        try {
            if (space != null) {
                // Try and create the group
                Group createdGroup = fSpaceGroupUtil.createSpaceGroup(space, groupName);

                // group creation successful
                if (createdGroup != null) {
                    // A non-null Group is treated as proof of creation; no body is returned.
                    response = Response.ok().build();
                } else {
                    response = Response.serverError().build();
                }

            } else {
                response = Response.status(Response.Status.NO_CONTENT).build();
            }

        } catch (DuplicateException e) {
            // Group already exists.
            LOG.error("space group " + groupName + " already exists", e);
            // The group already exists, so the request gets 409 Conflict rather than overwriting
            // anything.
            response = Response.status(Response.Status.CONFLICT).build();
        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + " not authorized.", e);
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (GroupActionNotPermittedException e) {
            // The space cannot be null here, because this exception can only come from
            // createSpaceGroup, which runs only inside the non-null branch.
            LOG.error("Group actions disabled in CSUM config for space: " + space.getKey(), e);
            response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        } catch (EntityException e) {
            // Error retrieving existing groups for the space
            LOG.error("Error fetching existing space groups", e);
            // Reading the existing groups of the space failed, so the request gets 500.
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        } catch (Exception e) {
            LOG.error("Unhandled error occurred when creating space group: " + groupName, e);
            // Unlike the other endpoints, the generic 303 here carries no ExceptionBean body.
            response = Response.status(Response.Status.SEE_OTHER).build();
        }
        return response;
    }

    /**
     * Wraps the inherited getValidSpaceFromKey so callers test for null instead of catching
     * InvalidSpaceException; the exception is logged with the key and then discarded, and each
     * caller chooses its own status for the null case.
     */
    private Space getValidSpaceFromSpaceKey(@QueryParam("spaceKey") String spaceKey) {
        Space validSpace = null;
        try {
            // Get the space object using the Caller function with the current spaceKey
            validSpace = getValidSpaceFromKey(spaceKey);
        } catch (InvalidSpaceException e) {
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        }

        return validSpace;
    }

    /**
     * Streams the members of a named group straight into the servlet response. Each failure path
     * writes an audit record through fAos with the operation apiExportGroupMembers, an outcome,
     * the group name, the user key and username, and a message.
     */
    @GET
    @Path("/members")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response exportGroupMembers(@Context HttpServletResponse requestResponse,
            @QueryParam("spaceKey") String spaceKeyStr,
            @QueryParam("groupName") String groupNameStr) {
        Response response;

        final String spaceKey = spaceKeyStr != null ? spaceKeyStr : "";

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        // The current user is read before the space check so that the audit record for a missing
        // space still carries the caller's identity; the key string stays null when no user is
        // logged in.
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        final UserKey userKey = currentUser != null ? currentUser.getKey() : null;
        final String userKeyString = userKey != null ? userKey.toString() : null;

        if (validSpace != null) {
            // check the user has permission to access the space
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
            if (rab.isAuthenticated()) {
                String groupName = groupNameStr != null ? groupNameStr : "";

                try {
                    // A missing groupName becomes the empty string, which GroupManager is expected
                    // to resolve to no group, leading to the 400 branch.
                    Group validGroup = fGroupManager.getGroup(groupName);
                    if (validGroup != null) {
                        // check that the group is permitted.
                        boolean isUserAuthorisedToPerformGroupMembersExport = fSpaceGroupUtil.isUserAuthorisedToViewOrModifyGroup(validSpace, validGroup.getName());

                        if (isUserAuthorisedToPerformGroupMembersExport) {
                            // SpaceGroupUtil writes the export body directly to the servlet
                            // response passed in through the Context annotation.
                            fSpaceGroupUtil.exportGroupMembers(validGroup, requestResponse);
                            // The body has already been written to the servlet response, so no
                            // Response is built and the method returns null.
                            return null;
                        } else {
                            String msg = "User is not authorised";
                            // Refusals are audited with outcome unauthorized before the 401 is
                            // returned with the message as body.
                            fAos.createAuditEntity(CSUMOperationType.apiExportGroupMembers, CSUMAuditEventOutcome.unauthorized, null, groupName, userKeyString,
                                    AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
                            response = Response.status(Response.Status.UNAUTHORIZED).entity(msg).build();
                        }
                    } else {
                        String msg = "Group does not exist";
                        fAos.createAuditEntity(CSUMOperationType.apiExportGroupMembers, CSUMAuditEventOutcome.error, null, groupName, userKeyString,
                                AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
                        // An unknown group is audited as error and returned as 400 with a
                        // plain-text message.
                        response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
                    }
                } catch (EntityException e) {
                    String msg = "Unhandled error occurred when exporting Group members";
                    fAos.createAuditEntity(CSUMOperationType.apiExportGroupMembers, CSUMAuditEventOutcome.error, null, groupName, userKeyString,
                            AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
                    final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    // Entity exceptions are audited but not logged, then returned as 500 with an
                    // ExceptionBean.
                    response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                } catch (Exception e) {
                    String msg = "Unhandled error occurred when exporting Group members";
                    fAos.createAuditEntity(CSUMOperationType.apiExportGroupMembers, CSUMAuditEventOutcome.error, null, groupName, userKeyString,
                            AuthenticatedUserThreadLocal.getUsername(), msg, null, null);
                    LOG.error(msg, e);
                    final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    // Any other exception is audited and logged, then returned as 303 with an
                    // ExceptionBean.
                    response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                }

            } else {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            }
        } else {
            String msg = "Space does not exist";
            // This audit uses the raw groupNameStr, so the recorded group name can be null when
            // the parameter was omitted.
            fAos.createAuditEntity(CSUMOperationType.apiExportGroupMembers, CSUMAuditEventOutcome.error, null, groupNameStr, userKeyString,
                    AuthenticatedUserThreadLocal.getUsername(), msg, null, null);

            response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
        }

        return response;
    }

    /**
     * Returns a page of member usernames for a group. The offset and pageSize parameters are
     * primitive ints, so JAX-RS gives them 0 when they are absent from the query string.
     */
    @GET
    @Path("/members/search")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response searchForGroupMembers(@QueryParam("spaceKey") final String spaceKeyStr,
            @QueryParam("groupName") final String groupNameStr,
            @QueryParam("query") final String query,
            @QueryParam("offset") final int offset,
            @QueryParam("pageSize") final int pageSize) {
        Response response;

        final String spaceKey = spaceKeyStr != null ? spaceKeyStr : "";

        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);

        if (validSpace != null) {
            // check the user has permission to access the space
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            } else {

                try {
                    String groupName = groupNameStr != null ? groupNameStr : "";
                    // Missing group names become the empty string, which leads to the "Group does
                    // not exist" branch when GroupManager finds no such group.
                    Group validGroup = fGroupManager.getGroup(groupName);
                    if (validGroup != null) {
                        // check that the group is permitted.
                        boolean isUserAuthorisedToPerformGroupMembersExport = fSpaceGroupUtil.isUserAuthorisedToViewOrModifyGroup(validSpace, validGroup.getName());

                        if (isUserAuthorisedToPerformGroupMembersExport) {
                            List<String> userNameList = new ArrayList<>();
                            // The page size is first passed through the inherited
                            // getMaxGroupRetrievalSize, and the query text is handed on for
                            // SpaceGroupUtil to filter with.
                            List<User> members = fSpaceGroupUtil.getPagedSpaceGroupMembers(validSpace, validGroup.getName(),
                                    getMaxGroupRetrievalSize(pageSize), offset, query, false);
                            // A null or empty page gives 200 with an empty JSON list rather than
                            // an error.
                            if (members != null && !members.isEmpty()) {
                                for (User member : members) {
                                    // Null users and users without a name are skipped, so the list
                                    // can be shorter than the page SpaceGroupUtil returned.
                                    if (member != null && member.getName() != null) {
                                        userNameList.add(member.getName());
                                    }
                                }
                            }
                            response = Response.ok(userNameList).build();
                        } else {
                            String msg = "User is not authorised to view members of this group";
                            // Refused callers get 401 with a message; unlike exportGroupMembers
                            // this endpoint writes no audit record.
                            response = Response.status(Response.Status.UNAUTHORIZED).entity(msg).build();
                        }
                    } else {
                        String msg = "Group does not exist";
                        response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
                    }
                } catch (EntityException e) {
                    String msg = "Unhandled error occurred when gathering Group members";
                    LOG.error(msg, e);
                    final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
                } catch (Exception e) {
                    String msg = "Unhandled error occurred when gathering Group members";
                    LOG.error(msg, e);
                    final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    // Any non-entity exception becomes 303 with an ExceptionBean, matching the
                    // other read endpoints.
                    response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                }

            }
        } else {
            String msg = "Space does not exist";
            response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
        }

        return response;
    }

    /**
     * Returns a group's name, the name of the user directory that holds it and its description,
     * but only when the Show Group Information setting is on and the caller may view the group.
     */
    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response getSpaceGroupInfo(@QueryParam("spaceKey") String spaceKey,
            @QueryParam("groupName") String groupName) {
        // This initial 304 is what the caller gets when the directory service returns no
        // directories, because that branch only logs and assigns nothing.
        Response response = Response.notModified().build();
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);

        if (validSpace != null) {
            // check the user has permission to access the space
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            } else {
                if (groupName != null) {
                    // A missing cached configuration counts as the feature being off, which leads
                    // to 400 with an explanatory message.
                    boolean isShowGroupInfo = fCacheManager.getCachedConfig() != null && fCacheManager.getCachedConfig().getShowGroupInformation();
                    if (isShowGroupInfo) {
                        try {
                            // check that the group is permitted.
                            boolean isUserAuthorisedToViewGroupInfo = fSpaceGroupUtil.isUserAuthorisedToViewOrModifyGroup(validSpace, groupName);

                            if (isUserAuthorisedToViewGroupInfo) {

                                com.atlassian.crowd.model.group.Group group = null;
                                String groupSourceDirectory = "";
                                String groupDescription = "";

                                // Directories are searched in the order the Crowd directory
                                // service returns them.
                                List<Directory> allDirectories = fCrowdDirectoryService.findAllDirectories();

                                if (allDirectories != null && !allDirectories.isEmpty()) {
                                    // iterate the directories until a group is found
                                    for (Directory aDirectory : allDirectories) {
                                        try {
                                            // Crowd throws GroupNotFoundException when the
                                            // directory has no such group, so the lines after this
                                            // call run only on a match, and the break keeps the
                                            // first matching directory. For example, if
                                            // directories A and B both contain the group, A's name
                                            // and description are reported.
                                            group = fCrowdDirectoryManager.findGroupByName(aDirectory.getId(), groupName);

                                            groupSourceDirectory = aDirectory.getName() != null ? aDirectory.getName() : "";
                                            // Null directory names and descriptions become empty
                                            // strings so the bean never carries null text.
                                            groupDescription = group.getDescription() != null ? group.getDescription() : "";
                                            break;
                                        } catch (GroupNotFoundException e) {
                                            // Group not found in this Directory, continue to check other directories.
                                        }
                                    }

                                    // A null group here means no directory contained the name,
                                    // which gives 400.
                                    if (group != null) {
                                        PublicApiGroupInfoBean groupData = new PublicApiGroupInfoBean(groupName, groupSourceDirectory, groupDescription);
                                        response = Response.ok(groupData).build();
                                    } else {
                                        String msg = "Group does not exist";
                                        response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
                                    }
                                } else {
                                    // The response keeps its initial 304 Not Modified value in
                                    // this branch.
                                    LOG.debug("Directory Manager could not be found. Cannot run group information query");
                                }
                            } else {
                                String msg = "User is not authorised to see this group";
                                response = Response.status(Response.Status.UNAUTHORIZED).entity(msg).build();
                            }
                        } catch (DirectoryNotFoundException e) {
                            LOG.error("DirectoryNotFoundException exception while attempting to retrieve group with the name: " + groupName
                                    + ". Exception: " + e);
                            final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                            // Crowd directory and operation failures both map to 303 with an
                            // ExceptionBean; these lines log the exception's string form rather
                            // than its stack trace.
                            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                        } catch (OperationFailedException e) {
                            LOG.error("OperationFailedException exception while attempting to retrieve group with the name: " + groupName + ". Exception: "
                                    + e);
                            final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
                            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
                        }
                    } else {
                        String msg = "Show Group Information is not enabled within CSUM System Admin configuration";
                        response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
                    }
                } else {
                    String msg = "GroupName not provided";
                    response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
                }
            }
        } else {
            String msg = "Space does not exist";
            response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
        }
        return response;
    }

    // Path for freetext search for space groups
    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response searchForSpaceGroups(@QueryParam("spaceKey") String spaceKey,
            @QueryParam("query") String query,
            @QueryParam("offset") int offset,
            @QueryParam("pageSize") int pageSize) {
        // Free-text search over the space's group names, with the page fetched from the group
        // cache and then narrowed by the blocklist and global-group filters.
        Response response;
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);

        if (validSpace != null) {
            // check the user has permission to access the space
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            } else if (invalidPrefixAndSuffix()) {
                // Both prefix and suffix are unset
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                // The inherited prefix and suffix check fails, so no space group naming rule is
                // configured and the request gets 401 with no body.
                response = Response.status(Response.Status.UNAUTHORIZED).build();
            } else {
                // Paging happens before filtering, so a page can shrink. For example, if the cache
                // returns 10 names of which 2 are blocklisted and 1 is global, the caller receives
                // 7 names. Both filters return collections that are converted back to arrays so
                // the next step and the JSON body work on String arrays.
                try {
                    // Get array of groups that match search
                    String[] groupArr = fSpaceGroupUtil.getPagedSpaceGroupsFromCache(validSpace, getMaxGroupRetrievalSize(pageSize), offset, query);
                    // Remove any groups that match the blocklist
                    groupArr = fSpaceGroupUtil.removeBlocklistedGroups(groupArr).toArray(new String[0]);
                    // Remove global groups
                    groupArr = fSpaceGroupUtil.removeGlobalGroups(groupArr).toArray(new String[0]);
                    // Return the successful response
                    response = Response.ok(groupArr).build();
                } catch (AuthorizationException e) {
                    // Only AuthorizationException is caught here; the body names the exception
                    // class and its localized message.
                    LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
                    response = Response.status(Response.Status.UNAUTHORIZED)
                            .entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
                }
            }
        } else {
            String msg = "Space does not exist";
            response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
        }
        return response;
    }

    /**
     * Lists one page of the space's groups with each group's member count, plus counts that let
     * the caller relate the page to the whole.
     */
    @GET
    @Path("/all/space/groups")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response getAllSpaceGroupsForTargetSpace(@QueryParam("spaceKey") String spaceKey,
            @QueryParam("offset") int offset,
            @QueryParam("pageSize") int pageSize) {
        Response response;
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);

        if (validSpace != null) {
            // check the user has permission to access the space
            RequestAuthenticationBean rab = authenticateEndpointForPublicApi(validSpace, AbstractCSUMRestResource.READ_ONLY_MODE_ACCESS.allow);
            if (!rab.isAuthenticated()) {
                response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
            } else if (invalidPrefixAndSuffix()) {
                // Both prefix and suffix are unset
                LOG.error("Neither the prefix or suffix is set in the CSUM config");
                response = Response.status(Response.Status.UNAUTHORIZED).build();
            } else {
                // The space is resolved a second time, and this copy is the one passed to
                // getTotalGroupsCount.
                Space currentSpace = getValidSpaceFromSpaceKey(spaceKey);

                if (currentSpace == null) {
                    response = Response.status(Response.Status.BAD_REQUEST).build();
                } else {
                    // Get all groups for space
                    try {
                        // A null query is passed, so the page is fetched without a search filter.
                        String[] spaceGroups = fSpaceGroupUtil.getPagedSpaceGroupsFromCache(validSpace, getMaxGroupRetrievalSize(pageSize), offset, null);
                        // Get the total found  number of groups before any filtering occurs
                        int totalFoundSpaceGroups = fSpaceGroupUtil.getTotalGroupsCount(currentSpace);
                        // Store the current amount of space groups
                        int groupsBeforeFilter = spaceGroups.length;
                        // Remove any groups that match the blocklist
                        spaceGroups = fSpaceGroupUtil.removeBlocklistedGroups(spaceGroups).toArray(new String[0]);
                        // Remove global groups
                        spaceGroups = fSpaceGroupUtil.removeGlobalGroups(spaceGroups).toArray(new String[0]);
                        // Calculate the number of groups removed
                        int filteredGroups = groupsBeforeFilter - spaceGroups.length;
                        // Sort the groups
                        Arrays.sort(spaceGroups);

                        // Get the member count and add group to list
                        ArrayList<PublicApiGroupMembersBean> data = new ArrayList<>();
                        // filteredGroups is the page length before minus after filtering. For
                        // example, 10 fetched names with 1 blocklisted and 2 global leave 7 sorted
                        // names and filteredGroups 3. A name that GroupManager cannot resolve is
                        // logged and left out of data without being added to filteredGroups.
                        for (int i = 0; i < spaceGroups.length; i++) {
                            Group group = fGroupManager.getGroup(spaceGroups[i]);
                            int membersCount = 0;
                            if (group != null) {
                                // The member count is the size of the member-name list
                                // UserAccessor returns for the group.
                                membersCount = fUserAccessor.getMemberNamesAsList(group).size();
                                data.add(new PublicApiGroupMembersBean(group.getName(), membersCount));
                            } else {
                                LOG.error("Error fetching groups members because the group could no be found in confluence");
                            }
                        }
                        // The bean carries the sorted group and count pairs, the number removed by
                        // filtering and the pre-filter total, so a client can page through results
                        // using these figures.
                        PublicApiAllGroupsList dataTableFormat = new PublicApiAllGroupsList(data, filteredGroups, totalFoundSpaceGroups);
                        response = Response.ok(dataTableFormat).build();
                    } catch (AuthorizationException e) {
                        LOG.error(AuthenticatedUserThreadLocal.getUsername() + NOT_AUTHORIZED_FOR_THIS_ACTION, e);
                        response = Response.status(Response.Status.UNAUTHORIZED)
                                .entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
                    } catch (Exception e) {
                        LOG.error("There was an unexpected exception thrown trying to get groups for import for space: " + spaceKey, e);
                        // Any failure other than authorisation, including a failed group or member
                        // lookup, becomes 403 with no body.
                        response = Response.status(Response.Status.FORBIDDEN).build();
                    }
                }
            }
        } else {
            String msg = "Space does not exist";
            response = Response.status(Response.Status.BAD_REQUEST).entity(msg).build();
        }
        return response;
    }

    /**
     * Returns the DirectoryManager, looking it up through the SAL ComponentLocator on first use
     * when the injected value was null and storing it for later calls.
     */
    private DirectoryManager getDirectoryManager() {
        if (fCrowdDirectoryManager == null) {
            fCrowdDirectoryManager = ComponentLocator.getComponent(DirectoryManager.class);
        }
        return fCrowdDirectoryManager;
    }
}
