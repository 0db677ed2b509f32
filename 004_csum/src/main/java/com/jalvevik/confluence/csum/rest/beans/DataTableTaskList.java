package com.jalvevik.confluence.csum.rest.beans;

import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>Returned from REST calls when displaying a table of CSUMTaskEntities. It is
 * designed to be compatible with DataTables as well</p>
 *
 */
@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@SuppressWarnings("UnusedDeclaration")
public class DataTableTaskList {

	/**
	 * Parallel array to match ui/css anticipated JSON List format, please
	 * see http://datatables.net/usage/#sAjaxSource for more information.
	 */
	private String[][] data;

	/**
	 * One row per task. The array order matters because only the last element is flagged as the
	 * most recent.
	 */
	public DataTableTaskList(final CSUMTaskEntity[] tasks){
		data = new String[tasks.length][];
		for(int i = 0;i < tasks.length;i ++) {
			final CSUMTaskEntity taskEntity=tasks[i];
			// A task that was never submitted gets an empty string here, not null.
			final String lastRun= taskEntity.getSubmitted() != null ? taskEntity.getSubmitted().toString():"";
			final String lastUpdate= taskEntity.getLatestActivity()!=null? taskEntity.getLatestActivity().toString() : "Not Started";
			// This is "true" only for the final element. For three tasks the flags are "false",
			// "false", "true", and an empty array gives no rows.
			final String mostRecentStr=String.valueOf(i==tasks.length-1);

			data[i] = new String[] {String.valueOf(taskEntity.getID())
					,taskEntity.getTaskType()
					,lastRun
					,taskEntity.getStatus()
					,mostRecentStr
					,lastUpdate
			};
		}
	}

	public String[][] getData() {
		return data;
	}

	public void setData(String[][] data) {
		this.data = data;
	}
}
