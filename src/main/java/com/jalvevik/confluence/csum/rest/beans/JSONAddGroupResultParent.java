/*
 * Splits add-group outcomes into two arrays, one for groups that were added and one for
 * duplicates, and returns them together under a groups root.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "groups")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class JSONAddGroupResultParent {

	/**
	 * Both arrays are package-private fields stored by reference and exposed through the getters
	 * and setters; either one is null if the caller passes null.
	 */
	JSONAddGroupResult[] successfulGroups;
	JSONAddGroupResult[] duplicateGroups;
	public JSONAddGroupResultParent(JSONAddGroupResult[] successList, JSONAddGroupResult[] duplicateList) {
		this.successfulGroups = successList;
		this.duplicateGroups = duplicateList;
	}

	public JSONAddGroupResult[] getSuccessfulGroups() {
		return successfulGroups;
	}

	public void setSuccessfulGroups(JSONAddGroupResult[] successfulGroups) {
		this.successfulGroups = successfulGroups;
	}

	public JSONAddGroupResult[] getDuplicateGroups() {
		return duplicateGroups;
	}

	public void setDuplicateGroups(JSONAddGroupResult[] duplicateGroups) {
		this.duplicateGroups = duplicateGroups;
	}
}
