/*
 * JAXB result bean, bound by field, that writes a list of group names as result/groups/group
 * elements.
 */
package com.jalvevik.confluence.csum.rest.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupSearchResult {

	@XmlElementWrapper(name = "groups")
	@XmlElement(name = "group")
	private List<String> groups;

	private String group;

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groupName) {
		this.groups = groupName;
	}

	/**
	 * This overload stores a single name in the group field, not in groups, so it does not change
	 * the serialised list.
	 */
	public void setGroups(String groupName) {
		this.group = groupName;
	}

}
