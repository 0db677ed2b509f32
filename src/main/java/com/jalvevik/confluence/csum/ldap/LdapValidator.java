/*
 * Checks that an LDAP configuration can be used. validateLdapServer first verifies the connection
 * URL against the Confluence outbound whitelist. It then builds an LDAPLookupUtil from the
 * settings and, when a test username is given, looks that user up. The settings arrive either as
 * an LdapDetailsDTO or copied field by field from an LdapItemBean. The lookup helper is created
 * only inside validateLdapServer, so getLdapUserByName and getLdapUserByEmail must be called after
 * it.
 */
package com.jalvevik.confluence.csum.ldap;

import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;

import java.net.URI;
import java.net.URISyntaxException;

import javax.naming.CommunicationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LdapValidator {

	private static final Logger LOG = LogManager.getLogger(LdapValidator.class);
	
	private final LdapDetailsDTO fDto;
	private LDAPLookupUtil fLookup;
	private OutboundWhitelist fWhitelist;
	
	public LdapValidator(final LdapDetailsDTO dto, final OutboundWhitelist outboundWhitelist) {
		fDto = dto;
		fWhitelist = outboundWhitelist;
	}
	
	/**
	 * Copies the bean's connection, attribute-mapping, paging, timeout and test-user settings into
	 * a fresh DTO.
	 */
	public LdapValidator(final LdapItemBean bean, final OutboundWhitelist outboundWhitelist) {
		fDto = new LdapDetailsDTO();
		fDto.setSortOrder(bean.getSortOrder());
		fDto.setLdapConfigName(bean.getLdapConfigName());
		fDto.setLdapHostname(bean.getHostname());
		fDto.setLdapPort(bean.getPort());
		fDto.setLdapUseSSL(bean.isUseSSL());
		fDto.setLdapUsername(bean.getUsername());
		fDto.setLdapPassword(bean.getPassword());
		fDto.setLdapBaseDN(bean.getBaseDN());
		fDto.setLdapAdditionalUserDN(bean.getAdditionalUserDN());
		fDto.setLdapAdditionalGroupDN(bean.getAdditionalGroupDN());
		fDto.setLdapObjectClass(bean.getObjectClass());
		fDto.setLdapObjectFilter(bean.getObjectFilter());
		fDto.setLdapUserAttr(bean.getUsernameAttr());
		fDto.setLdapUserRDNAttr(bean.getUserRDNAttr());
		fDto.setLdapUserFirstNameAttr(bean.getUserFirstNameAttr());
		fDto.setLdapUserLastNameAttr(bean.getUserLastNameAttr());
		fDto.setLdapUserDisplayNameAttr(bean.getUserDisplayNameAttr());
		fDto.setLdapUserEmailAttr(bean.getUserEmailAttr());
		fDto.setLdapUserPasswordAttr(bean.getUserPasswordAttr());
		fDto.setEquivalentMailDomains(bean.getEquivalentMailDomains());
		fDto.setLdapUsePagedResults(bean.getUsePagedResults());
		fDto.setLdapResultsPerPage(bean.getResultsPerPage());
		fDto.setLdapSearchTimeout(bean.getSearchTimeout());
		fDto.setLdapConnectionTimeout(bean.getConnectionTimeout());
		fDto.setLdapTestLookupUsername(bean.getTestLookupUsername());
		fWhitelist = outboundWhitelist;
	}

	public boolean validateLdapServer() throws LDAPException, CommunicationException {
		
		// The whitelist check runs before the lookup helper is built, so a disallowed host throws
		// LDAPException and leaves fLookup unchanged.
		assertHostnameAllowed();
		
		// This is replaced on every call, so later name and email lookups use the helper from the
		// most recent validation.
		fLookup = new LDAPLookupUtil(fDto);
        ICSUMUser anLdapUser = null;

        // With no test username, the method returns false without looking anyone up. A test user
        // that is not found is thrown as an error rather than returned as false.
        if (fDto.getLdapTestLookupUsername() != null) {
            anLdapUser = fLookup.getUserDetails(fDto.getLdapTestLookupUsername());
            if (anLdapUser == null) {
            	throw new LDAPException("Test ldap user (" + fDto.getLdapTestLookupUsername() + ") not found.");
            }
            
            // Logs id, first name, full name and mail, which shows whether the attribute mappings
            // produced the expected values.
            String userStr = "userId='"+anLdapUser.getUserId()+"', firstName='"+anLdapUser.getFirstName()+"', "
                    + "fullName='"+anLdapUser.getFullName()+"', "
                    + "mail='"+anLdapUser.getEmail()+"'";
            LOG.info("Found user: " + userStr);
        }
        return (anLdapUser != null);
	}
	
	/**
	 * Checks against the outbound whitelist configured for the Confluence instance.
	 * Throws an exception if invalid.
	 * 
	 * @throws LDAPException
	 */
	private void assertHostnameAllowed() throws LDAPException
	{
		if (fDto == null || fDto.getLdapHostname() == null)
		{
			// nothing to check without a hostname
			return;
		}
		
		// Checks the full connection URL as LDAPLookupUtil builds it, not just the hostname. A URL
		// that URI cannot parse is reported as invalid, with the parse error attached.
		final String rawLdapUrl = LDAPLookupUtil.getConnectionUrl(fDto);
		
		try
		{
			final URI ldapUri = new URI(rawLdapUrl);
			if (!fWhitelist.isAllowed(ldapUri))
			{
				throw new LDAPException("LDAP host url ["+rawLdapUrl+"] is not allowed by Confluence allowlist");
			}
		}
		catch (URISyntaxException e)
		{
				throw new LDAPException("LDAP host url ["+rawLdapUrl+"] is invalid", e);
		}
	}
	
	/**
	 * Fails with a NullPointerException if validateLdapServer has not run, because fLookup is
	 * assigned only there.
	 */
	public ICSUMUser getLdapUserByName(String username) throws LDAPException {
		return fLookup.getUserDetails(username);
	}

	public ICSUMUser getLdapUserByEmail(String address) throws LDAPException  {
		return fLookup.getUserDetailsByEmailAddress(address);
	}	

}
