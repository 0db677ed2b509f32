/*
 * Holds four user properties as strings, either filled from a Confluence user or left empty for
 * JAXB to populate, and exposes them through getter/setter pairs that JAXB binds to XML elements.
 */
package com.jalvevik.confluence.csum.api.beans;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PUBLIC_MEMBER binds only public getter/setter pairs and public fields, so the private f-prefixed
 * fields are not serialized directly; element names come from the properties userKey, fullName,
 * username and emailAddress.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class UserBean {
    //**********************************************************************************************
    // Class Data Members
    //**********************************************************************************************

    private String fUserKey;
    private String fFullName;
    private String fUsername;
    private String fEmailAddress;


    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************

    public UserBean() {

    }

    /**
     * A null user leaves every field null instead of throwing; likewise a user with no key gets a
     * null userKey while the other three fields are still copied.
     */
    public UserBean(final ConfluenceUser confluenceUser) {
        if (confluenceUser != null) {
            final UserKey userKey = confluenceUser.getKey();
            if (userKey != null) {
                fUserKey = userKey.getStringValue();
            }
            fFullName = confluenceUser.getFullName();
            fUsername = confluenceUser.getName();
            fEmailAddress = confluenceUser.getEmail();
        }
    }


    //**********************************************************************************************
    // Getters/Setters
    //**********************************************************************************************

    public String getUserKey() {
        return fUserKey;
    }

    /**
     * JAXB needs the no-argument constructor and these setters to build an instance when
     * unmarshalling.
     */
    public void setUserKey(final String userKey) {
        fUserKey = userKey;
    }

    public String getFullName() {
        return fFullName;
    }

    public void setFullName(final String fullName) {
        fFullName = fullName;
    }

    public String getUsername() {
        return fUsername;
    }

    public void setUsername(final String username) {
        fUsername = username;
    }

    public String getEmailAddress() {
        return fEmailAddress;
    }

    public void setEmailAddress(final String emailAddress) {
        fEmailAddress = emailAddress;
    }
}
