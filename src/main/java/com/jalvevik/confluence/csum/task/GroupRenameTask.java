/*
 * Defines a task built from only an initiating user and a space. It has no file path, reports
 * false for every record and never asks for notification.
 */
package com.jalvevik.confluence.csum.task;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import org.apache.commons.csv.CSVRecord;

public class GroupRenameTask extends AbstractTask {
    private final ConfluenceUser fInitiator;
    private final Space fSpace;


    public GroupRenameTask(final ConfluenceUser initiator, final Space space) {
        fInitiator = initiator;
        fSpace = space;
    }

    @Override
    public String getName() {
        return "Removing memberships from CSV";
    }

    @Override
    public boolean processRecord(final CSVRecord csvRecord, final int taskEntityId) {
        // Returns false without reading the record or the task entity, so no outcome is saved for
        // the row.
        return false;
    }

    @Override
    public ConfluenceUser getInitiatingUser() {
        return fInitiator;
    }

    @Override
    public String getFilePath() {
        return null;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.REMOVE_GROUP_MEMBERS;
    }

    @Override
    public Space getSpace() {
        return fSpace;
    }

    @Override
    public int getExpectedFieldCount() {
        return 2;
    }

    @Override
    public boolean willNotify() {
        return false;
    }
}
