/*
 * Response for adding groups that keeps the groups that were added apart from the duplicates, each
 * as an array of JSONAddGroupResult, under the root element groups.
 */
package com.jalvevik.confluence.csum.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "groups")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class JSONAddGroupResultParent {

	JSONAddGroupResult[] successfulGroups;
	JSONAddGroupResult[] duplicateGroups;

	/**
	 * Keeps both arrays by reference, without any check; a null passed in is returned as is by the
	 * getter.
	 */
	public JSONAddGroupResultParent(final JSONAddGroupResult[] successfulGroups,final JSONAddGroupResult[] duplicateGroups){
		this.successfulGroups=successfulGroups;
		this.duplicateGroups=duplicateGroups;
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
