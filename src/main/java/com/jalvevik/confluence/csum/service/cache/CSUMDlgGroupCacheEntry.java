/*
 * Represents one delegated group as its name plus the ID of the stored entity it came from, usable
 * both as a cache value and as a JAXB document root named dlggroup. With PUBLIC_MEMBER access,
 * JAXB binds the public getter and setter pairs, so the XML carries groupName and
 * dlgGroupEntityId.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.jalvevik.confluence.csum.ao.CSUMDelegatedGroupEntity;
import com.jalvevik.confluence.csum.util.IDlgGroup;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="dlggroup")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CSUMDlgGroupCacheEntry
  implements IDlgGroup, Serializable
{
  private String groupName;
  private int dlgGroupEntityId;

  /**
   * JAXB needs this public no-argument constructor to create the object before it fills the fields
   * through the setters.
   */
  public CSUMDlgGroupCacheEntry()
  {
  }

  /**
   * Package-private, so only code in this cache package can build an entry straight from a name
   * and an ID.
   */
  CSUMDlgGroupCacheEntry(String groupName, int dlgGroupEntityId) {
    this.groupName = groupName;
    this.dlgGroupEntityId = dlgGroupEntityId;
  }

  /**
   * Copies the name and ID out of the entity; a null entity throws NullPointerException on the
   * first getter call.
   */
  public CSUMDlgGroupCacheEntry(CSUMDelegatedGroupEntity entity) {
    this.groupName = entity.getGroupName();
    this.dlgGroupEntityId = entity.getID();
  }

  public String getGroupName()
  {
    return this.groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public int getDlgGroupEntityId()
  {
    return this.dlgGroupEntityId;
  }

  public void setDlgGroupEntityId(int dlgGroupEntityId)
  {
    this.dlgGroupEntityId = dlgGroupEntityId;
  }
}
