/*
 * Active Objects entity mapped to the "tasks" table, with one row per queued background task. Each
 * row holds the task type, the initiating user key, the space key, the file path and name, and the
 * submitted, started, finished and latest-activity timestamps. It also holds a status, a message
 * with its arguments, and the totals and lists of successful and unsuccessful users.
 * ICSUMActiveObjectService creates these rows and finds them by id, file path, space or user. It
 * deletes them singly, in bulk, or by submission date.
 */
package com.jalvevik.confluence.csum.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("tasks")
public interface CSUMTaskEntity extends Entity {

    String getFilePath();
    void setFilePath(String p);

    String getFilename();
    void setFilename(String n);

    String getTaskType();
    void setTaskType(String t);

    String getInitiatingUser();
    void setInitiatingUser(String u);

    String getSpaceKey();
    void setSpaceKey(String sk);

    java.sql.Timestamp getSubmitted();
    void setSubmitted(java.sql.Timestamp d);

    java.sql.Timestamp getStarted();
    void setStarted(java.sql.Timestamp d);

    java.sql.Timestamp getFinished();
    void setFinished(java.sql.Timestamp d);

    String getStatus();
    void setStatus(String s);

    String getMessage();
    void setMessage(String m);
    String getMessageArgs();
    void setMessageArgs(String m);

    int getSuccessfulTotal();
    void setSuccessfulTotal(int i);

    /**
     * Both accessors carry UNLIMITED so the stored user list can grow past the default column
     * length, while the matching total is kept in its own int column.
     */
    @StringLength(StringLength.UNLIMITED)
    String getSuccessfulUsers();
    @StringLength(StringLength.UNLIMITED)
    void setSuccessfulUsers(String u);

    @StringLength(StringLength.UNLIMITED)
    String getUnsuccessfulUsers();
    @StringLength(StringLength.UNLIMITED)
    void setUnsuccessfulUsers(String u);

    int getUnsuccessfulTotal();
    void setUnsuccessfulTotal(int i);

    Timestamp getLatestActivity();
    void setLatestActivity(Timestamp lastActivityTimestamp);

    /*
    Original and new group names for group rename tasks
     */
    void setOriginalGroupName(String s);
    String getOriginalGroupName();
    void setNewGroupName(String s);
    String getNewGroupName();

}
