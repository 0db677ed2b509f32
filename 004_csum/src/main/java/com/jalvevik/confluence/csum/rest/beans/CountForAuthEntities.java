/*
 * Pairs a group count with a user count so one REST response can carry both, each with its own
 * cache-limit flag. JAXB writes it as authCount with groupCountData and userCountData children.
 */
package com.jalvevik.confluence.csum.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authCount")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@SuppressWarnings("UnusedDeclaration")
public class CountForAuthEntities {

    private CountForAuthGrps groupCountData;

    private CountForAuthUsers userCountData;

    /**
     * Needed by JAXB; both parts stay null until their setters are called.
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
