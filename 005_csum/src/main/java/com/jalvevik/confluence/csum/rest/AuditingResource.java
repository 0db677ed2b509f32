package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.rest.common.security.RequiresXsrfCheck;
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

import net.java.ao.Query;

import org.apache.log4j.Logger;

/**
 * REST endpoints under "auditing" that serve paged, filtered audit records for the auditing table.
 * They stay usable while the instance is in read-only mode.
 */
@ReadOnlyAccessAllowed
@Path("auditing")
@RequiresLicensedConfluenceAccess
public class AuditingResource extends AbstractCSUMRestResource {

    private static final Logger LOG = Logger.getLogger(AuditingResource.class);

    private final ICSUMActiveObjectService fAos;
    private final UserAccessor fUserAccessor;

    // CONSTANTS FOR CONSTRUCTING AO QUERIES
    private static final String ASC = "ASC";
    private static final String DESC = "DESC";
    private static final String SPACE = " ";
    /**
     * These names are the only text that reaches the order clause, so request values never appear
     * in it. Each must match a column of the audit entity.
     */
    private static final String CREATED_DATE = "CREATED_DATE";
    private static final String SPACE_KEY = "SPACE_KEY";
    private static final String CREATED_BY_USER_NAME = "CREATED_BY_USER_NAME";
    private static final String OPERATION_TYPE = "OPERATION_TYPE";
    private static final String GROUP_NAME = "GROUP_NAME";
    private static final String USER_NAME = "USER_NAME";
    private static final String EVENT_OUTCOME = "EVENT_OUTCOME";
    private static final String AUTH_GROUP = "AUTH_GROUP";

    public AuditingResource(XsrfTokenService tokenService, CSUMPermissionUtil permissionUtil,
            ICSUMActiveObjectService aos, SpaceManager spaceManager, PermissionManager permissionManager,
            UserAccessor userAccessor, ICSUMCacheManager cacheManager) {
        super(spaceManager, permissionUtil, tokenService, permissionManager, cacheManager);
        this.fAos = aos;
        this.fUserAccessor = userAccessor;
    }

    /**
     * Gets Audit Records matching supplied filter criteria (all values are
     * optional to allow for flexible search)
     * 
     * @param hsr
     *            the HttpServletRequest
     * @param draw
     *            - draw counter echoed back to the table
     * @param start
     *            - offset of the first record to return
     * @param length
     *            - maximum number of records to return
     * @param orderCol
     *            - index of the column to order by
     * @param orderDir
     *            - order direction, ASC or DESC
     * @param outcomeVal
     *            - requirement positive or negative
     * @param opTypeVal
     *            - operation type
     * @param creatorVal
     *            - logged in user that performed delegation
     * @param groupVal
     *            - group that was assigned/removed
     * @param userVal
     *            - user the authorize group was assigned to
     * @param spaceKey
     *            - pass an empty value to indicate all spaces
     * @return
     *         <ul>
     *         <li>200 - Response.Status.OK - The audit records, wrapped in an
     *         AuditTableData object</li>
     *         <li>401 - Response.Status.UNAUTHORIZED - If current user is not
     *         authorized or if xsrf check fails</li>
     *         <li>500 - Response.Status.INTERNAL_SERVER_ERROR - if an error
     *         occurs</li>
     *         </ul>
     */
    @POST
    @RequiresXsrfCheck
    @Path("records")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuditRecords(@Context HttpServletRequest hsr, @FormParam("draw") int draw,
            @FormParam("start") int start, @FormParam("length") int length, @FormParam("orderCol") int orderCol,
            @FormParam("orderDir") String orderDir, @FormParam("outcomeVal") String outcomeVal,
            @FormParam("opTypeVal") String opTypeVal, @FormParam("creatorVal") String creatorVal,
            @FormParam("groupVal") String groupVal, @FormParam("userVal") String userVal,
            @FormParam("spaceVal") String spaceKey) {

        // Rejected requests get 401 before any space lookup or query runs.
        if (this.isUnauthorizedOrBadXsrfToken(hsr, spaceKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        Space space = null;
        try {
            // An empty key means all spaces, and space stays null.
            if (!spaceKey.equals("")) {
                space = getValidSpaceFromKey(spaceKey);
            }
        } catch (InvalidSpaceException e) {
            // An unknown key ends with the same null as the all-spaces case, so it does not
            // produce an error response.
            LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e);
            // continue, space will be null passed to query
        }

        Response response;
        try {
            // Names with no matching user are passed through as given, so the filter still
            // receives a value.
            String creatorUserKey = getUserKey(creatorVal);
            String contextUserKey = getUserKey(userVal);

            Query filtered = fAos.getAuditEventQuery(space, creatorUserKey, opTypeVal, groupVal, contextUserKey,
                    outcomeVal);

            // for getting the unfiltered records total
            Query unfiltered = fAos.getAuditEventQuery(space, null, null, null, null, null);

            // get the records total and then the filtered records' totals so we
            // know how many records to
            // return to the user interface
            int recordsTotal = fAos.getCountForQuery(CSUMAuditEntity.class, unfiltered);
            // Both counts are taken before order, offset and limit are added to filtered. As a
            // result, recordsFiltered counts every match, not just one page.
            int recordsFiltered = fAos.getCountForQuery(CSUMAuditEntity.class, filtered);

            // now get the filtered records limited to the length desired
            CSUMAuditEntity[] pagedEnts = fAos
                    .getAuditEvents(filtered.order(getOrderClause(orderCol, orderDir)).offset(start).limit(length));

            // Example: 500 records in the space, 42 matching the filters, start 20 and length 10.
            // This returns matches 21 to 30 with recordsTotal 500 and recordsFiltered 42. draw is
            // echoed unchanged.
            AuditTableData data = new AuditTableData(pagedEnts, draw, recordsFiltered, recordsTotal, null,
                    fUserAccessor);

            response = Response.ok(data).build();

        } catch (Exception e) {
            // Any failure, including in the user lookups, becomes a 500 whose body is the
            // exception message.
            LOG.error(e.getLocalizedMessage(), e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
        }
        return response;
    }

    /**
     * Gets the user key for filter criteria passed in as the collected user
     * name. In instances where the key cannot be retrieved, returns the user
     * name as the key
     */
    private String getUserKey(String userName) {
        String ret = userName;
        // Unknown names keep the raw name as the filter value, so a user that no longer resolves
        // can still be matched.
        ConfluenceUser user = fUserAccessor.getUserByName(userName);
        if (user != null) {
            ret = String.valueOf(user.getKey());
        }

        return ret;
    }

    /**
     * Constructs the order clause appropriate for the given column and
     * direction supplied
     */
    private String getOrderClause(int colNumber, String dir) {

        // Only "DESC", in any case, gives descending order. Anything else, including null or a
        // misspelling, falls back to ASC.
        String direction = DESC.equalsIgnoreCase(dir) ? DESC : ASC;
        String column = getColumnName(colNumber);
        // Example: column 2 and "desc" give "CREATED_BY_USER_NAME DESC".
        return column + SPACE + direction;
    }

    /**
     * Gets the column name for the given table column number.
     * Defaults to AUTH_GROUP in instance of an out-of-bounds condition
     */
    private String getColumnName(int colNumber) {
        String column;
        // Indexes 0 to 6 follow the table's column order. Any other value, negative ones included,
        // sorts by AUTH_GROUP.
        if (colNumber == 0) {
            column = CREATED_DATE;
        } else if (colNumber == 1) {
            column = SPACE_KEY;
        } else if (colNumber == 2) {
            column = CREATED_BY_USER_NAME;
        } else if (colNumber == 3) {
            column = OPERATION_TYPE;
        } else if (colNumber == 4) {
            column = GROUP_NAME;
        } else if (colNumber == 5) {
            column = USER_NAME;
        } else if (colNumber == 6) {
            column = EVENT_OUTCOME;
        } else {
            column = AUTH_GROUP;
        }

        return column;
    }
}
