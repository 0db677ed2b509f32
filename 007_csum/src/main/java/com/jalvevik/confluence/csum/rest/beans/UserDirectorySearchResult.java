/*
 * Returns a list of user directory names plus one single name under the root result; with FIELD
 * access JAXB binds the private fields directly rather than the accessors.
 */
package com.jalvevik.confluence.csum.rest.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserDirectorySearchResult {

    /**
     * Written as a userDirectories wrapper holding one userDirectory element per entry; a null
     * list omits the wrapper and an empty list gives an empty one.
     */
    @XmlElementWrapper(name = "userDirectories")
    @XmlElement(name = "userDirectory")
    private List<String> userDirectories;

    /**
     * Has a setter but no getter; FIELD access still serializes it.
     */
    private String userDirectory;

    public List<String> getUserDirectories() {
        return userDirectories;
    }

    public void setUserDirectories(List<String> userDirectoryNames) {
        this.userDirectories = userDirectoryNames;
    }

    public void setUserDirectory(String userDirectoryName) {
        this.userDirectory = userDirectoryName;
    }
}
