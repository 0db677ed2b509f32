/*
 * Pairs a group name with the numeric ID of its delegated-group entity, built from raw values or
 * from the entity itself; the object is Serializable and bound to the XML element dlggroup through
 * its public getter and setter pairs.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dlggroup")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CSUMCachedDlgGroup implements ICSUMCachedDlgGroup,Serializable {
	private String groupName;
	private int dlgGroupEntityId;

	/**
	 * JAXB needs this no-argument constructor to create the object before it fills the fields
	 * through the setters.
	 */
	public CSUMCachedDlgGroup() {
		// Public constructor
	}

	public CSUMCachedDlgGroup(final String groupName, final int dlgGroupEntityId) {
		this.groupName = groupName;
		this.dlgGroupEntityId = dlgGroupEntityId;
	}

	/**
	 * Copies the name and ID from the entity; a null entity throws NullPointerException.
	 */
	public CSUMCachedDlgGroup(CSUMDelegatedGroupEntity entity) {
		groupName = entity.getGroupName();
		dlgGroupEntityId = entity.getID();
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getDlgGroupEntityId() {
		return dlgGroupEntityId;
	}

	public void setDlgGroupEntityId(final int dlgGroupEntityId) {
		this.dlgGroupEntityId = dlgGroupEntityId;
	}
}
