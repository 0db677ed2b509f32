/*
 * Wraps a list of directory names, written as userDirectory elements inside a userDirectories
 * element under a result root.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserDirectorySearchResult {

    @XmlElementWrapper(name = "userDirectories")
    @XmlElement(name = "userDirectory")
    private List<String> userDirectories;

    /**
     * Field access binds this too, so it is written as a userDirectory element even though it has
     * no getter.
     */
    private String userDirectory;

    public List<String> getUserDirectories() {
        return userDirectories;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here.
     */
    public void setUserDirectories(List<String> userDirectoryNames) {
        userDirectories = userDirectoryNames;
    }

    public void setUserDirectory(String userDirectoryName) {
        this.userDirectory = userDirectoryName;
    }


}
