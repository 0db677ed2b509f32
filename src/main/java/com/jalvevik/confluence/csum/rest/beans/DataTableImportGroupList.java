package com.jalvevik.confluence.csum.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Group table for the import view. It holds only the rows and the cache-limit flag, with no
 * DataTables paging counts.
 */
@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DataTableImportGroupList {

	/**
	 * Parallel array to match ui/css anticipated JSON List format, please
	 * see http://datatables.net/usage/#sAjaxSource for more information.
	 */
	private String[][] data;

	//flag to indicate that the max allowable list of groups is reached
	private boolean reachedCacheSizeLimit;

	/**
	 * The row array is stored as given, not copied, so the rows must already be in the expected
	 * column order.
	 */
	public DataTableImportGroupList(final String[][] groupData, final boolean reachedCacheSizeLimit){
		data=groupData;
		this.reachedCacheSizeLimit=reachedCacheSizeLimit;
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
