/*
 * Runs an admin-only LDAP group-expansion query against a stored LDAP configuration and returns
 * the results as JSON. Form fields give the configuration ID, the filter, comma-separated
 * attribute lists and a maximum result count. A supplied required list is topped up with cn,
 * distinguishedName, objectClass, mail and any expand attributes it lacks. The stored server
 * details are checked by LdapValidator against the outbound allowlist before LDAPLookupUtil runs
 * the query, and the elapsed time is attached to the result.
 */
package com.jalvevik.confluence.csum.rest;

import com.atlassian.annotations.security.LicensedOnly;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;
import com.jalvevik.confluence.csum.api.beans.LDAPQueryResultList;
import com.jalvevik.confluence.csum.api.beans.RequestAuthenticationBean;
import com.jalvevik.confluence.csum.ldap.LDAPException;
import com.jalvevik.confluence.csum.ldap.LDAPLookupUtil;
import com.jalvevik.confluence.csum.ldap.LdapValidator;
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

import java.util.Arrays;
import java.util.List;

import javax.naming.CommunicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces ({MediaType.APPLICATION_JSON})
@Path ("/ldap")
@LicensedOnly
public class LDAPResource extends AbstractCSUMRestResource
{
	protected static final Logger LOG = LoggerFactory.getLogger(LDAPResource.class);
	private ICSUMActiveObjectService fAos;
	// Given to a new LdapValidator on each query so the stored server is checked against the
	// outbound allowlist.
	private OutboundWhitelist fOutboundAllowlist;

	@Inject
	public LDAPResource(ICSUMActiveObjectService activeObjectService, XsrfTokenService xsrfTokenService,
						@ComponentImport OutboundWhitelist outboundAllowlist, @ComponentImport SpaceManager spaceManager, CSUMPermissionUtil permissionUtil,
						ICSUMCacheManager cacheManager, @ComponentImport AccessModeService accessModeService)
	{
		super(spaceManager, permissionUtil, xsrfTokenService, cacheManager, accessModeService);

		fAos = activeObjectService;
		fOutboundAllowlist = outboundAllowlist;
	}

	@POST
	@Path ("/query")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response queryLdap(@Context HttpServletRequest hsr, @QueryParam ("atl_token") String atl_token, @FormParam("ldapFilterConfig") String ldapFilterConfig,
							  @FormParam("ldapFilter") String ldapFilter, @FormParam("requiredAttributes") String requiredAttributes, @FormParam("maxResults") String maxResults, @FormParam("expandAttributes") String expandAttributes)
	{
		Response response;
		// The endpoint is not tied to a space, so authentication is called with a null space key.
		RequestAuthenticationBean rab = authenticateEndpointForAdmin(hsr, null, READ_ONLY_MODE_ACCESS.allow);
		if(!rab.isAuthenticated())
		{
			response = Response.status(rab.getResponseCode()).entity(rab.getRejectReason()).build();
		}
		else
		{
			String[] expandAttributesArr = null;
			// Blank or missing input leaves the array null, and null is passed through to the
			// query and to the required-list merge.
			if (expandAttributes != null && expandAttributes.trim().length() > 0)
			{
				expandAttributesArr = expandAttributes.split(",");
				for (int i = 0; i < expandAttributesArr.length; i++)
				{
					expandAttributesArr[i] = expandAttributesArr[i].trim();
				}
			}

			String[] requiredAttributesArr = null;
			// The list is topped up only when the caller sends a non-blank one; otherwise it stays
			// null and reaches the query unchanged.
			if (requiredAttributes != null && requiredAttributes.trim().length() > 0)
			{
				requiredAttributes = requiredAttributes.trim();
				if (requiredAttributes.length() > 0)
				{
					// Membership is tested case-insensitively on the caller's list: "Mail, CN"
					// gives [mail, cn], so ",distinguishedName,objectClass" is appended, giving
					// four trimmed names after the split below.
					List<String> lc = Arrays.asList(requiredAttributes.toLowerCase().split("\\s*,\\s*"));
					// Add expected attributes that are missing
					if (!lc.contains("cn"))
					{
						requiredAttributes += ",cn";
					}
					if (!lc.contains("distinguishedname"))
					{
						requiredAttributes += ",distinguishedName";
					}
					if (!lc.contains("objectclass"))
					{
						requiredAttributes += ",objectClass";
					}
					if (!lc.contains("mail"))
					{
						requiredAttributes += ",mail";
					}
					if (expandAttributesArr != null)
					{
						StringBuilder sb = new StringBuilder(requiredAttributes);
						for (String s : expandAttributesArr)
						{
							// Expand attributes are compared against the caller's original names
							// only and are appended in their original case.
							if (!lc.contains(s.toLowerCase()))
							{
								sb.append(",").append(s);
							}
						}
						requiredAttributes = sb.toString();
					}

					requiredAttributesArr = requiredAttributes.split(",");
					for (int i = 0; i < requiredAttributesArr.length; i++)
					{
						requiredAttributesArr[i] = requiredAttributesArr[i].trim();
					}
				}
			}

			long startTime = System.currentTimeMillis();

			// Parsing the config ID here, and later trimming the filter and parsing maxResults,
			// happens outside the try, so a missing or non-numeric value throws an uncaught
			// runtime exception. An unknown ID gives 204 No Content.
			CSUMLdapConfigEntity configEntity = fAos.getLdapConfigById(Integer.parseInt(ldapFilterConfig));
			if (configEntity != null)
			{
				LdapDetailsDTO dto = fAos.getLdapDto(configEntity);

				LdapValidator validator = new LdapValidator(dto, fOutboundAllowlist);
				try
				{
					//If the url is invalid we do not try the LDAP lookup
					validator.validateLdapServer();
					String filter = ldapFilter.trim();
					LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto);
					LDAPQueryResultList resultList = lookupUtil.runGroupExpandionQuery(filter, requiredAttributesArr, expandAttributesArr, Long.parseLong(maxResults));
					// Timing starts after attribute parsing, so it covers the config lookup,
					// validation and the query itself.
					long queryTime = System.currentTimeMillis() - startTime;
					resultList.setQueryTime(queryTime);
					response = Response.ok(resultList, MediaType.APPLICATION_JSON).build();
				}
				catch (CommunicationException e)
				{
					// Communication failures give a bare 500, while an LDAPException gives 403
					// with its message as the body.
					LOG.error("Failed : " + e.getLocalizedMessage(), e);

					response = Response.serverError().build();
				} catch (LDAPException e)
				{
					LOG.error("Failed : " + e.getLocalizedMessage(), e);

					response = Response.status(Response.Status.FORBIDDEN).entity(e.getLocalizedMessage()).build();
				}
			}
			else
			{
				response = Response.noContent().build();
			}
		}

		return response;
	}
}
