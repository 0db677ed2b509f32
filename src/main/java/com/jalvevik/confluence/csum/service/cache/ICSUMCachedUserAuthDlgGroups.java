/*
 * Serializable contract that exposes an array of cached delegated groups and its size.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

public interface ICSUMCachedUserAuthDlgGroups extends Serializable {
	public CSUMCachedDlgGroup[] getDelegatedGroups();
	public int getTotalDelegatedGroups();
}
