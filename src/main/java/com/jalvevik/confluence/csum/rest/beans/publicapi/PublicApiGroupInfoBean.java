/*
 * Holds one group's name, directory and description as the publicApiGroupInfoBean XML root. The
 * three fields are plain strings with public getters and setters, and JAXB's PUBLIC_MEMBER access
 * marshals those as properties.
 */
package com.jalvevik.confluence.csum.rest.beans.publicapi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "publicApiGroupInfoBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
/**
 * Container class to marshal individual group names and descriptions
 */
public class PublicApiGroupInfoBean {
	
	private String fGroupName;
	private String fDirectory;
	private String fDescription;
	
	/**
	 * Stores the three values as given, with no null or empty checks, so a null argument stays
	 * null in the bean and in what is marshalled from it.
	 */
	public PublicApiGroupInfoBean (String groupName, String directory, String description) {
		this.fGroupName = groupName;
		this.fDirectory = directory;
		this.fDescription = description;
	}

	
	public String getGroupName() {
		return fGroupName;
	}

	public void setGroupName(String groupName) {
		this.fGroupName = groupName;
	}


	public String getDirectory() {
		return fDirectory;
	}


	public void setDirectory(String directory) {
		this.fDirectory = directory;
	}


	public String getDescription() {
		return fDescription;
	}


	public void setDescription(String description) {
		this.fDescription = description;
	}
	
	

}
