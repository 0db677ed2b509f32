/*
 * Reports the result of a clone run as success counts and failure maps for groups and for users,
 * plus an exception bean. The single constructor sets all five values, and the setters can replace
 * them. Nothing is derived or checked here.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Map;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class JSONCloneGroupsResult  {

	private int successfulGroups;
	/**
	 * Failures are kept as string-to-string maps passed in by reference, so later changes the
	 * caller makes to them show in the result.
	 */
	private Map<String, String> failedGroups;
	private int successfulUsers;
	private Map<String, String> failedUsers;
	/**
	 * The nested ExceptionBean carries the error name, message, trimmed trace and plugin version
	 * when one is supplied; the constructor also accepts null.
	 */
	private ExceptionBean exceptionBean;

	public JSONCloneGroupsResult(int successfulGroups, Map<String, String> failedGroups, int successfulUsers, Map<String, String> failedUsers, ExceptionBean exceptionBean) {
		this.successfulGroups = successfulGroups;
		this.failedGroups = failedGroups;
		this.successfulUsers = successfulUsers;
		this.failedUsers = failedUsers;
		this.exceptionBean = exceptionBean;
	}

	public int getSuccessfulGroups() {
		return successfulGroups;
	}

	public void setSuccessfulGroups(int successfulGroups) {
		this.successfulGroups = successfulGroups;
	}

	public Map<String, String> getFailedGroups() {
		return failedGroups;
	}

	public void setFailedGroups(Map<String, String> failedGroups) {
		this.failedGroups = failedGroups;
	}

	public int getSuccessfulUsers() {
		return successfulUsers;
	}

	public void setSuccessfulUsers(int successfulUsers) {
		this.successfulUsers = successfulUsers;
	}

	public Map<String, String> getFailedUsers() {
		return failedUsers;
	}

	public void setFailedUsers(Map<String, String> failedUsers) {
		this.failedUsers = failedUsers;
	}

	public ExceptionBean getExceptionBean() {
		return exceptionBean;
	}

	public void setExceptionBean(ExceptionBean exceptionBean) {
		this.exceptionBean = exceptionBean;
	}
}
