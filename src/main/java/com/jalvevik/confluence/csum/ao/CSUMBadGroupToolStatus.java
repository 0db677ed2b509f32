/*
 * Active Objects row in the "group_fix_status" table holding a status, its last update time and
 * the initiating user; the service returns null when none exists.
 */
package com.jalvevik.confluence.csum.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("group_fix_status")
public interface CSUMBadGroupToolStatus extends Entity {
    String getStatus();
    void setStatus(String s);
    Timestamp getLastUpdated();
    void setLastUpdated(Timestamp t);
    String getInitUser();
    void setInitUser(String s);

}
