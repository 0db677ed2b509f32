/*
 * Carries two arrays of group names, one for successful entries and one for duplicates, through
 * plain accessors; both stay null until their setters run.
 */
package com.jalvevik.confluence.csum.api.beans;

public class AddDlgConfirmBean
{
    private String[] successfulGroups;
    private String[] duplicateGroups;

    public String[] getDuplicateGroups () 
    { 
        return this.duplicateGroups;
    }

    public void setDuplicateGroups (String[] duplicateGroups) 
    {
        this.duplicateGroups = duplicateGroups;
    }

    public String[] getSuccessfulGroups () 
    { 
        return this.successfulGroups;
    }

    public void setSuccessfulGroups (String[] successfulGroups) 
    {
        this.successfulGroups = successfulGroups;
    }
}
