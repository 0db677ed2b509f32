/*
 * Contract for a CSV task: run(id) processes the task's file and passes the same task entity id to
 * processRecord for each row, which returns whether that row succeeded.
 */
package com.jalvevik.confluence.csum.task;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;

import org.apache.commons.csv.CSVRecord;

public interface IAbstractTask {

    boolean processRecord(CSVRecord csvRecord, int taskEntityId) throws EntityException, SpaceGroupPatternMismatchException, AuthorizationException;

    ConfluenceUser getInitiatingUser();

    String getFilePath();

    TaskType getTaskType();

    Space getSpace();

    String getName();

    void run(int id) throws Exception;
}
