/*
 * Reads a space's key and name once at construction, so later changes to the Space are not seen
 * here, and the setters can overwrite either value.
 */
package com.jalvevik.confluence.csum.rest.beans;

import com.atlassian.confluence.spaces.Space;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "spaces")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class SpaceSearchResult {
    private String key;
    private String spaceName;

    /**
     * Passing a null space throws NullPointerException here.
     */
    public SpaceSearchResult(Space space) {
        this.key = space.getKey();
        this.spaceName = space.getName();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }
}
