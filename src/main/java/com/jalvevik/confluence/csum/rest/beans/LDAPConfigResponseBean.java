/*
 * Holds one configuration's name and id for a UILdapConfig element; binding reads the fields
 * directly, so the output names are configName and configId.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "UILdapConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class LDAPConfigResponseBean {
    @XmlElement(name = "configName")
    private String fName;
    @XmlElement(name = "configId")
    private int fId;

    public void setName(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }

    /**
     * Until these setters are called, the id is 0 and the name is null, as the default
     * construction leaves them.
     */
    public void setId(int id) {
        fId = id;
    }

    public int getId() {
        return fId;
    }
}
