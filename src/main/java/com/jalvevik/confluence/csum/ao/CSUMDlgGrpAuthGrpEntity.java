package com.jalvevik.confluence.csum.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * A group authorized on a delegated group.
 */
@Table("dlg_auth_group")
public interface CSUMDlgGrpAuthGrpEntity extends Entity {

    /**
     * This sets the link column that the delegated group's getAuthGroups reads back.
     */
    void setGroup(CSUMDelegatedGroupEntity g);

    String getGroupName();
    void setGroupName(String s);
}
