package com.jalvevik.confluence.csum.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("dlg_group")
public interface CSUMDelegatedGroupEntity extends Entity {

    /**
     * Group name is not unique in the schema. Lookups by name throw DuplicateException when two
     * rows share a name.
     */
    String getGroupName();

    void setGroupName(String s);

    // Select table data according to "user"
    @OneToMany
    public CSUMDlgGrpAuthUsrEntity[] getAuthUsers();

    // Select table data according to "group"
    @OneToMany
    public CSUMDlgGrpAuthGrpEntity[] getAuthGroups();

}
