/*
 * Holds a changeable pair of a group name and the id of a delegated-group entity, for caching and
 * XML binding under the root element "dlggroup". With PUBLIC_MEMBER access, JAXB binds through the
 * public getter and setter pairs. It can be built empty, from the two values, or from a
 * CSUMDelegatedGroupEntity.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement(name = "dlggroup")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CSUMCachedDlgGroup implements ICSUMCachedDlgGroup, Serializable {

	private String  groupName;
	private int		dlgGroupEntityId;

	/**
	 * JAXB needs this no-argument constructor to unmarshal; it leaves groupName null and
	 * dlgGroupEntityId 0.
	 */
	public CSUMCachedDlgGroup() {
	}

	public CSUMCachedDlgGroup(final String groupName, final int dlgGroupEntityId) {
		this.groupName = groupName;
		this.dlgGroupEntityId = dlgGroupEntityId;
	}

	/**
	 * Copies the name and the ID from the entity at this moment, so later changes to the entity do
	 * not show here; a null entity throws NullPointerException.
	 */
	public CSUMCachedDlgGroup(final CSUMDelegatedGroupEntity entity) {
		this.groupName = entity.getGroupName();
		this.dlgGroupEntityId = entity.getID();
	}

	@Override
	public String getGroupName() {
		return groupName;
	}

	@Override
	public void setGroupName(final String groupName) {
		this.groupName = groupName;
	}

	@Override
	public int getDlgGroupEntityId() {
		return dlgGroupEntityId;
	}

	@Override
	public void setDlgGroupEntityId(final int dlgGroupEntityId) {
		this.dlgGroupEntityId = dlgGroupEntityId;
	}
}
