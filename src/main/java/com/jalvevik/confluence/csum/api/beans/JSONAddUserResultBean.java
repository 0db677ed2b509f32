/*
 * Holds a group name, a success count, a total user count and three string arrays about failed
 * users. JAXB binds it under the root element "groups" and, with PUBLIC_MEMBER access, reads and
 * writes it through the public getter and setter pairs rather than the private fields. The
 * constructor fills every field, and each setter can change one afterwards.
 */
package com.jalvevik.confluence.csum.api.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "groups")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class JSONAddUserResultBean
{
    private String groupName;
    private int successCount;
    private int totalUsers;
    private String[] failedUsers;
    private String[] failedUserNames;
    private String[] failedUserReasons;
    
    /**
     * The argument order differs from the field order: totalUsers comes last, after the three
     * arrays, so a call such as (name, 3, a, b, c, 5) records 3 successes and a total of 5. The
     * arrays are stored by reference, not copied.
     */
    public JSONAddUserResultBean (final String groupName,
                                  final int successCount,
                                  final String[] failedUsers,
                                  final String[] failedUserNames,
                                  final String[] failedUserReasons, 
                                  final int totalUsers) 
    {
        this.groupName = groupName;
        this.totalUsers = totalUsers;
        this.successCount = successCount;
        this.failedUsers = failedUsers;
        this.failedUserNames = failedUserNames;
        this.failedUserReasons = failedUserReasons;
    }
    
    public String getGroupName () 
    {
        return this.groupName;
    }
    
    public void setGroupName (final String groupName) 
    {
        this.groupName = groupName;
    }
    
    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public String[] getFailedUsers() {
        return failedUsers;
    }

    public void setFailedUsers(String[] failedUsers) {
        this.failedUsers = failedUsers;
    }

    public String[] getFailedUserNames() {
        return failedUserNames;
    }

    public void setFailedUserNames(String[] failedUserNames) {
        this.failedUserNames = failedUserNames;
    }

    public String[] getFailedUserReasons() {
        return failedUserReasons;
    }

    public void setFailedUserReasons(String[] failedUserReasons) {
        this.failedUserReasons = failedUserReasons;
    }
    
    public int getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(int totalUsers) {
        this.totalUsers = totalUsers;
    }
}
