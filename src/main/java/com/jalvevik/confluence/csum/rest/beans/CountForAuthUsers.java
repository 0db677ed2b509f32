/*
 * Carries a user count with a flag telling whether the cache size limit was reached, mirroring the
 * group variant field for field so both are read the same way.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authUserCount")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CountForAuthUsers {
    /**
     * The count is exposed as data; the no-argument constructor leaves it at 0 and the flag at
     * false until the setters run.
     */
    private int data;
    private boolean cacheLimitReached;

    public CountForAuthUsers() {
    }

    public CountForAuthUsers(int userCount, boolean reachedCacheSizeLimit) {
        data = userCount;
        cacheLimitReached = reachedCacheSizeLimit;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public boolean isCacheLimitReached() {
        return cacheLimitReached;
    }

    public void setCacheLimitReached(boolean cacheLimitReached) {
        this.cacheLimitReached = cacheLimitReached;
    }
}
