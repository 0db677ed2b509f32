/*
 * Maps one LDAP connection configuration to an Active Objects table named ldapconf; accessors come
 * from ICSUMLdapConfigEntityDef, and three setters here set column sizes.
 */
package com.jalvevik.confluence.csum.ao;

import com.jalvevik.confluence.csum.ao.defs.ICSUMLdapConfigEntityDef;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("ldapconf")
public interface CSUMLdapConfigEntity extends ICSUMLdapConfigEntityDef, Entity {

    @Override
    @StringLength(StringLength.UNLIMITED)
    void setObjectFilter(String objectFilter);

    /**
     * Capped at 16 characters, so a longer user directory id cannot fit this column.
     */
    @Override
    @StringLength(16)
    void setPreferredUserDir(String preferredUserDir);

    /**
     * Unlimited, since extra parameters are free-form text.
     */
    @Override
    @StringLength(StringLength.UNLIMITED)
    void setAdditionalParams(String additionalParams);

}
