/*
 * Exposes admin REST endpoints under /dlggroup for delegated groups: searching candidate groups,
 * listing and counting delegated groups and their authorized entities, adding groups, authorizing
 * and deauthorizing users and groups, removing a delegated group and clearing its cached data.
 * Every endpoint first calls the inherited authenticateEndpointForAdmin with read-only access
 * allowed, and an unauthenticated result is answered with that bean's status code and reject
 * reason. Authenticated requests go to DlgGroupManager, and also to the active-objects service or
 * the cache manager where counts or the cache are involved. Exceptions from those calls are mapped
 * to HTTP statuses, with an error string or an ExceptionBean as the body.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.beans.AddDlgConfirmBean;
import com.jalvevik.confluence.csum.api.beans.AuthGroupBean;
import com.jalvevik.confluence.csum.api.beans.AuthUserBean;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.beans.AuthCreateResult;
import com.jalvevik.confluence.csum.rest.beans.CountForAuthEntities;
import com.jalvevik.confluence.csum.rest.beans.CountForAuthGrps;
import com.jalvevik.confluence.csum.rest.beans.CountForAuthUsers;
import com.jalvevik.confluence.csum.rest.beans.DataTableGroupList;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.rest.beans.JSONAddGroupResultParent;
import com.jalvevik.confluence.csum.rest.beans.Select2ResponseBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;
import com.jalvevik.confluence.csum.util.DlgGroupManager;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/dlggroup")
public class DelegationConfigResource extends AbstractCSUMRestResource {

	private static final Logger LOG = LoggerFactory.getLogger(DelegationConfigResource.class);
	/**
	 * Also handed to the base class; kept here to read the cached config when a refused add is
	 * logged and to clear cached delegated groups.
	 */
	private final ICSUMCacheManager fICSUMCacheManager;
	private final DlgGroupManager fDgm;
	private final PluginAccessor fPluginAccessor;
	private final ICSUMActiveObjectService fAos;
	/**
	 * Shorter search strings fall back to paging in getEnabledGroups; for example "a" (length 1)
	 * is paged, while "ad" is searched.
	 */
	private static final int SEARCH_TERM_MINIMUM_LENGTH = 2;

	/**
	 * The container injects this constructor; PluginAccessor and AccessModeService are imported
	 * host components, and the space, permission, token, cache and access-mode services go to the
	 * base class that provides authenticateEndpointForAdmin.
	 */
	@Inject
	public DelegationConfigResource(SpaceManager spaceManager, ICSUMCacheManager cacheManager,
									DlgGroupManager dGm, CSUMPermissionUtil permissionUtil,
									XsrfTokenService tokenService,
									@ComponentImport PluginAccessor pluginAccessor,
									@ComponentImport AccessModeService accessModeService,
									ICSUMActiveObjectService aos) {

		super(spaceManager,permissionUtil, tokenService, cacheManager, accessModeService);
		fICSUMCacheManager = cacheManager;
		fDgm = dGm;
		fPluginAccessor = pluginAccessor;
		fAos = aos;
	}

	/**
	 * Returns up to 100 groups matching the prefix as Select2 options. An absent dlgGroupId binds
	 * to 0, as JAX-RS does for primitive query parameters, and is passed to the manager search
	 * unchanged.
	 */
	@GET
	@Path("/search")
	@Produces({MediaType.APPLICATION_JSON})
	public Response searchForGroups(@Context HttpServletRequest hsr, @QueryParam("prefix") String groupPrefix,
									@QueryParam("dlgGroupId") int dlgGroupId, @QueryParam(value = "atl_token") String atlToken) {

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

		Response response;
		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else {
			try {
				List<String> groupList = fDgm.performGroupSearch(groupPrefix, 100, dlgGroupId);
				// The list is copied into a String array because getSelect2OptionsForArray takes
				// an array rather than a list.
				String[] groupArr = new String[groupList.size()];
				groupList.toArray(groupArr);
				List<Select2ResponseBean> result = getSelect2OptionsForArray(groupArr);
				response = Response.ok(result).build();
			} catch (EntityException e) {
				LOG.error("could not find group(s) with prefix: " + (groupPrefix != null ? groupPrefix : "null"), e);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
						e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
			} catch (Exception e) {
				LOG.error("Error searching for group with search term: " + (groupPrefix != null ? groupPrefix : "null"), e);
				ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
				response = Response.status(Response.Status.BAD_REQUEST).entity(exceptionBean).build();
			}
		}

		return response;
	}

	/**
	 * Same flow as searchForGroups but through performAuthGroupSearch; only EntityException is
	 * caught here, so other exceptions from the manager propagate to the JAX-RS runtime.
	 */
	@GET
	@Path("/search/auth/users/from/group")
	@Produces({MediaType.APPLICATION_JSON})
	public Response searchAuthorizedGroups(@Context  HttpServletRequest hsr,
										   @QueryParam("dlgGroupId") int dlgGroupId, 	@QueryParam("prefix") String groupPrefix,
										   @QueryParam(value = "atl_token") String atlToken) {

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

		Response response;
		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else {
			try {
				List<String> groupList = fDgm.performAuthGroupSearch(groupPrefix, 100, dlgGroupId);
				String[] groupArr = new String[groupList.size()];
				groupList.toArray(groupArr);
				List<Select2ResponseBean> result = getSelect2OptionsForArray(groupArr);

				response = Response.ok(result).build();
			} catch (EntityException e) {
				LOG.error("Could not find group(s) with prefix: " + (groupPrefix != null ? groupPrefix : "null"), e);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
						e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
			}
		}

		return response;

	}


	/**
	 * Feeds a DataTables-style table of delegated groups. With isGroupProc true, a searchVal of at
	 * least two characters selects a search, otherwise the start/length page is read; with it
	 * false every delegated group is fetched.
	 */
	@GET
	@Path("/list/groups")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getEnabledGroups(@Context HttpServletRequest hsr,
									 @QueryParam("draw") int draw, @QueryParam("start") int start, @QueryParam("length") int length,
									 @QueryParam("isGroupProc") boolean isServerSideProcEnabled, @QueryParam("searchVal") String searchVal, @QueryParam(value = "atl_token") String atlToken) {
		Response response = null;

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else {
			DlgGroupBean[] enabledGroups;

			if(isServerSideProcEnabled) {
				if (searchVal != null && searchVal.length() >= SEARCH_TERM_MINIMUM_LENGTH ) {
					enabledGroups = fDgm.getDlgGroupsViaSearch(searchVal);
				} else {
					enabledGroups = fDgm.getPagedDlgGroups(start, length);
				}
			} else {
				enabledGroups = fDgm.getDlgGroups();
			}
			if (enabledGroups != null) {
				// Each row is [entity id as text, group name]; for example id 7 named "staff"
				// becomes ["7", "staff"].
				String[][] data = new String[enabledGroups.length][];
				for (int i = 0; i < enabledGroups.length; i++) {
					data[i] = new String[] {String.valueOf(enabledGroups[i].getDlgGroupEntityId()), enabledGroups[i].getGroupName()};
				}

				// The total passed twice to DataTableGroupList, beside the echoed draw number,
				// comes from the active-objects service rather than data.length, so a page of 10
				// rows can report a larger total.
				int delegatedGroupCount = fAos.getDelegatedGroupsCount();
				DataTableGroupList dataTableGroupList = new DataTableGroupList(data, false, draw, delegatedGroupCount, delegatedGroupCount);
				response = Response.ok(dataTableGroupList).build();
			}
		}

		return response;
	}

	/**
	 * Lists the groups authorized for one delegated group as single-column rows holding only the
	 * group name, built with the two-argument DataTableGroupList constructor.
	 */
	@GET
	@Path("/list/auth")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getAuthorizedGroups(@Context HttpServletRequest hsr,
										@QueryParam("dlgGroupId") int dlgGroupId, @QueryParam(value = "atl_token") String atlToken) {
		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

		Response response;
		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else {
			try {
				List<AuthGroupBean> authGroups = fDgm.getDlgAuthGroups(dlgGroupId);

				String[][] data = new String[authGroups.size()][];
				for (int i = 0; i < authGroups.size(); i++) {
					data[i] = new String[] {authGroups.get(i).getGroupName()};
				}
				response = Response.ok(new DataTableGroupList(data, false)).build();

			} catch (EntityException e) {
				LOG.error("Could not find group(s) for delegated group with id: " + dlgGroupId, e);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
						e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
			}
		}

		return response;
	}


	/**
	 * Returns the same authorized groups as /list/auth, but as the String array produced by
	 * fillFormatData instead of table rows.
	 */
	@GET
	@Path("/fill/auth")
	@Produces({MediaType.APPLICATION_JSON})
	public Response fillAuthorizedGroups(@Context HttpServletRequest hsr,
										 @QueryParam("dlgGroupId") int dlgGroupId, @QueryParam(value = "atl_token") String atlToken) {
		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

		Response response;
		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else {
			try {
				List<AuthGroupBean> authGroups = fDgm.getDlgAuthGroups(dlgGroupId);
				String[] formattedData = fDgm.fillFormatData(authGroups);

				response = Response.ok(formattedData).build();
			} catch (EntityException e) {
				LOG.error("Could not find group(s) for delegated group with id: " + dlgGroupId, e);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
						e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
			}
		}

		return response;
	}


	/**
	 * Loads both the authorized users and the authorized groups of the delegated group but returns
	 * only their sizes, each wrapped with a false flag and combined into one CountForAuthEntities;
	 * 3 users and 2 groups give counts 3 and 2.
	 */
	@GET
	@Path("/count/auth")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getAuthUsersCount(@Context HttpServletRequest hsr,
									  @QueryParam("dlgGroupId") int dlgGroupId, @QueryParam(value = "atl_token") String atlToken) {
		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

		Response response;
		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else {
			try {
				List<AuthUserBean> authorizedUsers = fDgm.getDlgAuthUsers(dlgGroupId);
				List<AuthGroupBean> authorizedGroups = fDgm.getDlgAuthGroups(dlgGroupId);
				int userCount = authorizedUsers.size();
				int groupCount = authorizedGroups.size();
				CountForAuthUsers countForUsers = new CountForAuthUsers(userCount, false);
				CountForAuthGrps countForGroups = new CountForAuthGrps(groupCount, false);
				CountForAuthEntities countForAuthEntities = new CountForAuthEntities(countForGroups, countForUsers);
				response = Response.ok(countForAuthEntities).build();
			} catch (EntityException e) {
				LOG.error("Could not find user(s) for delegated group with id: " + dlgGroupId, e);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
						e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()).build();
			}
		}

		return response;
	}

	/**
	 * Adds delegated groups named in a comma-separated groupNames form field. The request gets 412
	 * when dlgGroupActionsPermitted is false and 204 when the field is missing or empty.
	 */
	@POST
	@Path("/add")
	@Produces({MediaType.APPLICATION_JSON})
	public Response addGroups(@Context HttpServletRequest hsr,
							  @FormParam("groupNames") String groupNames, @QueryParam(value = "atl_token") String atlToken) {

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else if (!fDgm.dlgGroupActionsPermitted()) {
			response = Response.status(Response.Status.PRECONDITION_FAILED).build();
		} else if (groupNames != null && !groupNames.isEmpty()) {
			try {
				// No trimming is done, so "a, b" yields "a" and " b".
				String[] groupNameArr = groupNames.split(",");
				AddDlgConfirmBean confirmationsBean = fDgm.validateDlgGroupCreate(groupNameArr);
				// A null bean, or one with neither duplicate nor successful groups, ends as 204;
				// if either array has entries the confirmation step runs and its result is
				// returned as 200.
				if (confirmationsBean == null || (confirmationsBean.getDuplicateGroups().length <= 0 && confirmationsBean.getSuccessfulGroups().length <= 0)) {
					LOG.error("Unsuccessful validation of group(s): " + groupNames);
					response = Response.noContent().build();
				} else {
					JSONAddGroupResultParent result = fDgm.addDlgGroupConfirmation(confirmationsBean);
					response = Response.ok(result).build();
				}
			} catch (GroupActionNotPermittedException e) {
				ICSUMCachedConfig cachedConfig = fICSUMCacheManager.getCachedConfig();
				LOG.error("Group actions appear to be disabled, GroupActionsPermitted Status: " + (cachedConfig != null ? cachedConfig.isGroupActionsPermitted() : false), e);
				response = Response.status(Response.Status.PRECONDITION_FAILED).build();
			} catch (AuthorizationException e) {
				response = Response
						.status(Response.Status.UNAUTHORIZED)
						.build();
			} catch (Exception e) {
				LOG.error("Unhandled error occurred adding group(s): " + groupNames, e);
				ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
				response = Response.status(Response.Status.SEE_OTHER).entity(exceptionBean).build();
			}
		} else {
			// groupNames param is missing or empty
			LOG.error("No groups were received by rest resource groups: " + groupNames);
			response = Response.status(Response.Status.NO_CONTENT).build();
		}

		return response;
	}


	/**
	 * Passes the delegated group id and the raw groups, userNames and importViaGroups form values
	 * unchanged to authorizeUsersAndGroups and returns its AuthCreateResult; an EntityException
	 * becomes 500 with an ExceptionBean.
	 */
	@POST
	@Path("/authorize")
	@Produces({MediaType.APPLICATION_JSON})
	public Response authorize(@Context HttpServletRequest hsr,
							  @FormParam("dlgGroupId") int dlgGroupId, @FormParam("groups") String groups,
							  @FormParam("userNames") String userNames, @FormParam("importViaGroups") String importViaGroups,
							  @QueryParam(value = "atl_token") String atlToken) {

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);
		Response response;
		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else {
			try {
				AuthCreateResult result = fDgm.authorizeUsersAndGroups(dlgGroupId, groups, userNames, importViaGroups);
				response = Response.ok(result).build();
			} catch (EntityException e) {
				ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
			}
		}

		return response;
	}

    /**
     * Deletes a delegated group together with its authorizations. Like addGroups it returns 412
     * when group actions are not permitted; a dlgGroupId of 0, which an absent parameter also
     * binds to, returns 204 without any lookup.
     */
    @DELETE
    @Path("/group/remove")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeDlgGroupAndAuthorizations(@Context HttpServletRequest hsr,
                                                    @QueryParam("dlgGroupId") int dlgGroupId,
													@QueryParam(value = "atl_token") String atlToken) {
        Response response = null;

		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else if (!fDgm.dlgGroupActionsPermitted()) {
			response = Response.status(Response.Status.PRECONDITION_FAILED).build();
		} else if (dlgGroupId != 0) {
			try {
				DlgGroupBean dlgGroupToRemove = fDgm.getDlgGroup(dlgGroupId);
				// Deletion proceeds only when the looked-up bean carries the requested id; a
				// delete that reports false is logged with the group name and answered with 304.
				if (dlgGroupToRemove.getDlgGroupEntityId() == dlgGroupId) {
					boolean deleted = fDgm.deleteDlgGroup(dlgGroupToRemove, "via-event-listener");
					if(deleted) {
						response = Response.ok().build();
					} else {
						LOG.error("Could not delete [" + dlgGroupToRemove.getGroupName() +
								"] Please contact support with the Confluence log attached");
						response = Response.status(Response.Status.NOT_MODIFIED).build();
					}
				}
			} catch (EntityException e) {
				LOG.error("Failed to find Group with ID ["+ dlgGroupId +
						"] Please contact support with the Confluence log attached", e);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
		} else {
			LOG.error("could not delete group, server received delegated group id of 0");
			response = Response.status(Response.Status.NO_CONTENT).build();
		}
        return response;
    }


	/**
	 * Passes the raw userNames, groupNames and targetViaMembership query values to
	 * deauthUsersAndGroups and returns its String[][] result as JSON; an EntityException becomes
	 * 500 with an ExceptionBean.
	 */
	@DELETE
	@Path("/deauthorize")
	@Produces({MediaType.APPLICATION_JSON})
	public Response deAuthorizeGroupsAndUsers(@Context HttpServletRequest hsr,
											  @QueryParam("dlgGroupId") int dlgGroupId, @QueryParam("userNames") String userNames,
											  @QueryParam("groupNames") String groupNames, @QueryParam("targetViaMembership") String viaMembership,
											  @QueryParam(value = "atl_token") String atlToken) {
		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

		Response response;
		if(!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else {
			try {
				String[][] data = fDgm.deauthUsersAndGroups(dlgGroupId, userNames, groupNames, viaMembership);
				response = Response.ok(data).build();
			} catch (EntityException e) {
				// Each absent parameter is written as "null", so the message always shows all
				// three values in a fixed order.
				LOG.error("Error attempting to unauthorize users/groups: " + (userNames != null ? userNames : "null") + ", " +
						(groupNames != null ? groupNames : "null") + ", " + (viaMembership != null ? viaMembership : "null"), e);
				ExceptionBean exceptionBean = new ExceptionBean(e, fPluginAccessor);
				response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exceptionBean).build();
			}
		}

		return response;
	}

	/**
	 * Invalidates the cached delegated groups of every user through the cache manager and returns
	 * 200 with no body.
	 */
	@DELETE
	@Path("cache")
	@Produces({MediaType.APPLICATION_JSON})
	public Response clearSpaceCache(@Context HttpServletRequest hsr, @QueryParam(value = "atl_token") String atlToken) {
		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);

		Response response;
		if (!rab.isAuthenticated()) {
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		} else {
			fICSUMCacheManager.invalidateDlgGroupsForAllUsers();
			response = Response.ok().build();
		}

		return response;
	}
}
