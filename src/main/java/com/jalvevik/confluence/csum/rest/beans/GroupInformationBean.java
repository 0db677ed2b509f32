/*
 * Holds a group's source directory name and its description as two plain strings for a REST
 * response.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "groupInformationBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class GroupInformationBean {
  private String groupSourceDirectory;
  private String groupDescription;

  /**
   * The no-argument constructor lets a binding framework create the bean and fill it through the
   * setters; both fields stay null until then.
   */
  public GroupInformationBean() {
  }

  /**
   * Both values are stored as given, null included.
   */
  public GroupInformationBean(String groupSourceDirectory, String groupDescription) {
    this.groupSourceDirectory = groupSourceDirectory;
    this.groupDescription = groupDescription;
  }

  public String getGroupSourceDirectory() {
    return groupSourceDirectory;
  }

  public void setGroupSourceDirectory(String groupSourceDirectory) {
    this.groupSourceDirectory = groupSourceDirectory;
  }

  public String getGroupDescription() {
    return groupDescription;
  }

  public void setGroupDescription(String groupDescription) {
    this.groupDescription = groupDescription;
  }
}
