package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * One user found by a user search; <code>source</code> names where the user
 * was found (e.g. "LDAP") and is null for Confluence users.
 */
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserSearchResult {

    /**
     * FIELD access binds the private fields themselves, so renaming a field changes the serialized
     * name.
     */
    private String username;
    private String displayName;
    private String email;
    /**
     * Not set by the constructor, so it stays null until setSource is called; null means a
     * Confluence user.
     */
    private String source;

    public UserSearchResult(String username, String displayName, String email) {
        this.username = username;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
