/*
 * Pairs a group name with its member count as the publicApiGroupMembersBean XML root, the
 * per-group element held in PublicApiAllGroupsList's list.
 */
package com.jalvevik.confluence.csum.rest.beans.publicapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "publicApiGroupMembersBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PublicApiGroupMembersBean {
	
	private String fGroupName;
	private int fMembersCount;
	
	/**
	 * Both values are stored unchecked, so a null name or a negative count passes straight
	 * through.
	 */
	public PublicApiGroupMembersBean(String groupName, int membersCount) {
		this.fGroupName = groupName;
		this.fMembersCount = membersCount;
	}

	public String getGroupName() {
		return fGroupName;
	}

	public void setGroupName(String groupName) {
		this.fGroupName = groupName;
	}

	public int getMembersCount() {
		return fMembersCount;
	}

	public void setMembersCount(int membersCount) {
		this.fMembersCount = membersCount;
	}
	
	

}
