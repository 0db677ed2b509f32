/*
 * Converts audit entities into a string grid with one row per event for a paged table response.
 * The UserAccessor resolves the stored user keys to usernames while the constructor runs. The
 * paging counters and the error text are fixed at that point, and only the grid can be replaced
 * later through setData.
 */
package com.jalvevik.confluence.csum.rest.beans;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.jalvevik.confluence.csum.ao.CSUMAuditEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AuditTableData {
    /**
     * Holds one row per audit event with eight columns in a fixed order that the table columns
     * depend on; row i comes from auditEvents[i].
     */
    private String[][] data;
    private final int draw;
    private final int recordsTotal;
    private final int recordsFiltered;
    private final String error;

    /**
     * The parameter order puts filtered before total, which differs from the field order, and both
     * counts are stored exactly as passed.
     */
    public AuditTableData(CSUMAuditEntity[] auditEvents, int draw, int recordsFiltered, int recordsTotal,
                                  String error, UserAccessor userAccessor) {
        this.data = new String[auditEvents.length][];
        this.draw = draw;
        this.recordsFiltered = recordsFiltered;
        this.recordsTotal = recordsTotal;
        this.error = error;
        for (int i = 0; i < auditEvents.length; i++) {
            String ctxUsername = null;
            // The context user key is optional; when there is no key, or the key resolves to no
            // user, column 5 stays null.
            if (auditEvents[i].getContextUserKey() != null) {
                ConfluenceUser userByKey = userAccessor.getUserByKey(new UserKey(auditEvents[i].getContextUserKey()));
                ctxUsername = userByKey != null ? userByKey.getName() : null;
            }
            // The creator key is resolved for every event, and a key that matches no user leaves
            // column 2 null.
            ConfluenceUser userByKey = userAccessor.getUserByKey(new UserKey(auditEvents[i].getCreatedByUserKey()));
            // Column order is 0 created date (via toString), 1 space key, 2 creator name, 3
            // operation type, 4 group name, 5 context username, 6 outcome, 7 auth group.
            data[i] = new String[] { auditEvents[i].getCreatedDate().toString(), auditEvents[i].getSpaceKey(),
                                     userByKey != null ? userByKey.getName() : null,
                                     auditEvents[i].getOperationType(), auditEvents[i].getGroupName(), ctxUsername,
                                     auditEvents[i].getEventOutcome(), auditEvents[i].getAuthGroup() };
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
