/*
 * JAXB-bound wrapper for a list of LDAPQueryResult entries, an error message and a query time,
 * bound through its public getters and setters.
 */
package com.jalvevik.confluence.csum.ldap;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name="ldapQueryResultList")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LDAPQueryResultList {
	private List<LDAPQueryResult> results;
    /**
     * Starts as an empty string and changes only through setError.
     */
    private String error = "";
    private long queryTime;

	public LDAPQueryResultList(List<LDAPQueryResult> results) {
		this.results = results;
	}

	public List<LDAPQueryResult> getResults() {
		return results;
	}

	public void setResults(List<LDAPQueryResult> results) {
		this.results = results;
	}

	public String getError() {
		return error;
	}

	public void setError(String message) {
		this.error = message;
	}
	public long getQueryTime() {
		return queryTime;
	}
	public void setQueryTime(long queryTime) {
		this.queryTime = queryTime;
	}
}
