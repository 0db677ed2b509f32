/*
 * Provides an admin-only REST endpoint that runs a group-expansion LDAP query against a stored
 * LDAP configuration and returns the matches as JSON. The request's comma-separated attribute
 * lists are normalized into arrays, and the configuration is loaded through the ActiveObjects
 * service and converted to a DTO. LdapValidator then checks the server against the outbound
 * allowlist before LDAPLookupUtil executes the query.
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
import com.jalvevik.confluence.csum.util.CSUMPermissionUtil;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Produces({MediaType.APPLICATION_JSON})
@ReadOnlyAccessAllowed
@Path("/ldap")
@RequiresLicensedConfluenceAccess
public class LDAPResource extends AbstractCSUMRestResource {
	protected static final Logger LOG = LogManager.getLogger(LDAPResource.class);

	private ICSUMActiveObjectService fAo;
	private OutboundWhitelist fOutboundAllowlist;

	public LDAPResource(ICSUMActiveObjectService activeObjectService, XsrfTokenService tokenService, @ComponentImport OutboundWhitelist outboundAllowlist, @ComponentImport SpaceManager spaceManager,  CSUMPermissionUtil permissionUtil, PermissionManager permissionManager) {
		super(spaceManager, permissionUtil, tokenService, permissionManager);
		fAo = activeObjectService;
		fOutboundAllowlist = outboundAllowlist;
	}

    // Rejects non-admins or invalid tokens with 401, then builds the attribute arrays, loads the
    // config by numeric id and runs the query. An unknown config id gives 500 with no body, a
    // CommunicationException gives 500, and an LDAPException gives 403 carrying its message. A
    // non-numeric ldapFilterConfig or maxResults throws NumberFormatException, which this method
    // does not catch.
    @POST
    @Path("/query")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED})
	@Produces({MediaType.APPLICATION_JSON})
	public Response queryLdap(@Context HttpServletRequest hsr, @QueryParam("atl_token") String atl_token, @FormParam("ldapFilterConfig") String ldapFilterConfig,
							  @FormParam("ldapFilter") String ldapFilter, @FormParam("requiredAttributes") String requiredAttributes,
							  @FormParam("maxResults") String maxResults, @FormParam("expandAttributes") String expandAttributes)
	{
		// Only admins with a valid token may query
		if (!isCurrentUserAdminOrSystemAdmin() || (isTokenInvalid(hsr)))
		{
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		// Expand attributes are split on commas and trimmed; a blank or missing value leaves the
		// array null.
		String[] expandAttributesArr = null;
		if(expandAttributes != null && expandAttributes.trim().length() > 0) {
			expandAttributesArr = expandAttributes.split(",");
			for(int i = 0; i < expandAttributesArr.length; i++) {
				expandAttributesArr[i] = expandAttributesArr[i].trim();
			}
		}
		// When required attributes are given, cn, distinguishedName, objectClass and mail are
		// appended if missing, so "uid,sn" becomes "uid,sn,cn,distinguishedName,objectClass,mail".
		// The checks are substring tests on the lowercased list, so "mailNickname" already counts
		// as mail. With no required attributes the array stays null and expand attributes are not
		// merged in.
		String[] requiredAttributesArr = null;
		if(requiredAttributes != null && requiredAttributes.trim().length() > 0) {
			requiredAttributes = requiredAttributes.trim();
			if(requiredAttributes.length() > 0) {
				String reqAttrLower = requiredAttributes.toLowerCase();
				if(! reqAttrLower.contains("cn")) {
					requiredAttributes += ",cn";
				}
				if(! reqAttrLower.contains("distinguishedname")) {
					requiredAttributes += ",distinguishedName";
				}
				if(!reqAttrLower.contains("objectclass")) {
					requiredAttributes += ",objectClass";
				}
				if(!reqAttrLower.contains("mail")) {
					requiredAttributes += ",mail";
				}
				// Expand attributes are appended only when the list lacks an exact
				// case-insensitive match, so "member" is not added again to "uid,Member".
				if(expandAttributesArr != null) {
					StringBuilder requiredAttrBuilder = new StringBuilder(requiredAttributes);
					for (String expandAttribute : expandAttributesArr) {
						if(!containsAttribute(requiredAttrBuilder.toString(), expandAttribute)) {
							requiredAttrBuilder.append(",").append(expandAttribute);
						}
					}
					requiredAttributes = requiredAttrBuilder.toString();
				}

				requiredAttributesArr = requiredAttributes.split(",");
				for(int i = 0; i < requiredAttributesArr.length; i++) {
					requiredAttributesArr[i] = requiredAttributesArr[i].trim();
				}
			}
		}
		// The timer starts before the config lookup and server validation, so the reported query
		// time includes both.
		long startTime = System.currentTimeMillis();
		// Get the config object
		CSUMLdapConfigEntity configEntity = fAo.getLdapConfigById(Integer.parseInt(ldapFilterConfig));
		if (configEntity != null) {
			LdapDetailsDTO dto = fAo.getLdapDto(configEntity);

			LdapValidator validator = new LdapValidator(dto, fOutboundAllowlist);
			try
			{
				// Validate connection
				validator.validateLdapServer();

				// Get the Query result
				LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);
				LDAPQueryResultList resultList = lookupUtil.runGroupExpandionQuery(ldapFilter.trim(), requiredAttributesArr,
						expandAttributesArr, Long.parseLong(maxResults));
				long queryTime = System.currentTimeMillis() - startTime;
				resultList.setQueryTime(queryTime);
				return Response.ok(resultList, MediaType.APPLICATION_JSON).build();
			} catch (CommunicationException e1)
			{
				// Error validating server
				LOG.error("Failed : " + e1.getLocalizedMessage(), e1);
				return Response.serverError().build();
			} catch (LDAPException e2) {
				// Error querying ldap
				LOG.error("Failed : " + e2.getLocalizedMessage(), e2);
				return Response.status(Response.Status.FORBIDDEN).entity(e2.getLocalizedMessage()).build();
			}
		}
		return Response.serverError().build();
	}

	// Splits the comma list and compares each trimmed entry ignoring case, so " Mail" matches
	// "mail" while "mailNickname" does not.
	private static boolean containsAttribute(String attributes, String attribute) {
		for (String attr : attributes.split(",")) {
			if (attr.trim().equalsIgnoreCase(attribute)) {
				return true;
			}
		}
		return false;
	}
}
