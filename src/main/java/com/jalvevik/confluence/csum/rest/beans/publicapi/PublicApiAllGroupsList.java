/*
 * Wraps a list of group-and-member-count beans, plus a total count and a filtered count, as the
 * publicApiGroupsList XML root. Every field has a public getter and setter, and JAXB's
 * PUBLIC_MEMBER access marshals each of those pairs as a property.
 */
package com.jalvevik.confluence.csum.rest.beans.publicapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;

@XmlRootElement(name = "publicApiGroupsList")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
/**
 * Container class to marshal all Public Rest Api Groups
 */
public class PublicApiAllGroupsList {
	
	private ArrayList<PublicApiGroupMembersBean> fGroups;
	private int fTotalSpaceGroups;
	private int fNumOfGroupsFiltered;
	
	/**
	 * The filtered count comes before the total, which is the reverse of the field order. A call
	 * site that swaps the two arguments reports the counts the wrong way round.
	 */
	public PublicApiAllGroupsList(ArrayList<PublicApiGroupMembersBean> groupData, int filteredRecords, int totalRecords) {
		fGroups = groupData;
		fTotalSpaceGroups = totalRecords;
		fNumOfGroupsFiltered = filteredRecords;
		
	}

	public ArrayList<PublicApiGroupMembersBean> getGroups() {
		return fGroups;
	}

	public void setGroups(ArrayList<PublicApiGroupMembersBean> groups) {
		this.fGroups = groups;
	}

	public int getTotalSpaceGroups() {
		return fTotalSpaceGroups;
	}

	public void setTotalSpaceGroups(int rows) {
		this.fTotalSpaceGroups = rows;
	}

	public int getNumOfGroupsFiltered() {
		return fNumOfGroupsFiltered;
	}

	public void setNumOfGroupsFiltered(int rows) {
		this.fNumOfGroupsFiltered = rows;
	}
	
	

}
