/*
 * Holds the outcome of a bulk authorisation run as success counts and failure lists, kept
 * separately for groups and for users. Values come either from the full constructor or from the
 * no-argument constructor followed by the setters, and nothing is derived here.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "authResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AuthCreateResult {
    private int groupAuthSuccesses;
    private int userAuthSuccesses;
    private List<String> groupAuthFailures;
    private List<String> userAuthFailures;

    /**
     * The no-argument constructor lets a binding framework create the bean before filling it
     * through the setters; until then the counts are 0 and the lists are null.
     */
    public AuthCreateResult() {
    }

    /**
     * Both lists are stored by reference, so later changes the caller makes to them show through
     * the getters.
     */
    public AuthCreateResult(int groupSuccesses, int userSuccesses, List<String> grpFailures, List<String> userFailures ) {
        this.groupAuthSuccesses = groupSuccesses;
        this.userAuthSuccesses = userSuccesses;
        this.groupAuthFailures = grpFailures;
        this.userAuthFailures = userFailures;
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
