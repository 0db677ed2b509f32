/*
 * Serializable value of the space-group cache: a space key with its group names, returned whole or
 * as one page.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

public interface ICachedSpaceGroups extends Serializable {

    public String getSpaceKey();

    public String[] getSpaceGroups();
    public String[] getPagedSpaceGroups(int maxRows, int offset);

    public void setSpaceGroups(String[] spaceGroups);
    
}
