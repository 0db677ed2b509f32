/*
 * Holds an array of cached delegated groups as one serializable value and reports how many it
 * contains.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

public class CSUMCachedUserAuthDlgGroups implements ICSUMCachedUserAuthDlgGroups,Serializable {
	CSUMCachedDlgGroup[] fDelegatedGroups;

	public CSUMCachedUserAuthDlgGroups(CSUMCachedDlgGroup[] delegatedGroups) {
		fDelegatedGroups = delegatedGroups;
	}

	public CSUMCachedDlgGroup[] getDelegatedGroups() {
		return fDelegatedGroups;
	}

	/**
	 * A null array makes this throw NullPointerException.
	 */
	public int getTotalDelegatedGroups() {
		return fDelegatedGroups.length;
	}
}
