/*
 * Holds a query result as a map from attribute name to value arrays plus a sorted array of that
 * map's keys, and nests child results with a depth number to form a tree; JAXB binds it as
 * ldapQueryResult through its public accessors.
 */
package com.jalvevik.confluence.csum.api.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ldapQueryResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LDAPQueryResult
{

    private String[] attributes;
	private Map<String, String[]> values;
    
    private List<LDAPQueryResult> subResults;
    
    private int depth;

    public LDAPQueryResult()
    {
    }
    
    public LDAPQueryResult(Map<String, String[]> result)
    {
        // Keys sort in natural String order, which is case-sensitive, so {"mail", "cn", "Title"}
        // gives attributes ["Title", "cn", "mail"]; a null map throws NullPointerException here.
        List<String> allKeys = new ArrayList<String>(result.keySet());
        Collections.sort(allKeys);
        this.attributes = allKeys.toArray(new String[0]);
        // The map is kept by reference, so keys added to it later appear in values but not in
        // attributes.
        this.values = result;
    }
    
    /**
     * @return the attributes
     */
    public String[] getAttributes() {
        return attributes;
    }

    /**
     * @param attributes_ the attributes to set
     */
    public void setAttributes(String[] attributes_) {
        this.attributes = attributes_;
    }

    /**
     * @return the values
     */
    public Map<String, String[]> getValues() {
        return values;
    }

    /**
     * @param values the values to set
     */
    public void setValues(Map<String, String[]> values) {
        this.values = values;
    }


	public List<LDAPQueryResult> getSubResults() {
		return subResults;
	}

	public void setSubResults(List<LDAPQueryResult> subResultListDto) {
		this.subResults = subResultListDto;
	}

    public int getDepth() {
		return depth;
	}

    public void setDepth(int depth) {
		this.depth = depth;
	}
    
}
