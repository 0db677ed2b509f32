/*
 * Turns an array of users into the row data a DataTables table expects, one row of six strings per
 * user, plus the draw, recordsTotal and recordsFiltered control values. Both constructors build
 * the same rows. They read the full-name format from the cached config, ask GroupUtil for last
 * names when a format is set, and ask GroupUtil for a filter lozenge for each user. The second
 * constructor also stores the paging values; the first leaves them at zero.
 */
package com.jalvevik.confluence.csum.rest.beans;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.api.beans.ConfigBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.util.GroupUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>Returned from REST calls when displaying a list of Group Members. It is
 * designed to be compatible with DataTables javascript library.</p>
 *
 */
@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@SuppressWarnings("UnusedDeclaration")
public class DataTableUserList {

	/**
	 * Parallel array to match ui/css anticipated JSON List format, please
	 * see http://datatables.net/usage/#sAjaxSource for more information.
	 */
	private String[][] data;

	//DataTables styling/control data
	private int recordsTotal=0;
	private int draw=0;
	private int recordsFiltered=0;

	/**
	 * Any EntityException raised while building a row propagates out of the constructor, so the
	 * caller gets no object at all rather than a partly built one.
	 */
	public DataTableUserList(final User[] groupMembers,final UserAccessor userAccessor, final GroupManager gm,
							 final ICSUMCacheManager cacheManager, final GroupUtil groupUtil) throws EntityException {


		data = new String[groupMembers.length][];


		final String fullNameFormat = cacheManager.getCachedConfig().getFullNameFormat();

		// Last names are fetched only when a format is configured and it is not the none value.
		// The returned array must hold one entry per member, in the same order, because row i
		// reads lastnames[i].
		final String[] lastnames = (fullNameFormat != null && !fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.none.name()))
				? groupUtil.getLastNames(groupMembers, fullNameFormat)
				: new String[groupMembers.length]; //with no name format the last names stay null


		for(int i = 0;i < groupMembers.length;i ++) {

			final String filterLozenge = groupUtil.getGroupFilteredLoz(groupMembers[i], gm, cacheManager);

			// Columns in order: full name, last name, username, email, deactivated flag as "true"
			// or "false", and filter lozenge. String.valueOf turns a null email into the text
			// "null" rather than an empty cell.
			data[i] = new String[] { groupMembers[i].getFullName()
					,lastnames[i]
					,groupMembers[i].getName()
					,String.valueOf(groupMembers[i].getEmail())
					,String.valueOf(userAccessor.isDeactivated(groupMembers[i].getName()))
					,filterLozenge
			};
		}

	}
	/**
	 * Builds the same rows as the first constructor, then records the DataTables draw counter and
	 * totals so the client can match the reply to its request. Note the argument order here: total
	 * comes before filtered.
	 */
	public DataTableUserList(final User[] groupMembers,final UserAccessor userAccessor, final GroupManager gm,
							 final ICSUMCacheManager cacheManager, final GroupUtil groupUtil, final int currentDraw, final int totalRecords, final int filteredRecords) throws EntityException {

		data = new String[groupMembers.length][];

		final String fullNameFormat = cacheManager.getCachedConfig().getFullNameFormat();
		final String[] lastnames = (fullNameFormat != null && !fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.none.name()))
				? groupUtil.getLastNames(groupMembers, fullNameFormat)
				: new String[groupMembers.length]; //with no name format the last names stay null


		for(int i = 0;i < groupMembers.length;i ++) {

			final String filterLozenge= groupUtil.getGroupFilteredLoz(groupMembers[i],gm,cacheManager);

			data[i] = new String[] { groupMembers[i].getFullName()
					,lastnames[i]
					,groupMembers[i].getName()
					,String.valueOf(groupMembers[i].getEmail())
					,String.valueOf(userAccessor.isDeactivated(groupMembers[i].getName()))
					,filterLozenge
			};
		}

		// The paging values are plain copies of the arguments; nothing checks them against the
		// number of rows built.
		draw=currentDraw;
		recordsFiltered=filteredRecords;
		recordsTotal=totalRecords;
	}

	public String[][] getData() {
		return data;
	}

	public void setData(String[][] data) {
		this.data = data;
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
