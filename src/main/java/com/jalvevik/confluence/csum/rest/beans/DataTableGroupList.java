/*
 * Wraps a prepared string grid of group rows with the cache limit flag and, optionally, the paging
 * counters draw, recordsFiltered and recordsTotal. One constructor builds an unpaged response and
 * the other a paged one. Every field also has a setter, so values can be adjusted after
 * construction.
 */
package com.jalvevik.confluence.csum.rest.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DataTableGroupList {
    private String[][] data;
    private boolean reachedCacheSizeLimit;
    private int recordsTotal;
    private int draw;
    private int recordsFiltered;

    /**
     * In the unpaged form draw, recordsFiltered and recordsTotal stay at their default of 0.
     */
    public DataTableGroupList(String[][] groupData, boolean reachedCacheSizeLimit) {
        this.data = groupData;
        this.reachedCacheSizeLimit = reachedCacheSizeLimit;
    }

    /**
     * In the paged form the counters are taken as given, with filtered before total in the
     * argument list; for example (grid, false, 3, 40, 120) gives draw 3, recordsFiltered 40 and
     * recordsTotal 120.
     */
    public DataTableGroupList(String[][] groupData, boolean reachedCacheSizeLimit, int currentDraw, int filteredRecords, int totalRecords) {
        this.data = groupData;
        this.reachedCacheSizeLimit = reachedCacheSizeLimit;
        this.draw = currentDraw;
        this.recordsFiltered = filteredRecords;
        this.recordsTotal = totalRecords;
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
    public int getRecordsTotal() {
        return recordsTotal;
    }
    public void setRecordsTotal(int rows) {
        recordsTotal = rows;
    }
    public int getRecordsFiltered() {
        return recordsFiltered;
    }
    public void setRecordsFiltered(int rows) {
        recordsFiltered = rows;
    }
    public int getDraw() {
        return draw;
    }
    public void setDraw(int draw) {
        this.draw = draw;
    }
}
