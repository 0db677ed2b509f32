/*
 * Turns task entities into a six-column string grid with one row per task, keeping the array
 * order.
 */
package com.jalvevik.confluence.csum.rest.beans;

import com.jalvevik.confluence.csum.ao.CSUMTaskEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DataTableTaskList {

    private String[][] data;

    /**
     * Rows keep the input order, so the caller's ordering decides which task is marked as most
     * recent.
     */
    public DataTableTaskList(CSUMTaskEntity[] tasks) {
        this.data = new String[tasks.length][];
        for (int i = 0; i < tasks.length; i++) {
            CSUMTaskEntity task = tasks[i];
            // A null submitted time becomes an empty string, and a null latest activity becomes
            // the text Not Started.
            String submitted = task.getSubmitted() != null ? task.getSubmitted().toString() : "";
            String latestUpdate = task.getLatestActivity() != null ? task.getLatestActivity().toString() : "Not Started";
            // Only the last element is flagged: with three tasks, rows 0 and 1 get false and row 2
            // gets true, while an empty array yields an empty grid.
            String mostRecent = String.valueOf(i == tasks.length - 1);
            data[i] = new String[] { String.valueOf(task.getID()), task.getTaskType(), submitted, task.getStatus(), mostRecent, latestUpdate };
        }
    }

    public String[][] getData() {
        return data;
    }

    public void setData(String[][] data) {
        this.data = data;
    }
}
