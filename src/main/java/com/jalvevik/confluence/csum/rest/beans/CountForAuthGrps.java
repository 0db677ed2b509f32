/*
 * Carries a group count together with a flag that reports whether the cache size limit was reached
 * while the count was produced.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authGroupCount")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CountForAuthGrps {
    /**
     * The count is exposed under the property name data rather than a count name; a
     * default-constructed bean holds 0 and false.
     */
    private int data;
    private boolean cacheLimitReached;

    public CountForAuthGrps() {
    }

    public CountForAuthGrps(int groupCount, boolean reachedCacheSizeLimit) {
        data = groupCount;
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
