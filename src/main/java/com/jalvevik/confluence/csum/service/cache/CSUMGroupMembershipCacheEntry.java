/*
 * Caches the member names of one group and can be bound to XML as a groupmembers root through its
 * public getters and setters. The member array is kept by reference in both the constructor and
 * the setter, so later changes a caller makes to that array show up in the entry.
 */
package com.jalvevik.confluence.csum.service.cache;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="groupmembers")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CSUMGroupMembershipCacheEntry
  implements ICachedGroupMembership
{
  private String groupName;
  private String[] groupMembers;

  public CSUMGroupMembershipCacheEntry(String groupName, String[] groupMembers)
  {
    this.groupName = groupName;
    this.groupMembers = groupMembers;
  }

  public String getGroupName()
  {
    return this.groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  /**
   * Returns the stored array itself, not a copy, so callers that change it alter the cached entry.
   */
  public String[] getGroupMembers()
  {
    return this.groupMembers;
  }

  public void setGroupMembers(String[] groupMembers)
  {
    this.groupMembers = groupMembers;
  }
}
