/*
 * Accessors pairing a group name with an integer entity id.
 */
package com.jalvevik.confluence.csum.util;

public interface IDlgGroup {
    public String getGroupName();

    public void setGroupName(String groupName);

    public int getDlgGroupEntityId();

    public void setDlgGroupEntityId(int id);
}
