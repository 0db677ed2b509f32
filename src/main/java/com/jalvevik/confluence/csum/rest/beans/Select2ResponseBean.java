/*
 * Pairs an id with display text, both fixed at construction since the fields are final and there
 * are no setters.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Select2Response")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class Select2ResponseBean {
    private final String fId;
    private final String fText;

    /**
     * Either argument may be null; nothing here checks them.
     */
    public Select2ResponseBean(String id, String text) {
        fId = id;
        fText = text;
    }

    public String getId() {
        return fId;
    }

    public String getText() {
        return fText;
    }
}
