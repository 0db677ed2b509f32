package com.jalvevik.confluence.csum.ldap;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of "raw" results from the LDAP. Don't try and fix this to soemthign
 * friendlier, the whole point of the exercise is to see the real results from
 * the LDAP server.
 */
@XmlRootElement(name = "ldapQueryResultList")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LDAPQueryResultList {
	private List<LDAPQueryResult> results;
	/**
	 * Starts as "" rather than null, so a query without an error reports an empty message.
	 */
	private String error = "";
	/**
	 * Milliseconds; 0 until setQueryTime is called.
	 */
	private long queryTime;

	/**
	 * Creating LDAP Query List Result 
	 * 
	 * @param results List of results
	 */
	public LDAPQueryResultList(List<LDAPQueryResult> results) {
		// The list is stored as given, without copying.
		this.results = results;
	}

	/**
	 * Getting results in the Query
	 * @return
	 */
	public List<LDAPQueryResult> getResults() {
		return this.results;
	}

	/**
	 * Setting results
	 * 
	 * @param results List of results
	 */
	public void setResults(List<LDAPQueryResult> results) {
		this.results = results;
	}

	/**
	 * Get the error message generated when running the query
	 * 
	 * @return
	 */
	public String getError() {
		return this.error;
	}

	/**
	 * Set the error message initiated when running the query
	 * @param message The information of the error message
	 */
	public void setError(String message) {
		this.error = message;
	}

	/**
	 * Get the actual query time (ms)
	 * 
	 * @return
	 */
	public long getQueryTime() {
		return this.queryTime;
	}

	/**
	 * Set the actual query time
	 * 
	 * @param queryTime Input time
	 */
	public void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}
}
