package com.jalvevik.confluence.csum.publicapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.rest.AbstractCSUMRestResource;
import com.jalvevik.confluence.csum.rest.beans.AuditTableData;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import jakarta.inject.Inject;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest API for getting data for CSUM Audit Tables.
 * 
 */
@Path ("/public/audit")
@PublicApi
public class PublicCSUMAuditResource extends AbstractCSUMRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(PublicCSUMAuditResource.class);
    ICSUMActiveObjectService fAos;

    private final UserAccessor fUserAccessor;

    private static final String EMPTY_STRING = "";
    private static final String ASC = "ASC";
    private static final String DESC = "DESC";
    private static final String SPACE = " ";

    private static final String CREATED_DATE = "CREATED_DATE";
    private static final String SPACE_KEY = "SPACE_KEY";
    private static final String CREATED_BY_USER_NAME = "CREATED_BY_USER_NAME";
    private static final String OPERATION_TYPE = "OPERATION_TYPE";
    private static final String GROUP_NAME = "GROUP_NAME";
    private static final String USER_NAME = "USER_NAME";
    private static final String EVENT_OUTCOME = "EVENT_OUTCOME";
    private static final String AUTH_GROUP = "AUTH_GROUP";

    @Inject
    public PublicCSUMAuditResource(@ComponentImport SpaceManager spaceManager, ICSUMActiveObjectService aos, CSUMPermissionUtil permissionUtil, XsrfTokenService tokenService, UserAccessor userAccessor, ICSUMCacheManager cacheManager, @ComponentImport AccessModeService accessModeService) {
        super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
        fAos = aos;
        fUserAccessor = userAccessor;
    }

    /**
     * Returns a JSON formatted list of audit records for DataTables.js consumption
     * 
     * @param draw Required by DataTables.js, passed back unchanged in the result
     * @param start If paging is turned on, tells DB where to start from
     * @param length If paging is turned on, tells DB how many records we want
     * @param orderCol Column indicator for sorting, is index starting with 0 for date and ending with 7 for auth group
     * @param orderDirStr Direction of the sort (ASC or DESC)
     * @param outcomeValStr Filter records based on whether entry was success or failure
     * @param opTypeValStr Filter records based on operation type
     * @param creatorValStr Filter records based on who created/executed the operation
     * @param groupValStr Filter records based on the group that was modified
     * @param userValStr Filter records based on the user was modified
     * @param spaceKeyStr Key of space used as a context for the Audit Report Page, null is admin as context
     * 
     * @return JSON formatted list of results or error messages if not authenticated
     */
    @POST
    @Path ("records")
    @Produces ({
                MediaType.APPLICATION_JSON
    })
    @XsrfProtectionExcluded
    public Response getAuditRecords(
        @QueryParam ("draw") final int draw,
        @QueryParam ("start") final int start,
        @QueryParam ("length") final int length,
        @QueryParam ("orderCol") final int orderCol,
        @QueryParam ("orderDir") final String orderDirStr,
        @QueryParam ("outcomeVal") final String outcomeValStr,
        @QueryParam ("opTypeVal") final String opTypeValStr,
        @QueryParam ("creatorVal") final String creatorValStr,
        @QueryParam ("groupVal") final String groupValStr,
        @QueryParam ("userVal") final String userValStr,
        @QueryParam ("spaceKey") final String spaceKeyStr) {

        // Absent query parameters become empty strings, so the later equals checks and lookups
        // need no null checks. An empty spaceKey means the admin context.
        String orderDir = (orderDirStr != null) ? orderDirStr : EMPTY_STRING;
        String outcomeVal = (outcomeValStr != null) ? outcomeValStr : EMPTY_STRING;
        String opTypeVal = (opTypeValStr != null) ? opTypeValStr : EMPTY_STRING;
        String creatorVal = (creatorValStr != null) ? creatorValStr : EMPTY_STRING;
        String groupVal = (groupValStr != null) ? groupValStr : EMPTY_STRING;
        String userVal = (userValStr != null) ? userValStr : EMPTY_STRING;
        String spaceKey = (spaceKeyStr != null) ? spaceKeyStr : EMPTY_STRING;

        // A key that matches no space is only logged, and space stays null, the same value an
        // empty key gives. The request then goes on to authenticate against the null space, the
        // admin context in the Javadoc, instead of being rejected.
        Space space = null;
        try {
            if (!spaceKey.equals(EMPTY_STRING)) {
                space = getValidSpaceFromKey(spaceKey);
            }
        } catch (InvalidSpaceException e) {
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
        }

        // Performing pre-authentication to verify the request is valid for an event in the current space.
        RequestAuthenticationBean rab = authenticateEndpointForPublicApi(space, READ_ONLY_MODE_ACCESS.allow);
        Response response;
        if (!rab.isAuthenticated()) {
            // User was not who they claimed to be or was not authorized.
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        } 
        else {
            try {
                // need to convert username to userkey. if passed username is not a user then userKey will == userName
                String creatorUserKey = getUserKey(creatorVal);
                String contextUserKey = getUserKey(userVal);

                Query filtered = fAos.getAuditEventQuery(space, creatorUserKey, opTypeVal, groupVal, contextUserKey, outcomeVal);
                // This query has the same space scope but no filters. Its count becomes
                // recordsTotal, which the client shows beside recordsFiltered.
                Query unfiltered = fAos.getAuditEventQuery(space, null, null, null, null, null);

                int recordsTotal = (fAos.getCountForQuery(CSUMAuditEntity.class, unfiltered));
                int recordsFiltered = (fAos.getCountForQuery(CSUMAuditEntity.class, filtered));

                // Only the filtered query gets ordering and paging, after both counts are taken,
                // so the counts cover every matching row and not just this page. For example,
                // start 20 and length 10 return rows 21 to 30 of the filtered, sorted result.
                CSUMAuditEntity[] pagedEnts = fAos.getAuditEvents(filtered.order(getOrderClause(orderCol, orderDir)).offset(start).limit(length));
                // draw is passed back unchanged so DataTables can match this response to its
                // request.
                AuditTableData data = new AuditTableData(pagedEnts, draw, recordsFiltered, recordsTotal, null, fUserAccessor);
                response = Response.ok(data).build();
                
			} catch (Exception e) {
				LOG.error(e.getLocalizedMessage(), e);
                // The exception message goes to the caller in the body as well as to the log.
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
			}

        }

        return response;
    }

    /* Users are saved as their userKey so if something is trying to get by username then it will return null
     * This gets the userKey for a userName to match what is in the DB. 
     */
    private String getUserKey(String userName) {
        // Any name with no matching user is returned as given, so the filter then compares the raw
        // text against stored user keys.
        String ret = userName;
        ConfluenceUser user = fUserAccessor.getUserByName(userName);
        if (user != null) {
            ret = String.valueOf(user.getKey());
        }

        return ret;
    }

    /* Returns an order clause SQL statement string based on passed column number and direction. An unknown
     * column number sorts by auth group, an unknown direction sorts ascending.
     */
    private String getOrderClause(int colNumber, String dir) {
        // Only a case-insensitive "desc" gives DESC. Anything else, including the empty default,
        // gives ASC, so the direction is always one of two fixed words.
        String direction = DESC.equalsIgnoreCase(dir) ? DESC : ASC;
        String column = getColumnName(colNumber);

        // For example, column 3 with "desc" gives "OPERATION_TYPE DESC".
        return column + SPACE + direction;
    }

    // Maps a client column index to a fixed column name, so request text never reaches the ORDER
    // BY clause. Indexes 0 to 6 are mapped, and any other value, negatives included, sorts by
    // AUTH_GROUP. An absent orderCol arrives as 0 and sorts by CREATED_DATE.
    private String getColumnName(int colNumber) {
        String column;

        if (colNumber == 0) {
            column = CREATED_DATE;	// Date
        } else if (colNumber == 1) {
            column = SPACE_KEY; // Space Key
        } else if (colNumber == 2) {
            column = CREATED_BY_USER_NAME; // Modified By
        } else if (colNumber == 3) {
            column = OPERATION_TYPE; // Operation
        } else if (colNumber == 4) {
            column = GROUP_NAME; // Group
        } else if (colNumber == 5) {
            column = USER_NAME; // User
        } else if (colNumber == 6) {
            column = EVENT_OUTCOME;	// Outcome
        } else {
            column = AUTH_GROUP; // fallback here
        }

        return column;
    }
    
    
}
