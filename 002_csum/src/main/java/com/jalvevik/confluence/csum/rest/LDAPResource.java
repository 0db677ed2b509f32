/*
 * Exposes a POST endpoint under /ldap/query that runs an LDAP query from a stored LDAP
 * configuration, for admins only. The request is first gated on admin or system admin rights plus
 * a valid XSRF token, then the comma-delimited attribute form fields are normalized into arrays.
 * The stored configuration is loaded by numeric id through the active object service, turned into
 * a details DTO, and checked by LdapValidator against the outbound allowlist. Only then is it
 * handed to LDAPLookupUtil for a group-expansion query. The result list carries the elapsed time
 * and is returned as JSON, while failures map to 500 or 403 responses.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.annotations.RequiresLicensedConfluenceAccess;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.LDAPQueryResultList;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LdapValidator;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

import java.util.Arrays;
import java.util.List;

import javax.naming.CommunicationException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resource to interact with LDAP
 * 
 */
@Produces({ MediaType.APPLICATION_JSON })
@ReadOnlyAccessAllowed
@Path("/ldap")
@RequiresLicensedConfluenceAccess
public class LDAPResource extends AbstractCSUMRestResource
{
	protected static final Logger LOG = LoggerFactory.getLogger(LDAPResource.class);
	// Source of the stored LDAP configuration and of the DTO built from it, both read once per
	// query.
	private ICSUMActiveObjectService fAo;
	// Handed to each LdapValidator so the configured server is checked against the outbound
	// allowlist before any lookup is made.
	private final OutboundWhitelist fOutboundAllowlist;

	/**
	 * Constructor
	 * @param tokenService Injected by spring
	 * @param outboundAllowlist Injected by spring
	 */
	public LDAPResource(final ICSUMActiveObjectService activeObjectService,
						final XsrfTokenService tokenService,
						@ComponentImport final OutboundWhitelist outboundAllowlist,
						@ComponentImport final SpaceManager spaceManager,
						final CSUMPermissionUtil permissionUtil,
						final PermissionManager permissionManager,
						final ICSUMCacheManager cacheManager) {
		super(spaceManager,permissionUtil,tokenService, permissionManager, cacheManager);
		fAo = activeObjectService;
		fOutboundAllowlist = outboundAllowlist;
	}
	
	/**
	 * Run an LDAP query using a stored LDAP configuration
	 * @param hsr Request used to verify XSRF token
	 * @param atl_token XSRF token
	 * @param ldapFilterConfig The Int id of the filter config
	 * @param ldapFilter The LDAP Filter string or attribute name
	 * @param requiredAttributes Required comma delimited attributes
	 * @param maxResults The maximum results to return
	 * @param expandAttributes Comma delimited attributes to expand
	 * @return JSON object LDAP query result.
	 */
	@POST
	@Path("/query")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces( MediaType.APPLICATION_JSON )
	public Response queryLdap(@Context final HttpServletRequest hsr,
			     		   	@QueryParam("atl_token") final String atl_token,
			     		   	@FormParam("ldapFilterConfig") final String ldapFilterConfig,
			     		   	@FormParam("ldapFilter") final String ldapFilter,
							@FormParam("requiredAttributes") final String requiredAttributes,
							@FormParam("maxResults") final String maxResults,
			     		   	@FormParam("expandAttributes") final String expandAttributes) {

		// Either failed check returns 401 with no body before any form field is read.
		if (!(isCurrentUserAdminOrSystemAdmin())||isTokenInvalid(hsr)){
    		return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
    	}
		// Stays null when the field is blank, and null is then passed to the lookup as is.
		String[] expandAttributesArr = null;
		// For example, " member , memberOf" becomes ["member", "memberOf"].
		if(expandAttributes != null && expandAttributes.trim().length() > 0){
			expandAttributesArr = expandAttributes.split(",");
			for ( int i = 0; i < expandAttributesArr.length; i++) {
				expandAttributesArr[i] = expandAttributesArr[i].trim();
			}
		}
		String[] requiredAttributesArr = null;
		if ( requiredAttributes != null && requiredAttributes.trim().length() > 0 ) {
			String requiredAtts = requiredAttributes.trim();
			if ( requiredAtts.length() > 0){
				// The split is lower-cased and tolerant of whitespace, so the checks below match
				// names case-insensitively; it reflects only the caller's list, not the attributes
				// appended afterwards.
				List<String> lowerAttributes = Arrays.asList(requiredAtts.toLowerCase().split("\\s*,\\s*"));
				// cn, distinguishedName, objectClass and mail are added when absent, so they are
				// requested whenever any required attribute is given; for "sAMAccountName, Mail"
				// this appends ",cn,distinguishedName,objectClass" but not mail, since "mail"
				// already matches.
				if(!lowerAttributes.contains("cn")){
					requiredAtts = requiredAtts + ",cn";
				}
				if(!lowerAttributes.contains("distinguishedname")){
					requiredAtts = requiredAtts + ",distinguishedName";
				}
				if(!lowerAttributes.contains("objectclass")){
					requiredAtts = requiredAtts + ",objectClass";
				}
				if(!lowerAttributes.contains("mail")){
					requiredAtts = requiredAtts + ",mail";
				}
				
				// Expand attributes are also requested, skipping those the caller already listed;
				// with expand "member" the example ends as "sAMAccountName,
				// Mail,cn,distinguishedName,objectClass,member".
				if ( expandAttributesArr != null ) {	
					StringBuilder attrBuilder = new StringBuilder(requiredAtts);
					for ( String a : expandAttributesArr ) {
						if ( !lowerAttributes.contains(a.toLowerCase()) ) attrBuilder.append(",").append(a);
					}
					requiredAtts = attrBuilder.toString();
				}
				
				// The final split and trim yields six entries for that example; when
				// requiredAttributes is blank, the array remains null.
				requiredAttributesArr = requiredAtts.split(",");
				for ( int i = 0; i < requiredAttributesArr.length; i++) {
					requiredAttributesArr[i] = requiredAttributesArr[i].trim();
				}
			}
		}
		// Taken before the configuration lookup, so the reported query time also covers loading
		// the config and validating the server.
		long startTime = System.currentTimeMillis();
		
		CSUMLdapConfigEntity configEntity = fAo.getLdapConfigById( Integer.parseInt(ldapFilterConfig) );
		if ( configEntity != null ) {
		
			LdapDetailsDTO dto = fAo.getLdapDto(configEntity);
			LdapValidator validator = new LdapValidator(dto, fOutboundAllowlist);
			try {
				// Runs before the lookup util is built, so a server rejected here is never
				// queried; its LDAPException maps to 403 with the message as the body.
				validator.validateLdapServer();
				LDAPLookupUtil lookupUtil = new LDAPLookupUtil( dto );
				// maxResults is parsed as a long and the filter is trimmed at this point.
				LDAPQueryResultList resultList = lookupUtil.runGroupExpandionQuery(ldapFilter.trim(), requiredAttributesArr, expandAttributesArr, Long.parseLong(maxResults));
				long queryTime = System.currentTimeMillis() - startTime;
				resultList.setQueryTime(queryTime);
				
				return Response.ok(resultList, MediaType.APPLICATION_JSON).build();
				
			} catch (CommunicationException e) {
				// Connection problems give a bare 500 response while the detail stays in the log.
				LOG.error("Failed : " + e.getLocalizedMessage(), e);
				return Response.serverError().build();
			} catch (LDAPException e) {
				LOG.error("Failed : " + e.getLocalizedMessage(), e);
				return Response.status(Status.FORBIDDEN).entity(e.getLocalizedMessage()).build();
			}
			
		} else {
			// An id with no stored configuration yields a 500 response with no body.
			return Response.serverError().build();	
		}
	}
}
