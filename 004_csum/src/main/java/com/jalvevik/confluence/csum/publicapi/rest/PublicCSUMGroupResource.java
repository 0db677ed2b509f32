/*
 * Exposes a public REST API under /public/group for creating and deleting space groups and for
 * adding or removing their members. Each endpoint follows the same order. It resolves the space
 * key through getValidSpaceFromSpaceKey, runs the inherited isPermitted check on that space,
 * validates its inputs, and then delegates to SpaceGroupUtil. Checked exceptions from the util are
 * mapped to specific HTTP statuses, and any other error becomes 303 See Other. Only the injected
 * collaborators are kept between requests, and only the create path reads the cached configuration
 * before delegating.
 */
package com.jalvevik.confluence.csum.publicapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.fugue.Pair;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.impl.EntityMissingException;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.rest.AbstractCSUMRestResource;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import java.io.Serializable;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.PRECONDITION_FAILED;

@Path ("/public/group")
@PublicApi
public class PublicCSUMGroupResource extends AbstractCSUMRestResource {

    private final static Logger LOG = LogManager.getLogger(PublicCSUMGroupResource.class);
    ICSUMActiveObjectService fAos;
    // Supplies the cached configuration whose group-actions flag is read by createGroupFromName
    // before any group is created.
    private final ICSUMCacheManager fCacheManager;
    private final SpaceGroupUtil fSpaceGroupUtil;
    // Passed to every ExceptionBean built here, alongside the caught exception, when an error
    // response needs a JSON body.
    private final PluginAccessor fPluginAccessor;
    // Resolves the localised message sent as the body when removeUsersFromGroups rejects a request
    // for missing groups or users.
    private final I18nResolver fI18n;

    // Stands in for absent query parameters in three of the four endpoints, so that the later
    // trim().isEmpty() checks and the util calls receive a String rather than null.
    private static final String EMPTY_STRING = "";


    // The first, fifth, sixth and seventh dependencies are handed to the base resource, which uses
    // them for space lookup, permission and token checks; the rest are stored here.
    public PublicCSUMGroupResource(@ComponentImport SpaceManager spaceManager, ICSUMCacheManager cacheManager,
                                   ICSUMActiveObjectService aos, SpaceGroupUtil grpUtil,
                                   CSUMPermissionUtil permissionUtil,
                                   XsrfTokenService tokenService, PermissionManager permissionManager,
                                   @ComponentImport PluginAccessor pluginAccessor, @ComponentImport I18nResolver i18n) {

        super(spaceManager, permissionUtil, tokenService, permissionManager);
        fCacheManager = cacheManager;
        fAos = aos;
        fSpaceGroupUtil = grpUtil;
        fPluginAccessor = pluginAccessor;
        fI18n = i18n;
    }

    /**
     * @param spaceKey the key of the space that the Group will be created in
     * @param groupName the name of the group to be created
     * @return the HTTP response
     */
    @POST
    @Path("/create")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createGroupFromName(@QueryParam("spaceKey") String spaceKey,
                                    @QueryParam("groupName") String groupName) {
        Response response;
        // Unlike the other endpoints, spaceKey is passed on as received rather than defaulted to
        // the empty string; an unresolvable key returns 400 with the key echoed as the body.
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null)
            return Response.status(BAD_REQUEST).entity(spaceKey).build();

        boolean isPermitted = isPermitted(validSpace);
        if (!isPermitted)
            return Response.status(Response.Status.UNAUTHORIZED).build();


        // A missing groupName short-circuits to 204 No Content before the configuration is
        // consulted or anything is created.
        if (groupName != null) {

            // The global group-actions flag is checked up front here, so a disabled configuration
            // never reaches createGroup.
            if (!fCacheManager.getCachedConfig().isGroupActionsPermitted()) {
                // The status call replaces the 200 set by ok(), so the client receives 401 with no
                // body.
                response = Response.ok().status(Response.Status.UNAUTHORIZED).build();
            } else {
                // createGroup performs the creation and maps its failures to statuses, so this
                // method only selects the response path.
                response = createGroup(validSpace, groupName);
            }
        } else {
            response = Response.noContent().status(Response.Status.NO_CONTENT).build();
        }
        return response;
    }


    /**
     * Deletes the group from the space
     * @param spaceKeyStr the {@link Space space} key of the group to delete
     * @param groupNameStr the {@link Group group} name
     * @return the HTTP response
     *
     */
    @DELETE
    @Path("/delete")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteSpaceGroup(@QueryParam("spaceKey") final String spaceKeyStr,
                                 @QueryParam("groupName") final String groupNameStr) {

        // Null parameters become empty strings, so a request without groupName reaches
        // deleteSpaceGroup with "" and not null.
        final String spaceKey = (spaceKeyStr != null) ? spaceKeyStr : EMPTY_STRING;
        final String groupName = (groupNameStr != null) ? groupNameStr : EMPTY_STRING;

        Response response;
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null)
            return Response.status(BAD_REQUEST).entity(spaceKey).build();

        boolean isPermitted = isPermitted(validSpace);
        if (!isPermitted)
            return Response.status(Response.Status.UNAUTHORIZED).build();

        try {

            // A true result answers 200; false answers 304 Not Modified, meaning nothing was
            // deleted.
            boolean success = fSpaceGroupUtil.deleteSpaceGroup(validSpace, groupName);
            if (success) {
                response = Response.ok().build();
            } else {
                response = Response.notModified().build();
            }

        } catch (EntityMissingException e) {
            // A missing user or group entity is reported as 500 with an ExceptionBean body, not as
            // a client error.
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();

        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + " not authorised for this action", e);
            response = Response.status(Response.Status.UNAUTHORIZED).build();

        } catch (GroupActionNotPermittedException e) {
            // Here the group-actions flag is enforced by the util raising this exception rather
            // than by a pre-check, and the disabled state maps to 503.
            LOG.error("Group actions disabled in CSUM config for space: " + spaceKey, e);
            response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();

        } catch (SpaceGroupPatternMismatchException e) {
            // A group that does not belong to the given space is treated as a bad request, and the
            // space key is echoed as the body.
            LOG.error("SpaceKey: " + spaceKey + " is not associated with group: " + groupName, e);
            response = Response.status(BAD_REQUEST).entity(spaceKey).build();

        } catch (Exception e) {
            LOG.error("Unhandled error occurred when deleting space group: " + groupName, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);

            // Unexpected failures return 303 See Other with an ExceptionBean body, the same
            // convention the other endpoints use.
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }

        return response;
    }

    /**
     * Adds users to groups for the {@link Space} with given spacekey
     * @param spaceKeyStr the {@link Space space} key
     * @param spaceGroupsStr the {@link Group group} names, comma seperated
     * @param spaceUsersStr the user names, comma separated
     * @param importViaGroupsStr the {@link Group groups} to be imported, comma separated
     * @return HTTP response
     *
     */
    @PUT
    @Path("/addusers")
    @Produces({MediaType.APPLICATION_JSON})
    public Response addUsersToGroups(@QueryParam("spaceKey") final String spaceKeyStr,
                                     @QueryParam("spaceGroups") final String spaceGroupsStr,
                                     @QueryParam("spaceUsers") final String spaceUsersStr,
                                     @QueryParam("importViaGroups") final String importViaGroupsStr){

        final String spaceKey = (spaceKeyStr != null) ? spaceKeyStr : EMPTY_STRING;
        final String spaceGroups = (spaceGroupsStr != null) ? spaceGroupsStr : EMPTY_STRING;
        final String spaceUsers = (spaceUsersStr != null) ? spaceUsersStr : EMPTY_STRING;
        final String importViaGroups = (importViaGroupsStr != null) ? importViaGroupsStr : EMPTY_STRING;

        Response response;
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        if (validSpace == null)
            return Response.status(BAD_REQUEST).entity(spaceKey).build();

        boolean isPermitted = isPermitted(validSpace);
        if (!isPermitted)
            return Response.status(Response.Status.UNAUTHORIZED).build();

        // The request needs at least one target group and at least one source of members, either
        // users or groups to import from. For example, spaceGroups="dev", spaceUsers="" and
        // importViaGroups="  " trims both sources to empty and returns 204.
        if ((spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty()) || (spaceGroups.trim().isEmpty())) {
            LOG.error("No groups or users specified: spaceGroups=" + spaceGroups
                    + ", importViaGroups = " + null
                    + ", spaceUsers=" + null);
            return Response.status(Response.Status.NO_CONTENT).build();
        }

        try {
            // The util returns a pair of maps. Only the left map, held as invalidUsers, is sent as
            // the JSON body of a 200; the right map is ignored here.
            Pair<Map<String, String>, Map<String, String>> invalidUsersAndGroups = fSpaceGroupUtil.addUsersToGroups(validSpace, spaceGroups, spaceUsers, importViaGroups);

            Map<String, String> invalidUsers = invalidUsersAndGroups.left();
            response = Response.ok(invalidUsers).build();

        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + "Not authorised for this action");
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            // Unlike deleteSpaceGroup and removeUsersFromGroups, the 401 here carries an
            // ExceptionBean body.
            response = Response.status(Response.Status.UNAUTHORIZED).entity(exceptionBean).build();

        } catch (EntityException e) {
            // Failures to look up users or groups are reported as 500, with the requested group
            // list in the log for diagnosis.
            LOG.error("Unable to get group/user for : " + spaceGroups, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();

        } catch (SpaceGroupPatternMismatchException e) {
            LOG.error("Spacekey: " + spaceKey + " not associated with this group", e);
            // A group that does not match the space answers 400 with the space key, as in
            // deleteSpaceGroup.
            response = Response.status(BAD_REQUEST).entity(spaceKey).build();

        } catch (Exception e) {
            LOG.error("Unhandled error when adding users: " + spaceUsers + " to groups: " + spaceGroups, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }

        return response;
    }

    /**
     * Removes members from space groups
     * @param spaceKeyStr the spaceKey of the {@link Space space} that the group belongs to
     * @param spaceGroupsStr the {@link Group groups} that the user(s) will be removed from, comma separated
     * @param spaceUsersStr the user names, comma separated
     * @param importViaGroupsStr the {@link Group group} to be imported, comma separated
     * @return HTTP response
     *
     */
    @DELETE
    @Path("/removeusers")
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeUsersFromGroups(@QueryParam("spaceKey") final String spaceKeyStr,
                                          @QueryParam("spaceGroups") final String spaceGroupsStr,
                                          @QueryParam("spaceUsers") final String spaceUsersStr,
                                          @QueryParam("importViaGroups") final String importViaGroupsStr) {

        final String spaceKey = (spaceKeyStr != null) ? spaceKeyStr : EMPTY_STRING;
        final String spaceGroups = (spaceGroupsStr != null) ? spaceGroupsStr : EMPTY_STRING;
        final String spaceUsers = (spaceUsersStr != null) ? spaceUsersStr : EMPTY_STRING;
        final String importViaGroups = (importViaGroupsStr != null) ? importViaGroupsStr : EMPTY_STRING;

        Response response;
        Space validSpace = getValidSpaceFromSpaceKey(spaceKey);
        // This endpoint reports an unresolvable space as 412 Precondition Failed, where the others
        // use 400.
        if (validSpace == null)
            return Response.status(PRECONDITION_FAILED).entity(spaceKey).build();

        boolean isPermitted = isPermitted(validSpace);
        if (!isPermitted)
            return Response.status(Response.Status.UNAUTHORIZED).build();

        // The condition is the same as in addUsersToGroups, but a failure here answers 400 with a
        // message body instead of 204.
        if (spaceGroups.trim().isEmpty() || (spaceUsers.trim().isEmpty() && importViaGroups.trim().isEmpty())) {

            LOG.error("Insufficient data: spaceKey=" + spaceKey
                    + ", spaceGroups=" + spaceGroups
                    + ", spaceGroupMembers=" + spaceUsers + "}"
                    + ", importViaGroups=" + importViaGroups);
            // The body is the text resolved for the "space.not.found" key, with the space key as
            // its only argument.
            return Response.status(BAD_REQUEST).entity(fI18n.getText("space.not.found", new Serializable[]{spaceKey})).build();
        }

        try {
            // The acting user is read from the request thread and passed to the util; with no
            // authenticated user the util is never called and 401 is returned.
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            if (currentUser != null) {
                fSpaceGroupUtil.removeGroupMembers(validSpace, spaceGroups, spaceUsers, importViaGroups, currentUser);
                response = Response.ok().build();
            } else {
                response = Response.status(Response.Status.UNAUTHORIZED).build();
            }


        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + " not authorised for this action.", e);
            response = Response.status(Response.Status.UNAUTHORIZED).build();

        } catch (SpaceGroupPatternMismatchException e) {
            LOG.error("Problem with spacekey: " + spaceKey, e);
            // A group and space mismatch answers 412 here, whereas addUsersToGroups and
            // deleteSpaceGroup answer 400 for the same exception.
            response = Response.status(Response.Status.PRECONDITION_FAILED).build();

        } catch (EntityException e) {
            LOG.error("Could not find users/groups: " + spaceGroups + ", " + spaceUsers, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            // Lookup failures become 500 with an ExceptionBean body, matching addUsersToGroups.
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();

        } catch (Exception e) {
            LOG.error("Could not remove " + spaceUsers + " from group: " + spaceGroups, e);
            ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
            // All other errors become 303 with an ExceptionBean body, so the client always
            // receives the exception details.
            response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
        }

        return response;
    }

    /**
     * Uses the group name to build the group and persists it in the space
     * @param space the {@link Space} to create {@link Group} in
     * @param groupName the name of the group
     * @return the response
     *
     */
    private Response createGroup(Space space, String groupName) {
        Response response;

        try {

            // The public caller only passes a non-null space, but a null one here would return 204
            // instead of reaching the util.
            if(space != null) {

                // A non-null group from the util means success (200); a null one, without an
                // exception, is reported as a generic 500.
                Group createdGroup = fSpaceGroupUtil.createSpaceGroup(space, groupName);
                if (createdGroup != null) {
                    response = Response.ok().build();
                } else {
                    response = Response.serverError().build();
                }
            } else {
                response = Response.status(Response.Status.NO_CONTENT).build();
            }

        } catch (DuplicateException e) {
            // An existing group with the same name answers 409 Conflict.
            LOG.error("space group " + groupName + " already exists", e);
            response = Response.status(Response.Status.CONFLICT).build();

        } catch (AuthorizationException e) {
            LOG.error(AuthenticatedUserThreadLocal.getUsername() + " not authorized.", e);
            response = Response.status(Response.Status.UNAUTHORIZED).build();

        } catch (GroupActionNotPermittedException e) {
            // Maps a disabled group-actions setting reported by the util to 503, the same status
            // deleteSpaceGroup uses.
            LOG.error("Group actions disabled in CSUM config for space: " + space.getKey(), e);
            response = Response.status(Response.Status.SERVICE_UNAVAILABLE).build();

        } catch (EntityException e) {
            LOG.error("Error fetching existing space groups", e);
            // Unlike the public endpoints' error paths, these failures return no ExceptionBean, so
            // the client sees only the status.
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();

        } catch (Exception ex) {
            LOG.error("Unhandled error occurred when creating space group: " + groupName, ex);
            // An unexpected error answers 303 with no body, and the cause is only in the log.
            response = Response.status(Response.Status.SEE_OTHER).build();
        }
        return response;
    }

    /**
     *
     * @param spaceKey the key of the space to search for {@link Space}
     * @return the {@link Space}, or null if the key is invalid
     */
    private Space getValidSpaceFromSpaceKey(@QueryParam("spaceKey") String spaceKey) {
        // Starts as null so that the return below yields null whenever the inherited lookup
        // throws.
        Space validSpace = null;
        try {
            // The inherited lookup signals an unknown key with InvalidSpaceException; it is logged
            // and swallowed here, so each endpoint tests for null and picks its own status.
            validSpace = getValidSpaceFromKey(spaceKey);
        } catch (InvalidSpaceException e) {
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        }
        return validSpace;
    }
}
