/*
 * Active Objects row in the "dlg_auth_user" table that links one user key to a delegated group
 * through setGroup.
 */
package com.jalvevik.confluence.csum.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("dlg_auth_user")
public interface CSUMDlgGrpAuthUsrEntity extends Entity {

    void setGroup(CSUMDelegatedGroupEntity g);

    String getUserKey();
    void setUserKey(String s);

}
