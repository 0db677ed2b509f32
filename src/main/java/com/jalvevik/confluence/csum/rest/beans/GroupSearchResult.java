/*
 * Carries a group search result that can hold a list of group names and a single group name, bound
 * directly from the fields.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupSearchResult {
  /**
   * Field access with a wrapper writes the list as a groups element that contains one group
   * element per name.
   */
  @XmlElementWrapper(name = "groups")
  @XmlElement(name = "group")
  private List<String> groups;

  private String group;

  public List<String> getGroups() {
    return groups;
  }

  public void setGroups(List<String> groupName) {
    this.groups = groupName;
  }

  /**
   * This overload writes the single group field, not the list.
   */
  public void setGroups(String groupName) {
    this.group = groupName;
  }
}
