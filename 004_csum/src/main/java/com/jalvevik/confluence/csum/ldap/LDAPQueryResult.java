package com.jalvevik.confluence.csum.ldap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The results of a query on a LDAP.
 *
 */
@XmlRootElement(name = "ldapQueryResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LDAPQueryResult {

	private String[] attributes; // attribute keys(s)
	private Map<String, String[]> values; // attribute data

	/**
	 * These sub-results use the api.beans LDAPQueryResult type, not this class, despite the shared
	 * name.
	 */
	private List<com.jalvevik.confluence.csum.api.beans.LDAPQueryResult> subResults;
	private int depth; // query sub-search depth

	/**
	 * Empty LDAP query results constructor.
	 */
	public LDAPQueryResult() {
		// empty constructor
	}

	/**
	 * To obtain a LDAPQueryResult from values.
	 * 
	 * @param result Attribute values keyed by attribute name
	 */
	public LDAPQueryResult(Map<String, String[]> result) {
		// Attribute names are sorted alphabetically, e.g. keys {sn, cn, mail} give [cn, mail, sn].
		// The map itself is stored as given, without copying. A null map throws.
		List<String> allKeys = new ArrayList<>(result.keySet());
		Collections.sort(allKeys);
		this.attributes = allKeys.toArray(new String[0]);
		this.values = result;
	}

	/**
	 * Returns the internal array, so changes made by the caller show in this object.
	 */
	public String[] getAttributes() {
		return this.attributes;
	}

	/**
	 * Setting Attributes
	 * 
	 * @param attributes input file
	 */
	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}

	/**
	 * Getting values
	 * 
	 * @return values (Map)
	 */
	public Map<String, String[]> getValues() {
		return this.values;
	}

	/**
	 * Setting values in the form of a map
	 * 
	 * @param values
	 */
	public void setValues(Map<String, String[]> values) {
		this.values = values;
	}

	/**
	 * Getting sub-results
	 * 
	 * @return
	 */
	public List<com.jalvevik.confluence.csum.api.beans.LDAPQueryResult> getSubResults() {
		return this.subResults;
	}

	/**
	 * Set the subresults (set list objectclass)
	 * 
	 * @param subResultList Input subResultList
	 */
	public void setSubResults(List<com.jalvevik.confluence.csum.api.beans.LDAPQueryResult> subResultList) {
		this.subResults = subResultList;
	}

	/**
	 * To get the sub-search depth of the query
	 * 
	 * @return The depth of the ldap query
	 */
	public int getDepth() {
		return this.depth;
	}

	/**
	 * To set the sub-search depth of the query
	 * 
	 * @param depth The depth of the ldap query
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}
}
