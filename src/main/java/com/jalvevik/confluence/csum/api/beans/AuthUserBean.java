/*
 * Mutable holder for a user's name, key, full name and e-mail address. It has a no-argument
 * constructor and a getter and setter for each field, which is the shape bean-based mappers fill.
 * Every field starts null, and the setters store any value without checks.
 */
package com.jalvevik.confluence.csum.api.beans;

public class AuthUserBean 
{
    private String userName;
    private String key;
    private String fullName;
    private String email;
    
    public AuthUserBean () 
    {
    }
    
    public String getUserName () 
    {
        return this.userName;
    }
    
    public void setUserName (final String userName) 
    {
        this.userName = userName;
    }
    
    public String getKey () 
    {
        return this.key;
    }
    
    public void setKey (final String key) 
    {
        this.key = key;
    }
    
    public String getFullName () 
    {
        return this.fullName;
    }
    
    public void setFullName (final String fullName) 
    {
        this.fullName = fullName;
    }
    
    public String getEmail () 
    {
        return this.email;
    }
    
    public void setEmail (final String email) 
    {
        this.email = email;
    }
}
