/*
 * Carries the outcome of adding users as two string lists, fixed at construction and returned
 * as-is by the getters; the fields name them failed user additions and invalid groups.
 */
package com.jalvevik.confluence.csum.api;

import java.util.List;

public class PublicAddUserOutcomeBean {
    //**********************************************************************************************
    // Class Data Members
    //**********************************************************************************************

    private final List<String> fFailedUserAdditions;
    private final List<String> fInvalidGroups;


    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************

    public PublicAddUserOutcomeBean(final List<String> failedUserAdditions, final List<String> invalidGroups) {
        // Stored by reference with no copy or null check, so later changes to a passed list show
        // through the getters, and a null argument is returned as null.
        fFailedUserAdditions = failedUserAdditions;
        fInvalidGroups = invalidGroups;
    }


    //**********************************************************************************************
    // Getters
    //**********************************************************************************************

    public List<String> getFailedUserAdditions() {
        return fFailedUserAdditions;
    }

    public List<String> getInvalidGroups() {
        return fInvalidGroups;
    }
}
