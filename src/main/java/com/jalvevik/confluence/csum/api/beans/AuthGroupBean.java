/*
 * Pairs a group name with an int entity id through plain accessors; the name stays null and the id
 * 0 until set, so an id of 0 cannot be told apart from an unset one.
 */
package com.jalvevik.confluence.csum.api.beans;

public class AuthGroupBean 
{
    private String groupName;
    private int authGroupEntityId;
    
    public String getGroupName () 
    {
        return this.groupName;
    }
    
    public void setGroupName (final String groupName) 
    {
        this.groupName = groupName;
    }
    
    public int getAuthGroupEntityId () 
    {
        return this.authGroupEntityId;
    }
    
    public void setAuthGroupEntityId (final int authGroupEntityId) 
    {
        this.authGroupEntityId = authGroupEntityId;
    }
}
