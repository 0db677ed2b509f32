/*
 * JAXB-annotated bean carrying one LDAP configuration's name and id. Field access maps fName to
 * configName and fId to configId in the serialized form.
 */
package com.jalvevik.confluence.csum.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="UILdapConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class UILDAPConfigBean
{
    @XmlElement(name="configName")
    private String fName;

    /**
     * Primitive int, so an id that was never set serializes as 0.
     */
    @XmlElement(name="configId")
    private int fId;

    public void setName(String name)
    {
        this.fName = name;
    }

    public String getName()
    {
        return this.fName;
    }

    public void setId(int id)
    {
        this.fId = id;
    }

    public int getId()
    {
        return this.fId;
    }
    
}
