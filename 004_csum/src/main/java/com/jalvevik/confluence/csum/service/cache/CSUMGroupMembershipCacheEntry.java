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
  private String[] goupMembers;

  public CSUMGroupMembershipCacheEntry(String groupName, String[] goupMembers)
  {
    this.groupName = groupName;
    this.goupMembers = goupMembers;
  }

  public String getGroupName()
  {
    return this.groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String[] getGroupMembers()
  {
    return this.goupMembers;
  }

  public void setGroupMembers(String[] goupMembers)
  {
    this.goupMembers = goupMembers;
  }
}
