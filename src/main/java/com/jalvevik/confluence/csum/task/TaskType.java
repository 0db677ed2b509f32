/*
 * Fixed set of task kinds; the private constructor allows only the three constants, and the
 * addMembers and removeMembers names are the strings saveTaskEntity compares against.
 */
package com.jalvevik.confluence.csum.task;

public final class TaskType {

    public static final TaskType ADD_GROUP_MEMBERS = new TaskType("addMembers");
    public static final TaskType REMOVE_GROUP_MEMBERS = new TaskType("removeMembers");
    public static final TaskType GROUP_RENAME_PERMISSIONS_TRANSFER = new TaskType("groupRename");
    private final String name;

    private TaskType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
