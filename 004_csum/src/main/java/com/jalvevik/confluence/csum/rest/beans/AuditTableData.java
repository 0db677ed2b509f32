package com.jalvevik.confluence.csum.rest.beans;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>Returned from REST calls for a view audit page.</p>
 *
 */
@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@SuppressWarnings("UnusedDeclaration")
public class AuditTableData {

	/**
	 * Parallel array to match ui/css anticipated JSON List format, please
	 * see http://datatables.net/usage/#sAjaxSource for more information.
	 */
	private String[][] data;

	/**
	 * Data Table control parameter: draw count to send back for Data Tables to keep track of
	 */
	private final int draw;

	/**
	 * Data Table control parameter: recordsTotal count
	 */
	private final int recordsTotal;

	/**
	 * Data Table control parameter: recordsFiltered count
	 */
	private final int recordsFiltered;

	/**
	 * Data Table inner error field (could be null)
	 */
	private final String error;

	/**
	 * Builds one DataTables row per audit event, in array order; an empty array gives an empty
	 * data table. Note the parameter order: recordsFiltered comes before recordsTotal.
	 */
	public AuditTableData(final CSUMAuditEntity auditEvents[], final int draw, final int recordsFiltered, final int recordsTotal, final String error,final UserAccessor userAccessor){
		data = new String[auditEvents.length][];
		this.draw=draw;
		this.recordsFiltered=recordsFiltered;
		this.recordsTotal=recordsTotal;
		this.error=error;
		for(int i = 0;i < auditEvents.length;i ++) {
            // The context user is optional, so this column stays null when the event has no
            // context user key or the key no longer resolves to a user.
            String ctxUsername=null;
            if (auditEvents[i].getContextUserKey() != null) {
				ConfluenceUser loggedInUser = userAccessor.getUserByKey(new UserKey(auditEvents[i].getContextUserKey()));
                ctxUsername=loggedInUser !=null ? loggedInUser.getName() : null;
			}

			ConfluenceUser user= userAccessor.getUserByKey(new UserKey(auditEvents[i].getCreatedByUserKey()));
			// Column order is positional and must match the columns the audit table expects.
			// Reordering here shifts every value into the wrong column.
			data[i] = new String[] {auditEvents[i].getCreatedDate().toString()
					,auditEvents[i].getSpaceKey()
					,user != null ? user.getName() : null //the creating user may not be found
					,auditEvents[i].getOperationType()
					,auditEvents[i].getGroupName()
					,ctxUsername
					,auditEvents[i].getEventOutcome()
					,auditEvents[i].getAuthGroup()};
		}
	}


	public String[][] getData() {
		return data;
	}
	public void setData(String[][] data) {
		this.data = data;
	}


	public int getDraw() {
		return draw;
	}


	public int getRecordsTotal() {
		return recordsTotal;
	}


	public int getRecordsFiltered() {
		return recordsFiltered;
	}


	public String getError() {
		return error;
	}

}
