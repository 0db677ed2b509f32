/*
 * Copies the fields of a persisted LDAP config entity onto a caller-supplied LdapDetailsDTO in
 * place. The user interface then receives the DTO instead of the Active Objects entity. The class
 * is a static utility that cannot be instantiated.
 */
package com.jalvevik.confluence.csum.ldap;

import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.api.LdapDetailsDTO;

/**
 * Marshalling an objects member values into a DTO
 */
public class DTObuilder {

	// Private constructor to hide the implicit public one.
	private DTObuilder() {
		// Throwing here also blocks creation through reflection, not just through ordinary calls.
		throw new IllegalStateException("Utility class");
	}

	// Update the DTO so we don't return actual Active Object classes to the user
	// interface.
	public static void updateDto(CSUMLdapConfigEntity ldapConfig, LdapDetailsDTO dto) {
		// Each setter overwrites the DTO's existing value. The method returns nothing, so the
		// caller keeps using the same dto it passed in.
		dto.setLdapConfigName(ldapConfig.getLdapConfigName());
		dto.setLdapHostname(ldapConfig.getHostname());
		dto.setLdapPort(ldapConfig.getPort());
		dto.setLdapUseSSL(ldapConfig.isUseSSL());
		dto.setLdapUsername(ldapConfig.getUsername());
		dto.setLdapPassword(ldapConfig.getPassword());
		dto.setLdapBaseDN(ldapConfig.getBaseDN());
		dto.setLdapAdditionalUserDN(ldapConfig.getAdditionalUserDN());
		dto.setLdapAdditionalGroupDN(ldapConfig.getAdditionalGroupDN());
		dto.setLdapObjectClass(ldapConfig.getObjectClass());
		dto.setLdapObjectFilter(ldapConfig.getObjectFilter());
		dto.setLdapUserAttr(ldapConfig.getUsernameAttr());
		dto.setLdapUserRDNAttr(ldapConfig.getUserRDNAttr());
		dto.setLdapUserFirstNameAttr(ldapConfig.getUserFirstNameAttr());
		dto.setLdapUserLastNameAttr(ldapConfig.getUserLastNameAttr());
		dto.setLdapUserDisplayNameAttr(ldapConfig.getUserDisplayNameAttr());
		dto.setLdapUserEmailAttr(ldapConfig.getUserEmailAttr());
		dto.setLdapUserPasswordAttr(ldapConfig.getUserPasswordAttr());
		dto.setLdapUsePagedResults(ldapConfig.getUsePagedResults());
		dto.setLdapResultsPerPage(ldapConfig.getResultsPerPage());
		dto.setLdapSearchTimeout(ldapConfig.getSearchTimeout());
		dto.setLdapConnectionTimeout(ldapConfig.getConnectionTimeout());
		// Restore the LDAP test username from the config
		dto.setLdapTestLookupUsername(ldapConfig.getTestLookupUsername());
		dto.setLdapUserGroupMembershipAttr(ldapConfig.getGroupMembershipAttr());
		dto.setValidateOnSave(ldapConfig.getValidateOnSave());
		dto.setID(ldapConfig.getID());

		// When the preferred user directory is null, the DTO's preferred-directory value is left
		// as it was. A reused DTO therefore keeps any earlier value.
		if (ldapConfig.getPreferredUserDir() != null) {
			dto.setPreferredUserDirectoryForCreate(Long.valueOf(ldapConfig.getPreferredUserDir()));
		}
	}

}
