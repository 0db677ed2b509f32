package com.jalvevik.confluence.csum.rest;

import com.atlassian.annotations.security.LicensedOnly;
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
import com.jalvevik.confluence.csum.rest.beans.AuditTableData;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the EndPoint that is responsible for all of the Auditing requests from the UI.
 * <p/>
 * Global Admins may query all spaces; space admins may query their own space.
 */
@Path("auditing")
@LicensedOnly
public class AuditingResource extends AbstractCSUMRestResource
{
    private final static Logger LOG = LoggerFactory.getLogger(AuditingResource.class);
    private final ICSUMActiveObjectService fAos;
    private final UserAccessor fUserAccessor;

    /**
     * Injected Constructor for AuditingResource
     *
     * @param tokenService  {@link XsrfTokenService}
     * @param permissionUtil {@link CSUMPermissionUtil}
     * @param aos           {@link ICSUMActiveObjectService}
     * @param spaceManager  {@link SpaceManager}
     * @param userAccessor  {@link UserAccessor}
     * @param cacheManager  {@link ICSUMCacheManager}
     * @param accessModeService
     */
    @Inject
    public AuditingResource(final XsrfTokenService tokenService, final CSUMPermissionUtil permissionUtil, final ICSUMActiveObjectService aos,
            final SpaceManager spaceManager, final UserAccessor userAccessor, final ICSUMCacheManager cacheManager, @ComponentImport final AccessModeService accessModeService)
    {
        super(spaceManager, permissionUtil, tokenService, cacheManager, accessModeService);
        fAos = aos;
        fUserAccessor = userAccessor;
    }

    /**
     * Returns a page of audit records for a datatables.net table, filtered
     * by the 'selection' parameters and ordered by the given column.
     * <p/>
     *
     * @param hsr            {@link HttpServletRequest}
     * @param draw           {@link Integer}
     * @param start          {@link Integer}
     * @param length         {@link Integer}
     * @param orderCol       {@link Integer}
     * @param orderDir       {@link String}
     * @param outcomeVal     {@link String}
     * @param opTypeVal      {@link String}
     * @param creatorVal     {@link String}
     * @param groupVal       {@link String}
     * @param userVal        {@link String}
     * @param spaceKey      {@link String}
     * @param atlToken       {@link String}
     * @return {@link Response}
     */
    @POST
    @Path("records")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAuditRecords(@Context final HttpServletRequest hsr, @FormParam("draw") final int draw, @FormParam("start") final int start,
            @FormParam("length") final int length, @FormParam("orderCol") final int orderCol, @FormParam("orderDir") final String orderDir,
            @FormParam("outcomeVal") final String outcomeVal, @FormParam("opTypeVal") final String opTypeVal, @FormParam("creatorVal") final String
            creatorVal,
            @FormParam("groupVal") final String groupVal, @FormParam("userVal") final String userVal, @FormParam("spaceVal") final String spaceKey,
            @QueryParam("atl_token") final String atlToken)
    {
        Response response;
        // The admin check is scoped to the requested space key, so space admins pass only for
        // their own space, and global admins for any. Read-only access mode does not block this
        // endpoint.
        final RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, spaceKey, READ_ONLY_MODE_ACCESS.allow);

        if (!rab.isAuthenticated())
        {
            // A rejected request returns the bean's status code and reason, and no query is run.
            response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
        }
        else
        {
            Space space = null;
            try
            {
                // An empty or missing space key leaves space null, and the same space value scopes
                // both the filtered and the unfiltered query.
                if (spaceKey != null && !spaceKey.isEmpty())
                {
                    space = getValidSpaceFromKey(spaceKey);
                }
            }
            catch (final InvalidSpaceException e)
            {
                LOG.error(INVALID_SPACE_ERROR + spaceKey, e);
            }
            try
            {
                // A name that does not resolve to a user is passed through as given, so the filter
                // still applies to the raw text.
                final String creatorUserKey = getUserKey(creatorVal);
                final String contextUserKey = getUserKey(userVal);
                final Query filtered = fAos.getAuditEventQuery(space, creatorUserKey, opTypeVal, groupVal, contextUserKey, outcomeVal);
                // This query carries only the space scope, giving the datatables recordsTotal,
                // while the filtered query gives recordsFiltered.
                final Query unfiltered = fAos.getAuditEventQuery(space, null, null, null, null, null);

                // Both counts are taken before order, offset and limit are added to filtered, so
                // recordsFiltered counts every matching row rather than one page.
                final int recordsTotal = fAos.getCountForQuery(CSUMAuditEntity.class, unfiltered);
                final int recordsFiltered = fAos.getCountForQuery(CSUMAuditEntity.class, filtered);

                // The start and length values from the table are passed straight through as the
                // row offset and page size.
                final CSUMAuditEntity[] pagedEnts = fAos.getAuditEvents(
                        filtered.order(getOrderClause(orderCol, orderDir))
                                .offset(start)
                                .limit(length));

                // The draw value is echoed back unchanged, as datatables expects, so the client
                // can match the response to its request.
                final AuditTableData data = new AuditTableData(pagedEnts, draw, recordsFiltered, recordsTotal, null, fUserAccessor);

                response = Response.ok(data).build();
            }
            catch (final Exception e)
            {
                LOG.error(e.getLocalizedMessage(), e);
                // Any failure becomes a 500 status with the exception message as the body.
                response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getLocalizedMessage()).build();
            }
        }
        return response;
    }

    /**
     * Attempts to resolve the passed in {@link String} into a {@link ConfluenceUser} key.
     * If successful it will return the user key. If not it will return the original input.
     *
     * @param userName context user
     * @return {@link String} either user key or single passed in user name
     */
    private String getUserKey(final String userName)
    {
        final String ret;

        final ConfluenceUser user = fUserAccessor.getUserByName(userName);
        if (user != null)
        {
            ret = String.valueOf(user.getKey());
        }
        else
        {
            ret = userName;
        }

        return ret;
    }

    private String getOrderClause(final int colNumber, final String dir)
    {
        // Only "DESC", in any case, sorts descending. Any other value, including null, sorts
        // ascending.
        final String direction = DESC.equalsIgnoreCase(dir) ? DESC : ASC;
        final String column = getColumnName(colNumber);
        // For example, column 0 with "desc" gives "CREATED_DATE DESC". The clause is built only
        // from fixed constants, never from the request text.
        return column + SPACE + direction;
    }

    /**
     * Maps a datatables column index to a column name. Indexes 0 to 6 follow the table's column
     * order, and any other index, including negative ones, falls back to AUTH_GROUP.
     */
    private String getColumnName(final int colNumber)
    {
        final String column;
        if (colNumber == 0)
        {
            column = CREATED_DATE;
        }
        else if (colNumber == 1)
        {
            column = SPACE_KEY;
        }
        else if (colNumber == 2)
        {
            column = CREATED_BY_USER_NAME;
        }
        else if (colNumber == 3)
        {
            column = OPERATION_TYPE;
        }
        else if (colNumber == 4)
        {
            column = GROUP_NAME;
        }
        else if (colNumber == 5)
        {
            column = USER_NAME;
        }
        else if (colNumber == 6)
        {
            column = EVENT_OUTCOME;
        }
        else
        {
            column = AUTH_GROUP;
        }

        return column;
    }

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
}
