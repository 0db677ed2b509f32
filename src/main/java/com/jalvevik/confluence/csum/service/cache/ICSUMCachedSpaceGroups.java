/*
 * Contract for a serializable holder of one space's group names, read whole or by page.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

public interface ICSUMCachedSpaceGroups extends Serializable {
	public String getSpaceKey(); 
	public String[] getSpaceGroups();
	public String[] getPagedSpaceGroups(int maxGroupRetrieval, int offset);
}
