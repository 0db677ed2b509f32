/*
 * Active Objects row in the "bad_groupnames" table that pairs a group name with a space key.
 */
package com.jalvevik.confluence.csum.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("bad_groupnames")
public interface CSUMBadGroupEntity extends Entity {
    String getGroupName();
    void setGroupName(String s);
    String getSpaceKey();
    void setSpaceKey(String s);

}
