/*
 * Serves the audit log as a paged, sorted and filtered table to a client table widget that posts
 * form fields. The endpoint checks access through the base class, resolves the optional space, and
 * turns the creator and user names into user keys. It then builds two queries through the
 * active-object service: an unfiltered one for the total count, and a filtered one for the
 * filtered count and the page of rows. The order clause is built only from fixed column constants,
 * chosen by the column index the client sends.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.rest.beans.AuditTableData;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("auditing")
@ReadOnlyAccessAllowed
@RequiresLicensedConfluenceAccess
public class AuditingResource extends AbstractCSUMRestResource {
	
	private final static Logger LOG = LoggerFactory.getLogger(AuditingResource.class);
	
	private final ICSUMActiveObjectService fAos;
	private final UserAccessor fUserAccessor;
	
	/**
	 * Sort directions; anything the client sends that is not DESC, in any letter case, becomes
	 * ASC.
	 */
	private static final String ASC = "ASC";
	private static final String DESC = "DESC";
	
	/**
	 * Separator placed between the column name and the direction in the order clause.
	 */
	private static final String SPACE = " ";
	/**
	 * Sortable column names, indexed 0 to 6 by getColumnName, with AUTH_GROUP used as the
	 * fallback.
	 */
	private static final String CREATED_DATE = "CREATED_DATE";
	private static final String SPACE_KEY = "SPACE_KEY";
	private static final String CREATED_BY_USER_NAME = "CREATED_BY_USER_NAME";
	private static final String OPERATION_TYPE = "OPERATION_TYPE";
	private static final String GROUP_NAME = "GROUP_NAME";
	private static final String USER_NAME = "USER_NAME";
	private static final String EVENT_OUTCOME = "EVENT_OUTCOME";
	private static final String AUTH_GROUP = "AUTH_GROUP";
	
	public AuditingResource(XsrfTokenService tokenService, CSUMPermissionUtil permissionUtil, ICSUMActiveObjectService aos, SpaceManager spaceManager, PermissionManager permissionManager, UserAccessor userAccessor, ICSUMCacheManager cacheManager) {

		super(spaceManager, permissionUtil, tokenService, permissionManager, cacheManager);
		fAos = aos;
		fUserAccessor = userAccessor;
	}
	@POST
	@Path("records")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({MediaType.APPLICATION_JSON})
	public Response getAuditRecords(final @Context HttpServletRequest hsr
			, final @FormParam("draw") int draw
			, final @FormParam("start") int start
			, final @FormParam("length") int length
			, final @FormParam("orderCol") int orderCol
			, final @FormParam("orderDir") String orderDir
			, final @FormParam("outcomeVal") String outcomeVal
			, final @FormParam("opTypeVal") String opTypeVal
			, final @FormParam("creatorVal") String creatorVal
			, final @FormParam("groupVal") String groupVal
			, final @FormParam("userVal") String userVal
			, final @FormParam("spaceVal") String spaceKey) {
		
		// For a space-scoped request the caller must be authorized for that space; without a space
		// key, only a global admin gets through.
		if (isUnauthorizedOrBadXsrfToken(hsr,spaceKey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		Response response;
		Space space = null;
		try {
			if(spaceKey != null && !spaceKey.equals("")) {
				space = getValidSpaceFromKey(spaceKey);
			}
		} catch (InvalidSpaceException e) {
			LOG.error(INVALID_SPACE_ERROR + spaceKey, e);
		}
		
		try {
			String creatorUserKey = getUserKey(creatorVal);
			String contextUserKey = getUserKey(userVal);
			// filtered query, used for the filtered count and the paged results
			Query filtered = fAos.getAuditEventQuery(space, creatorUserKey, opTypeVal, groupVal, contextUserKey, outcomeVal);
			// unfiltered query, used for the total count in the response
			Query unfiltered = fAos.getAuditEventQuery(space, null, null, null, null, null);
			int recordsTotal = fAos.getCountForQuery(CSUMAuditEntity.class, unfiltered);
			int recordsFiltered = fAos.getCountForQuery(CSUMAuditEntity.class, filtered);
			// start and length map directly to offset and limit. For example, start 20 with length
			// 10 fetches rows 21 to 30 of the filtered, ordered result.
			CSUMAuditEntity[] pagedEnts = fAos.getAuditEvents(filtered.order(getOrderClause(orderCol, orderDir)).offset(start).limit(length));
			// draw is handed to the result bean unchanged, together with both counts and the user
			// accessor.
			AuditTableData data = new AuditTableData(pagedEnts, draw, recordsFiltered, recordsTotal, null, fUserAccessor);
			response = Response.ok(data).build();
		} catch (Exception e) {
			LOG.error(e.getLocalizedMessage(), e);
			response = Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedMessage())
					.build();
		}
		return response;
	}
	
	/**
	 * Get userkey based on the username. Falls back to the given name if no user is found.
	 * @param userName
	 * @return the user key, or the given name
	 */
	private String getUserKey(String userName) {
		// Both the creator filter and the user filter go through here, so a name with no matching
		// user is still used unchanged as the filter value.
		String ret = userName;
		ConfluenceUser user = fUserAccessor.getUserByName(userName);
		
		if (user != null) {
			ret = String.valueOf(user.getKey());
		}
		return ret;
	}
	/**
	 * Build ORDER BY clause string based on the received params.
	 * 
	 * @param colNumber
	 * @param dir
	 * @return the column name followed by the direction
	 */
	private String getOrderClause(int colNumber, String dir) {
		// For example, colNumber 3 with dir "desc" gives "OPERATION_TYPE DESC". A null dir gives
		// ASC, because equalsIgnoreCase returns false for null.
		String direction = DESC.equalsIgnoreCase(dir) ? DESC : ASC;
		String column = getColumnName(colNumber);
		return column + SPACE + direction;
	}
	
	/**
	 * Get column name depending on the column order number returned from the datatable.
	 * 
	 * @param colNumber
	 * @return the column name
	 */
	private String getColumnName(int colNumber) {
		String column;
		if(colNumber == 0) {
			column = CREATED_DATE;
		} else if(colNumber == 1) {
			column = SPACE_KEY;
		} else if(colNumber == 2) {
			column = CREATED_BY_USER_NAME;
		} else if(colNumber == 3) {
			column = OPERATION_TYPE;
		} else if(colNumber == 4) {
			column = GROUP_NAME;
		} else if(colNumber == 5) {
			column = USER_NAME;
		} else if(colNumber == 6) {
			column = EVENT_OUTCOME;
		} else {
			column = AUTH_GROUP;
		}
		return column;
	}
}
