/*
 * Pairs the group count result with the user count result in one response object, and each part
 * carries its own count and cache limit flag.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authCount")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CountForAuthEntities {
    private CountForAuthGrps groupCountData;
    private CountForAuthUsers userCountData;

    /**
     * Both parts stay null until the setters run, so code that reads this bean must handle either
     * part being absent.
     */
    public CountForAuthEntities() {
    }

    public CountForAuthEntities(CountForAuthGrps groupCount, CountForAuthUsers userCount) {
        groupCountData = groupCount;
        userCountData = userCount;
    }

    public CountForAuthGrps getGroupCountData() {
        return groupCountData;
    }

    public void setGroupCountData(CountForAuthGrps groupCountData) {
        this.groupCountData = groupCountData;
    }

    public CountForAuthUsers getUserCountData() {
        return userCountData;
    }

    public void setUserCountData(CountForAuthUsers userCountData) {
        this.userCountData = userCountData;
    }

}
