/*
 * Holds the outcome of granting authorisation to a batch of groups and users: a success count and
 * a list of failure strings for each kind. Values come from the four-argument constructor or the
 * setters, and JAXB writes the public getter and setter pairs under the root element authResult.
 */
package com.jalvevik.confluence.csum.rest.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AuthCreateResult {

    private int groupAuthSuccesses;

    private int userAuthSuccesses;

    private List<String> groupAuthFailures;

    private List<String> userAuthFailures;

    /**
     * No-argument constructor so JAXB can create an instance; both counts then stay zero and both
     * failure lists stay null until set.
     */
    public AuthCreateResult() {}

    /**
     * Stores the two lists by reference, so later changes to the caller's lists show up in this
     * result.
     */
    public AuthCreateResult(int groupAuthSuccesses, int userAuthSuccesses, List<String> groupAuthFailures, List<String> userAuthFailures) {
        this.groupAuthSuccesses = groupAuthSuccesses;
        this.userAuthSuccesses = userAuthSuccesses;
        this.groupAuthFailures = groupAuthFailures;
        this.userAuthFailures = userAuthFailures;
    }

    public int getGroupAuthSuccesses() {
        return groupAuthSuccesses;
    }

    public void setGroupAuthSuccesses(int groupAuthSuccesses) {
        this.groupAuthSuccesses = groupAuthSuccesses;
    }

    public List<String> getGroupAuthFailures() {
        return groupAuthFailures;
    }

    public void setGroupAuthFailures(List<String> groupAuthFailures) {
        this.groupAuthFailures = groupAuthFailures;
    }

    public int getUserAuthSuccesses() {
        return userAuthSuccesses;
    }

    public void setUserAuthSuccesses(int userAuthSuccesses) {
        this.userAuthSuccesses = userAuthSuccesses;
    }

    public List<String> getUserAuthFailures() {
        return userAuthFailures;
    }

    public void setUserAuthFailures(List<String> userAuthFailures) {
        this.userAuthFailures = userAuthFailures;
    }
}
