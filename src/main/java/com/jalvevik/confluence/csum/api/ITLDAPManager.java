package com.jalvevik.confluence.csum.api;

import com.jalvevik.confluence.csum.api.beans.LDAPQueryResultList;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Interface to the LDAP manager.
 * 
 *
 */
public interface ITLDAPManager {

	
	/**
	 * Installs XML config.
	 * @param config				Input stream representing a config stream in an XML format
	 * @return LdapDetailsDTO		An Ldapdetails DTO object
	 * @throws RemoteException 		An remote exception
	 */
	LdapDetailsDTO installConfig(InputStream config) throws RemoteException;
	
	/**
	 * Deletes an LDAP configuration.
	 * @param pConfigId				The configuration id.
	 */
	void deleteConfig(int pConfigId);
	
	/**
	 * Delete all LDAP configurations
	 */
	void deleteAllLdapConfigs();
	
	/**
	 * Validates the LDAP configuration.
	 * @param pLdapDetailsInUI		LDAP details object to check.  These are the LDAp details entered
	 *   on the UI that may not be demorphed to the Db yet.
	 * @param pAdditionalParams	Additional LDAP parameters, in Java Properties text format (may be null).
	 * @return Map					Map of strings
	 */
	Map<String, String> validateLdapConfigurationValid(final LdapDetailsDTO pLdapDetailsInUI,
			 final String pAdditionalParams);
	
	/**
	 * Updates the configuration.
	 * @param pLdapDetails		The ldap details.
	 */
	void updateConfig(LdapDetailsDTO pLdapDetails);

	/**
	 * Queries active directory
	 * @param pConfigId			The configuration id.
	 * @param pFilter			The filter
	 * @param pProps			The properties
	 * @return Map				A map of the results.
	 * @throws RemoteException	Throw a remote exception.
	 */
	Map<String, Map<String, List<Object>>> query(int pConfigId, String pFilter, String[] pProps)
			throws RemoteException;

	/**
	 *
	 * All search results must contain attributes attributes
	 * referenced by filter so that we can verify group is a group.
	 *
	 * @param pConfigId             Config id
	 * @param pFilter               Filter
	 * @param pProps                Properties
	 * @param pMissingPropsAnyOf    List of missing properties
	 * @param pMaxNumResults        Max number of results returned in this page - use
	 *                              {@code Long.MAX_VALUE} for unbounded search results
	 * @return LDAPQueryResultList
	 * @throws RemoteException  Throws a remote exception.
	 */
	LDAPQueryResultList queryGroupMembership(int pConfigId,
                                             String pFilter,
                                             String[] pProps,
                                             String[] pMissingPropsAnyOf,
                                             long pMaxNumResults)
            throws RemoteException;





}
