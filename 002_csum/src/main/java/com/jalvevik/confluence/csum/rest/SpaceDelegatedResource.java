/*
 * Serves the REST endpoints under "spacedlg" that let a signed-in user manage space-delegated
 * groups: list the groups they may see, page through a group's members, search groups, and add or
 * remove users. Every endpoint first runs guard checks (resolving the space key, the inherited
 * auth/XSRF check, and the prefix/suffix config check) and returns a bare status code as soon as
 * one fails. Only after that does it hand off to DlgGroupManager, GroupUtil or ICSUMCacheManager.
 * The table endpoints take DataTables-style draw/start/length parameters and send back draw with
 * the total and filtered counts. The class holds no state of its own besides the injected
 * collaborators.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.impl.EntityMissingException;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;
import com.jalvevik.confluence.csum.rest.beans.DataTableUserList;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.service.cache.CSUMDlgGroupCacheEntry;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgEntryXmlStrConv;
import com.jalvevik.confluence.csum.util.DlgGroupManager;
import com.jalvevik.confluence.csum.util.GroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadOnlyAccessAllowed
@Path("spacedlg")
@RequiresLicensedConfluenceAccess
public class SpaceDelegatedResource extends AbstractCSUMRestResource {
	private static final Logger LOG = LoggerFactory.getLogger(SpaceDelegatedResource.class);
	private final GroupUtil fGroupUtil;
	private final UserAccessor fUserAccessor;
	private final GroupManager fGroupManager;
	/**
	 * The same cache manager instance is also handed to the superclass, so the base class's checks
	 * and these endpoints read one shared cache.
	 */
	private final ICSUMCacheManager fCacheManager;
	/**
	 * Does the group work for the search, add, remove and list-formatting endpoints.
	 */
	private final DlgGroupManager fDgm;
	private final PluginAccessor fPluginAccessor;

	public SpaceDelegatedResource(
			@ComponentImport final SpaceManager spaceManager,
			final GroupUtil groupUtil,
			@ComponentImport final UserAccessor userAccessor,
			@ComponentImport final GroupManager groupManager,
			final ICSUMCacheManager cacheManager,
			final DlgGroupManager dGm,
			final CSUMPermissionUtil permissionUtil,
			@ComponentImport XsrfTokenService tokenService,
			final PermissionManager permissionManager,
			@ComponentImport final PluginAccessor pluginAccessor) {
		// Space lookup, permission and XSRF helpers such as getValidSpaceFromKey and
		// isUnauthorizedOrBadXsrfToken come from the superclass built here.
		super(spaceManager, permissionUtil, tokenService, permissionManager,
				cacheManager);
		this.fGroupUtil = groupUtil;
		this.fUserAccessor = userAccessor;
		this.fGroupManager = groupManager;
		this.fCacheManager = cacheManager;
		this.fDgm = dGm;
		this.fPluginAccessor = pluginAccessor;
	}

	/**
	 * Method is called from client to get list of delegated group
	 * related to the space and is used to populate the table.
	 *
	 * This will use server side paging or client side paging
	 * depending on the setting.
	 */
	@GET
	@Path("/list")
	@Produces(MediaType.APPLICATION_JSON)
	// authenticated user
	public Response getDelegatedGroups(
			@Context final HttpServletRequest hsr,
			@QueryParam("spacekey") final String spaceKey,
			@QueryParam("searchVal") final String search,
			@QueryParam("isGroupProc") final boolean isServerSideProcEnabled,
			@QueryParam("length") final int maxRows,
			@QueryParam("draw") final int draw,
			@QueryParam("start") final int offset,
			@QueryParam("atl_token") final String atlToken)
			throws EntityException, JAXBException {

		Space validSpace = null;
		try {
			// An invalid key throws, giving 400. The space is resolved before the auth check, so a
			// bad key yields 400 even for a caller who would be rejected as unauthorized.
			validSpace = getValidSpaceFromKey(spaceKey);
		} catch (final InvalidSpaceException e) {
			LOG.error("Invalid Space, cannot retrieve dlgGroups in delegated resource", e);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		// check whether user is authenticated
		if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// A null return without an exception is also treated as a bad request, but only after the
		// auth check has passed.
		if(validSpace == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		// check if csum config is valid
		if(invalidPrefixAndSuffix()) {
			LOG.error("Neither the prefix or suffix is set in the CSUM config");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// With no authenticated user on this thread the endpoint answers 204 No Content rather
		// than 401.
		final ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();

		final Response response;

		if (remoteUser != null) {
			String[] groupEntryBeans;

			// Server-side mode asks the cache for one page of maxRows entries starting at offset
			// and filtered by search. Client-side mode fetches the whole list and lets the browser
			// page and filter it.
			if (isServerSideProcEnabled) {
				groupEntryBeans = fCacheManager
						.getPagedDlgGroupsForUser(remoteUser, maxRows, offset, search);
			} else {

				groupEntryBeans = fCacheManager
						.getDlgGroupsForUser(remoteUser);
			}

			// The counts are computed the same way in both modes. For example, with 40 groups in
			// total and a search matching 3 of them, total is 40 and filtered is 3; with no
			// search, filtered equals total.
			final int total = fCacheManager.getTotalGroupCount(remoteUser);
			final int filtered;
			if (search == null || search.isEmpty()) {
				filtered = total;
			} else {
				filtered = fCacheManager.getFilteredGroupCount(remoteUser,
						search);
			}

			// The cache returns entries as strings, and each one is converted back into a
			// cache-entry bean before formatting.
			final CSUMDlgGroupCacheEntry[] visibleGroupList = new CSUMDlgGroupCacheEntry[groupEntryBeans.length];
			for (int i = 0; i < groupEntryBeans.length; i++) {
				visibleGroupList[i] = DlgEntryXmlStrConv
						.stringToBean(groupEntryBeans[i]);
			}

			// draw is echoed back so the client can match this reply to its request.
			response = Response
					.ok(fDgm.formatSpaceDelegatedGroupData(visibleGroupList,
							draw, filtered, total)).build();
		} else {
			response = Response.noContent().build();
		}
		return response;
	}

	/**
	 * Method is called from client to get the members of a group.
	 * This may use server side filtering and pagination, depending on the setting.
	 */
	@GET
	@Path("/members")
	@Produces(MediaType.APPLICATION_JSON)
	// authenticated user
	public Response getGroupMembers(
			@Context final HttpServletRequest hsr,
			@QueryParam("spacekey") final String spaceKey,
			@QueryParam("draw") final int draw,
			@QueryParam("start") final int offset,
			@QueryParam("length") final int maxRows,
			@QueryParam("searchVal") final String searchVal,
			@QueryParam("isUserProc") final boolean isServerSideProcEnabled,
			@QueryParam("group") final String group,
			@QueryParam("highlightedGroup") final String selectedGroup,
			@QueryParam("atl_token") final String atlToken) {
		Space validSpace = null;

		try {
			validSpace = getValidSpaceFromKey(spaceKey);
		} catch (final InvalidSpaceException e) {
			LOG.error("Invalid Space, cannot retrieve group members in delegated resource", e);
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		// check whether user is authenticated
		if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		if(validSpace == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		// check if csum config is valid
		if(invalidPrefixAndSuffix()) {
			LOG.error("Neither the prefix or suffix is set in the CSUM config");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		Response response;

		try {
			List<User> memberList;
			// Paged lookup happens only when highlightedGroup names a group. Client-side mode uses
			// the plain group parameter instead.
			if ((isServerSideProcEnabled && serverSideGroupSelected(selectedGroup))) {
				String groupName = null;
				// highlightedGroup is comma-separated and its second field is the group name, so
				// "x,grp" gives "grp".
				final String[] split = selectedGroup.split(",");
				if (split.length > 0) {
					groupName = split[1];
				}

				if (searchVal != null && !searchVal.isEmpty()) {
					// A non-empty searchVal limits the page to matching members. Otherwise null is
					// passed so the page is unfiltered.
					memberList = fGroupUtil.getPagedGroupMembers(groupName, offset, maxRows, searchVal);
				} else {
					memberList = fGroupUtil.getPagedGroupMembers(groupName, offset, maxRows, null);
				}
			} else if (isServerSideProcEnabled) {
				// Server-side mode with no group selected returns an empty list. The counts below
				// then stay 0, so the table shows nothing.
				memberList = new ArrayList<User>();
			} else {
				// Client-side mode loads every member of the group at once, and paging is left to
				// the browser.
				memberList = fGroupUtil.getGroupMembers(group);
			}

			final User[] arr = new User[memberList.size()];
			memberList.toArray(arr);

			final DataTableUserList dataTableFormat;

			if (isServerSideProcEnabled) {
				int filteredRecords = 0;
				int totalRecords = 0;
				if (serverSideGroupSelected(selectedGroup)) {
					// get the total and filtered record counts
					final String[] split = selectedGroup.split(",");
					// The total count and the filtered count are fetched separately from the page
					// itself, using the same group name as the page lookup.
					totalRecords = fGroupUtil.getTotalGroupMembersCount(split[1]);
					if (searchVal != null && !searchVal.isEmpty()) {
						filteredRecords = fGroupUtil
								.getFilteredGroupMembersCount(split[1],
										searchVal);
					} else {
						filteredRecords = totalRecords;
					}
				}

				// This constructor carries draw and the counts for server-side paging. The shorter
				// one at the else branch is used when the client pages the full list.
				dataTableFormat = new DataTableUserList(arr, fUserAccessor,
						fGroupManager, fCacheManager, fGroupUtil, draw,
						totalRecords, filteredRecords);
			} else {
				dataTableFormat = new DataTableUserList(arr, fUserAccessor,
						fGroupManager, fCacheManager, fGroupUtil);
			}

			response = Response.ok(dataTableFormat).build();
		} catch (final EntityMissingException e) {
			LOG.error("Could not get group members for: " + (group != null ? group : "null"), e);
			response = Response.status(Response.Status.NOT_FOUND)
					.entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		} catch (final EntityException e) {
			LOG.error("Could not get group members for: " + (group != null ? group : "null"), e);
			response = Response.serverError()
					.entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
		}
		return response;
	}

	/**
	 * Returns group names matching the query prefix, capped at 100, as a JSON object {"groups":
	 * [...]}. Only the XSRF token is checked here, since no space key is involved, and a missing
	 * user gets 401.
	 */
	@GET
	@Path("/group/search")
	@Produces(MediaType.APPLICATION_JSON)
	// authenticated user
	public Response searchGroups(
			@Context final HttpServletRequest hsr,
			@QueryParam("query") final String groupPrefix,
			@QueryParam("dlggroupid") final int dlgGroupId,
			@QueryParam("atl_token") final String atlToken)
			throws EntityException, JAXBException {

		// check the XSRF token
		if (isTokenInvalid(hsr)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// check if csum config is valid
		if(invalidPrefixAndSuffix()) {
			LOG.error("Neither the prefix or suffix is set in the CSUM config");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		final ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();
		final Response response;

		if (remoteUser != null) {
			// The current user is passed to the search so that it can decide which delegated
			// groups this user may see.
			final List<String> groupList = fDgm.performSpaceDlgGroupSearch(
					groupPrefix, 100, remoteUser);

			final String[] groupArr = new String[groupList.size()];
			groupList.toArray(groupArr);

			final Map<String, String[]> result = new HashMap<String, String[]>();
			result.put("groups", groupArr);

			response = Response.ok(result).build();
		} else {
			response = Response.status(Response.Status.UNAUTHORIZED).build();
		}
		return response;
	}

	/**
	 * Adds users to one or more delegated groups in the space, either named directly in spaceUsers
	 * or taken from the groups in importViaGroups. It responds with one result bean per outcome
	 * from DlgGroupManager.
	 */
	@PUT
	@Path("/addusers")
	@Produces(MediaType.APPLICATION_JSON)
	// authenticated user
	public Response addUsersToGroups(
			@Context final HttpServletRequest hsr,
			@QueryParam("spacekey") final String spaceKey,
			@QueryParam("dlggroups") final String dlgGroups,
			@FormParam("spaceusers") final String spaceUsers,
			@FormParam("importViaGroups") final String importViaGroups,
			@QueryParam("atl_token") final String atlToken) {

		// check if csum config is valid
		if(invalidPrefixAndSuffix()) {
			LOG.error("Neither the prefix or suffix is set in the CSUM config");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		Space validSpace;
		try {
			validSpace = getValidSpaceFromKey(spaceKey);
		} catch (final InvalidSpaceException e) {
			LOG.error("Invalid Space, cannot add members in delegated resource", e);
			return Response.status(Response.Status.BAD_REQUEST).entity(spaceKey).build();
		}

		// check whether user is authenticated
		if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// dlgGroups must be non-blank, and at least one source of users (spaceUsers or
		// importViaGroups) must be non-blank. Otherwise nothing is done and 204 is returned.
		if (dlgGroups != null && !dlgGroups.trim().isEmpty() &&
				((spaceUsers != null && !spaceUsers.trim().isEmpty()) ||
						importViaGroups!=null && !importViaGroups.trim().isEmpty())) {
			Response response;
			try {
				final JSONAddUserResultBean[] result = fDgm.addUsersToGroups(
						validSpace, dlgGroups, spaceUsers, importViaGroups);

				response = Response.ok(result).build();
			} catch (final AuthorizationException e) {
				LOG.error("{} is not authorized to add users to delegated groups: {}",
						AuthenticatedUserThreadLocal.getUsername(), dlgGroups);
				response = Response.status(Response.Status.UNAUTHORIZED).build();
			} catch (final EntityException e) {
				LOG.error("Could not get group members for space: " + spaceKey, e);
				final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
			} catch (final Exception e) {
				LOG.error("Unhandled error when adding users: "
						+ (spaceUsers != null ? spaceUsers : "null")
						+ " to group(s): " + dlgGroups
						+ ", " + (importViaGroups != null ? importViaGroups : "null"), e);
				final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
				response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
			}
			return response;
		} else {
			LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + spaceUsers);
			return Response.status(Response.Status.NO_CONTENT).build();
		}
	}

	/**
	 * Removes users from delegated groups, either by username or via membership groups. Note that
	 * the XSRF token parameter here is named "atltoken", not "atl_token" as in the other
	 * endpoints.
	 */
	@DELETE
	@Path("/removeusers")
	@Produces(MediaType.APPLICATION_JSON)
	// authenticated user
	public Response removeGroupMembers(
			@Context final HttpServletRequest hsr,
			@QueryParam("spacekey") final String spaceKey,
			@QueryParam("dlggroups") final String dlgGroups,
			@QueryParam("usernames") final String userNames,
			@QueryParam("viamembership") String viaMembershipGroups,
			@QueryParam("atltoken") final String atlToken)
			throws EntityException {

		// check if csum config is valid
		if(invalidPrefixAndSuffix()) {
			LOG.error("Neither the prefix or suffix is set in the CSUM config");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		Space validSpace;
		try {
			validSpace = getValidSpaceFromKey(spaceKey);
		} catch (final InvalidSpaceException e) {
			LOG.error("Invalid Space, cannot remove members in delegated resource", e);
			return Response.status(Response.Status.PRECONDITION_FAILED).entity(spaceKey).build();
		}

		// check whether user is authenticated
		if (isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// The same rule as adding applies: the groups must be named, and at least one of usernames
		// or viamembership must be non-blank, otherwise 204.
		if (dlgGroups != null && !dlgGroups.trim().isEmpty() &&
				((userNames != null && !userNames.trim().isEmpty()) ||
						(viaMembershipGroups != null && !viaMembershipGroups.trim().isEmpty()))) {
			// This check runs before any removal and refuses with 403 when removing the listed
			// usernames would leave a group with no members. The viamembership groups are not
			// passed to this check.
			if (fDgm.isRemovingLastUser(dlgGroups, userNames, validSpace)) {
				return Response.status(Response.Status.FORBIDDEN).build();
			}
			Response response;
			try {
				// The response body is the list returned by the removal, holding the entries that
				// could not be removed. An empty list means every removal succeeded.
				final List<String> failedToRemove = fDgm.removeUsersSpaceDlgGroups(
						dlgGroups, userNames, viaMembershipGroups, validSpace);
				response = Response.ok(failedToRemove).build();
			} catch (final RemoveAllUsersException e) {
				LOG.error("Attempting to remove last member from group(s): " + dlgGroups);
				response = Response.status(Response.Status.BAD_REQUEST)
						.entity(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
			} catch (final AuthorizationException e) {
				LOG.error("{} is not authorized to remove users from delegated groups: {}",
						AuthenticatedUserThreadLocal.getUsername(), dlgGroups);
				response = Response.status(Response.Status.UNAUTHORIZED).build();
			} catch (final Exception e) {
				LOG.error("Unhandled error when removing group members: "
						+ (userNames != null ? userNames : "null") + " from: " + dlgGroups
						+ ", " + (viaMembershipGroups != null ? viaMembershipGroups : "null"), e);
				final ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
				response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
			}
			return response;
		} else {
			LOG.error("No groups or users specified: spaceGroups=" + dlgGroups + ", spaceUsers=" + userNames);
			return Response.status(Response.Status.NO_CONTENT).build();
		}
	}

	/**
	 * Returns true if a group is selected, i.e. the value is neither empty nor "null".
	 */
	private boolean serverSideGroupSelected(final String spaceGroup) {
		// The literal string "null" is also rejected, so a client that serializes an unset value
		// as "null" counts as having no group selected.
		return spaceGroup != null && !spaceGroup.equals("") && !spaceGroup.equals("null");
	}
}
