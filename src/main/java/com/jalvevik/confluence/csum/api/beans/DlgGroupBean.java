/*
 * Bundles one group's name and int entity id with two lists, one of AuthGroupBean entries and one
 * of AuthUserBean entries, all read and written through plain getters and setters.
 */
package com.jalvevik.confluence.csum.api.beans;

import java.util.List;

public class DlgGroupBean 
{
    private String groupName;
    private int dlgGroupEntityId;
    private List<AuthGroupBean> authGroups;
    private List<AuthUserBean> authUsers;
    
    public String getGroupName () 
    {
        return this.groupName;
    }
    
    public void setGroupName (final String groupName) 
    {
        this.groupName = groupName;
    }
    
    public int getDlgGroupEntityId () 
    {
        return this.dlgGroupEntityId;
    }
    
    public void setDlgGroupEntityId (final int dlgGroupEntityId) 
    {
        this.dlgGroupEntityId = dlgGroupEntityId;
    }
    
    public List<AuthGroupBean> getAuthGroups () 
    {
        return this.authGroups;
    }
    
    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes show
     * through getAuthGroups; setAuthUsers works the same way, and both lists are null until set.
     */
    public void setAuthGroups (final List<AuthGroupBean> authGroups) 
    {
        this.authGroups = authGroups;
    }

    public List<AuthUserBean> getAuthUsers () 
    {
        return this.authUsers;
    }
    
    public void setAuthUsers (final List<AuthUserBean> authUsers) 
    {
        this.authUsers = authUsers;
    }
}
