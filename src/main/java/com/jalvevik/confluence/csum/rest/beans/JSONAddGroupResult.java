/*
 * Immutable result holding a group id and group name, marshalled under the root element "group".
 * With PUBLIC_MEMBER access, the two public getters supply the output properties and the
 * package-private fields do not.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "group")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class JSONAddGroupResult {

	int dlgGroupId;
	String groupName;
	public JSONAddGroupResult(int dlgGroupId, String groupName) {
		this.dlgGroupId = dlgGroupId;
		this.groupName = groupName;
	}

	public int getDlgGroupId() {
		return dlgGroupId;
	}

	public String getGroupName() {
		return groupName;
	}
}
