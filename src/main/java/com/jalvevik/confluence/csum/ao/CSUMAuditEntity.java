/*
 * Declares the ActiveObjects audit table "auditing", one row per recorded operation, holding who
 * did it, when, its type and outcome, the space and group involved, and free-text summary and
 * comment.
 */
package com.jalvevik.confluence.csum.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Entity for CSUM audit table 
 */
@Table("auditing")
public interface CSUMAuditEntity extends Entity {

  /**
   * User key of the actor, stored alongside the deprecated username column below.
   */
  public String getCreatedByUserKey();
  public void setCreatedByUserKey(String userKey);
  
  /**
   * @return the username
   */
  @Deprecated
  public String getCreatedByUserName(); 
  
  /**
   * @param createdBy the username
   */
  @Deprecated
  public void setCreatedByUserName(String createdBy);  
  
  public Timestamp getCreatedDate();
  public void setCreatedDate(Timestamp date);
  
  public String getOperationType();
  public void setOperationType(String operationType);
  
  public String getEventOutcome();
  public void setEventOutcome(String status);
  
  /**
   * Indexed so that audit rows can be looked up by space key.
   */
  @Indexed
  public String getSpaceKey();
  public void setSpaceKey(String spaceKey);
  
  public String getGroupName();
  public void setGroupName(String groupName);
  
  /**
   * @return the username
   */
  @Deprecated
  public String getUserName();
  
  /**
   * @param userName the username
   */
  @Deprecated
  public void setUserName(String userName);

  /**
   * A second user key, kept separately from the creating user's key.
   */
  public String getContextUserKey();
  public void setContextUserKey(String userKey);
  
  /**
   * The UNLIMITED length on the setter makes this an unbounded text column, so long summaries are
   * not cut to the default string length; the comment column below works the same way.
   */
  public String getSummary();
  
  @StringLength(StringLength.UNLIMITED)
  public void setSummary(String summary);
  
  public String getComment();
  
  @StringLength(StringLength.UNLIMITED)
  public void setComment(String comment);
  
  /**
   * @return the auth group
   */
  public String getAuthGroup();
  
  /**
   * @param authGroup the auth group
   */  
  public void setAuthGroup(String authGroup);
}
