/*
 * Serves one page of audit records as JSON for a table client that sends draw, start, length and
 * sort parameters. An optional space key is resolved to a space and checked by the inherited
 * permission test. Two queries are then built from the active-object service: one with all filters
 * and one limited only to the space. Both are counted to give the filtered and total record
 * counts. User-name filters are mapped to user keys before querying, and a sort column number maps
 * to a fixed column name.
 */
package com.jalvevik.confluence.csum.publicapi.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.InvalidSpaceException;
import com.jalvevik.confluence.csum.rest.AbstractCSUMRestResource;
import com.jalvevik.confluence.csum.rest.beans.AuditTableData;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.java.ao.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// --- Application REST Resource
@Path("/public/audit")
@PublicApi
public class PublicCSUMAuditResource extends AbstractCSUMRestResource
{	
	private final static Logger LOG = LogManager.getLogger(PublicCSUMAuditResource.class );
	
	/**
	 * Service that builds, counts and runs the audit queries, used for every step of a request.
	 */
	ICSUMActiveObjectService fAos;
	
	private final UserAccessor fUserAccessor;
	
	private final static String EMPTY_STRING ="";
	private final static String ASC = "ASC";
	private final static String DESC = "DESC";
	private final static String SPACE = " ";
	
	/**
	 * Column names that getColumnName can return; they go straight into the order clause text, so
	 * they must match the audit entity's column names.
	 */
	private final static String CREATED_DATE = "CREATED_DATE";
	private final static String SPACE_KEY = "SPACE_KEY";
	private final static String CREATED_BY_USER_NAME= "CREATED_BY_USER_NAME";
	private final static String OPERATION_TYPE= "OPERATION_TYPE";
	private final static String GROUP_NAME= "GROUP_NAME";
	private final static String USER_NAME = "USER_NAME";
	private final static String EVENT_OUTCOME= "EVENT_OUTCOME";
	private final static String AUTH_GROUP = "AUTH_GROUP";

	
	public PublicCSUMAuditResource(@ComponentImport SpaceManager spaceManager,
			ICSUMActiveObjectService aos, CSUMPermissionUtil permissionUtil, XsrfTokenService tokenService,
			PermissionManager permissionManager, UserAccessor userAccessor)
	{
		super(spaceManager, permissionUtil, tokenService, permissionManager);			
		this.fAos = aos;
		this.fUserAccessor = userAccessor;
	}
	
	@POST
    @Path("records")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuditRecords(@QueryParam("draw") int draw,
    		@QueryParam("start") int start,
    		@QueryParam("length") int length,
    		@QueryParam("orderCol") int orderCol,
    		@QueryParam("orderDir") String orderDirStr,
    		@QueryParam("outcomeVal" ) String outcomeValStr,
    		@QueryParam("opTypeVal" ) String opTypeValStr,
    		@QueryParam("creatorVal" ) String creatorValStr,
    		@QueryParam("groupVal" ) String groupValStr,
    		@QueryParam("userVal" ) String userValStr,
    		@QueryParam("spaceKey" ) String spaceKeyStr
    		)
    {
		
		// Missing query parameters become empty strings, so the equals check and filter arguments
		// below never see null from the request.
		final String orderDir = (orderDirStr != null ? orderDirStr : EMPTY_STRING);
		final String outcomeVal = outcomeValStr != null ? outcomeValStr : EMPTY_STRING;
		String opTypeVal = opTypeValStr != null ? opTypeValStr : EMPTY_STRING;
		final String creatorVal = creatorValStr != null ? creatorValStr : EMPTY_STRING;
		final String groupVal = groupValStr != null ? groupValStr : EMPTY_STRING;
		final String userVal = userValStr != null ? userValStr : EMPTY_STRING;
		final String spaceKey = spaceKeyStr != null ? spaceKeyStr : EMPTY_STRING;
		
		Space space = null;
		
		try
		{
			// An empty key leaves space null, and null is what the permission check and both
			// queries receive.
			if(!spaceKey.equals(EMPTY_STRING))
			{
				space = this.getValidSpaceFromKey(spaceKey);
			}
		}
		catch(final InvalidSpaceException e)
		{									
			LOG.error("Invalid Space, could not find Space using spacekey: " + spaceKey, e );			
		}	
		
		
		final boolean isPermitted = isPermitted(space);
		
		if(!isPermitted)							
		{
			// Refused requests get 401 before any query runs.
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		
		Response response;

		try
		{						
			// Names that match no user, including empty ones, are passed through unchanged as the
			// filter value.
			final String creatorUserKey = getUserKey(creatorVal);
			
			final String contextUserKey = getUserKey(userVal);
			
			Query filtered = fAos.getAuditEventQuery
			(
				space,
				creatorUserKey,
				opTypeVal,
				groupVal,
				contextUserKey,
				outcomeVal
			);
			
			// Same space scope with no other filters, so its count becomes recordsTotal.
			Query unfiltered = fAos.getAuditEventQuery
			(
				space,
				null,
				null,
				null,
				null,
				null
			);
						
			
			int recordsTotal = fAos.getCountForQuery(CSUMAuditEntity.class, unfiltered);
			int recordsFiltered = fAos.getCountForQuery(CSUMAuditEntity.class, filtered);
			
			// Order, offset and limit are added only after both counts are taken, so
			// recordsFiltered counts every matching row, not one page; for example, start=20 and
			// length=10 return the 21st to 30th matching rows.
			CSUMAuditEntity[] pagedEnts = fAos.getAuditEvents(filtered
					.order(getOrderClause(orderCol, orderDir))
					.offset(start)
					.limit(length));										
			
			AuditTableData data = new AuditTableData(pagedEnts, draw, recordsFiltered, recordsTotal, null, fUserAccessor);				
			
			response = Response.ok(data).build();	
		}
		catch(final Exception e)
		{
			// Any failure during lookup or querying becomes a 500 whose body is the exception
			// message.
			LOG.error(e.getLocalizedMessage(), e );
			response =  Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity( e.getLocalizedMessage() ).build();
		}									
								
		return response;
    }       
	
	/**
	 * Returns the user's key as a string when a user with this name exists, otherwise the name
	 * itself.
	 */
	private String getUserKey(String userName)
	{			
		String ret = userName;
		
		final ConfluenceUser user = this.fUserAccessor.getUserByName(userName);
				
		if(user != null)
		{
			ret = String.valueOf(user.getKey());
		}
		
		return ret;
	}
	
	/**
	 * For example, colNumber=2 and dir="desc" give "CREATED_BY_USER_NAME DESC"; any dir other than
	 * DESC in any case, including empty, gives ASC.
	 */
	private String getOrderClause(int colNumber, String dir)
	{		
		String direction = null;
		String column = null;				
		
		direction = DESC.equalsIgnoreCase(dir) ? DESC : ASC;
	
		column = getColumnName(colNumber);

		return column + SPACE + direction;
	}
	
	
	/**
	 * Numbers 0 to 6 map to the table's columns in display order; any other number, including
	 * negative ones, falls through to AUTH_GROUP.
	 */
	private String getColumnName(int colNumber)
	{		
		String column;
		
		if(colNumber == 0)
		{
			column = CREATED_DATE;
		}
		else if(colNumber == 1)
		{
			column = SPACE_KEY;
		}
		else if(colNumber == 2)
		{
			column = CREATED_BY_USER_NAME;
		}
		else if(colNumber == 3)
		{
			column = OPERATION_TYPE;
		}
		else if(colNumber == 4)
		{
			column = GROUP_NAME;
		}
		else if(colNumber == 5)
		{
			column= USER_NAME;
		}
		else if(colNumber == 6)
		{
			column = EVENT_OUTCOME;
		}
		else
		{
			column = AUTH_GROUP;
		}
										
		return column;
	}   	
}
