package com.jalvevik.confluence.csum.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>Returned from REST calls when displaying a list of Groups. It is
 * designed to be compatible with DataTables as well</p>
 *
 */
@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DataTableGroupList {

	/**
	 * Parallel array to match ui/css anticipated JSON List format, please
	 * see http://datatables.net/usage/#sAjaxSource for more information.
	 */
	private String[][] data;

	//flag to indicate that the max allowable list of groups is reached
	private boolean reachedCacheSizeLimit;

	//DataTables styling/control data
	private int recordsTotal=0;
	/**
	 * Draw and record counts stay 0 unless the five-argument constructor or the setters supply
	 * them.
	 */
	private int draw=0;
	private int recordsFiltered=0;

	/**
	 * Used when no paging data is sent back. The array is stored as given, not copied.
	 */
	public DataTableGroupList(final String[][] groupData, final boolean reachedCacheSizeLimit){
		data=groupData;
		this.reachedCacheSizeLimit=reachedCacheSizeLimit;
	}

	/**
	 * Note the argument order: filtered count before total count. DataTableUserList takes them the
	 * other way round.
	 */
	public DataTableGroupList(final String[][] groupData, final boolean reachedCacheSizeLimit, final int currentDraw, final int filteredRecords, final int totalRecords){
		data=groupData;
		this.reachedCacheSizeLimit=reachedCacheSizeLimit;
		this.draw=currentDraw;
		this.recordsFiltered=filteredRecords;
		this.recordsTotal=totalRecords;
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
		recordsTotal=rows;
	}

	public int getRecordsFiltered() {
		return recordsFiltered;
	}

	public void setRecordsFiltered(int rows) {
		recordsFiltered=rows;
	}

	public int getDraw() {
		return draw;
	}

	public void setDraw(int draw) {
		this.draw = draw;
	}
}
