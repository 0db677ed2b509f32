/*
 * Declares read and write access to a cached group's name and entity ID.
 */
package com.jalvevik.confluence.csum.service.cache;

public interface ICSUMCachedDlgGroup {
	public String getGroupName();

	public void setGroupName(String groupName);

	public int getDlgGroupEntityId();

	public void setDlgGroupEntityId(final int dlgGroupEntityId);
}
