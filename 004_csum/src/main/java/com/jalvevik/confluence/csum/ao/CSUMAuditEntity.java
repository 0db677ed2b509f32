package com.jalvevik.confluence.csum.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Bean to hold a line of auditing info. Interface only, the annotations are processed to create the table in the
 * database and under the hood is concrete.
 */
@Table("auditing")
public interface CSUMAuditEntity extends Entity {

    /**
     * Holds a Confluence user key rather than a username, so it still matches after a user is
     * renamed.
     */
    String getCreatedByUserKey();
    void setCreatedByUserKey(String s);
    java.sql.Timestamp getCreatedDate();
    void setCreatedDate(java.sql.Timestamp d);
    String getOperationType();
    void setOperationType(String s);
    String getEventOutcome();
    void setEventOutcome(String s);
    /**
     * Indexed because history, purges and deletions all select audit rows by space key.
     */
    @Indexed
    String getSpaceKey();
    void setSpaceKey(String s);
    String getGroupName();
    void setGroupName(String s);
    String getContextUserKey();
    void setContextUserKey(String s);
    String getSummary();
    /**
     * UNLIMITED lifts the 255-character default for String columns, but the column becomes a text
     * type that cannot be indexed.
     */
    @StringLength(StringLength.UNLIMITED)
    void setSummary(String s);
    String getComment();
    @StringLength(StringLength.UNLIMITED)
    void setComment(String s);
    String getAuthGroup();
    void setAuthGroup(String s);
}
