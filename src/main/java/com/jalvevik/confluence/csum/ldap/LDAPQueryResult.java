/*
 * JAXB-bound result of one LDAP query entry. It holds attribute names in sorted order, their
 * values keyed by name, optional nested results of the api.beans LDAPQueryResult type, and a
 * depth. With PUBLIC_MEMBER access, JAXB binds the public getter and setter pairs, not the private
 * fields.
 */
package com.jalvevik.confluence.csum.ldap;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@XmlRootElement(name="ldapQueryResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LDAPQueryResult {
	private String[] attributes;
	private Map<String, String[]> values;
	private List<com.jalvevik.confluence.csum.api.beans.LDAPQueryResult> subResults;
	private int depth;

    /**
     * JAXB needs a no-argument constructor to create instances while unmarshalling.
     */
    public LDAPQueryResult() {
    }

	/**
	 * Sorts the keys so the order is stable, so {mail, cn} gives attributes [cn, mail]. The map is
	 * stored as given, so keys added to it later do not appear in attributes.
	 */
	public LDAPQueryResult(Map<String, String[]> result) {
        List<String> allKeys = new ArrayList<String>(result.keySet());
        Collections.sort(allKeys);
        attributes = allKeys.toArray(new String[0]);
        values = result;
	}

	public String[] getAttributes() {
		return attributes;
	}
	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}
	public Map<String, String[]> getValues() {
		return values;
	}
	public void setValues(Map<String, String[]> values) {
		this.values = values;
	}

	public List<com.jalvevik.confluence.csum.api.beans.LDAPQueryResult> getSubResults() {
		return subResults;
	}

	public void setSubResults(List<com.jalvevik.confluence.csum.api.beans.LDAPQueryResult> subResultListDto) {
		this.subResults = subResultListDto;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}
}
