/*
 * Wraps a prepared string grid of group rows together with the cache size limit flag, with no
 * paging counters.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DataTableCloneGroupList {

    private String[][] data;
    private boolean reachedCacheSizeLimit;

    /**
     * The grid is stored by reference and its row shape is whatever the caller built; nothing is
     * copied or validated here, so later edits to groupData show in getData.
     */
    public DataTableCloneGroupList(String[][] groupData, boolean reachedCacheSizeLimit) {

        this.data = groupData;
        this.reachedCacheSizeLimit = reachedCacheSizeLimit;

    }

    public String[][] getData() {
        return data;
    }

    public void setData(String[][] data) {
        this.data = data;
    }

    public boolean isReachedCacheSizeLimit() {
        return reachedCacheSizeLimit;
    }

    public void setReachedCacheSizeLimit(boolean reachedCacheSizeLimit) {
        this.reachedCacheSizeLimit = reachedCacheSizeLimit;
    }
}
