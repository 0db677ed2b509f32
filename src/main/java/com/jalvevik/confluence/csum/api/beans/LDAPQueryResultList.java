/*
 * Wraps a list of LDAPQueryResult objects with an error string and a long query time, bound by
 * JAXB as ldapQueryResultList through its public accessors; the list is kept by reference.
 */
package com.jalvevik.confluence.csum.api.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldapQueryResultList")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LDAPQueryResultList
{
    private List<LDAPQueryResult> results;
    /**
     * Starts empty rather than null, so getError returns a non-null string unless setError(null)
     * is called; queryTime starts at 0.
     */
    private String error = "";
    private long queryTime;

    public LDAPQueryResultList(final List<LDAPQueryResult> results) 
    { 
        this.results = results;
    }

    public List<LDAPQueryResult> getResults() 
    {
        return this.results;
    }

    public void setResults(final List<LDAPQueryResult> results) 
    {
        this.results = results;
    }

    public String getError() 
    {
        return this.error;
    }

    public void setError(final String error) 
    {
        this.error = error;
    }

    public long getQueryTime() 
    {
        return this.queryTime;
    }

    public void setQueryTime(final long queryTime) 
    {
        this.queryTime = queryTime;
    }
}
