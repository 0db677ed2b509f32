/*
 * Serializable pairing of a group name with its members, held as an array of strings.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

public interface ICachedGroupMembership extends Serializable {

    public String getGroupName();

    public void setGroupName(String groupName);

    public String[] getGroupMembers();

    public void setGroupMembers(String[] groupMembers);
}
