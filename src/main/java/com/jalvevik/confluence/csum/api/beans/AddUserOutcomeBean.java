/*
 * Same shape as the list-based outcome bean, but each result is a map from one string to another,
 * again fixed at construction and returned as-is by the getters; the fields name the maps failed
 * user additions and invalid groups.
 */
package com.jalvevik.confluence.csum.api.beans;

import java.util.Map;

public class AddUserOutcomeBean {
    //**********************************************************************************************
    // Class Data Members
    //**********************************************************************************************

    private final Map<String, String> fFailedUserAdditions;
    private final Map<String, String> fInvalidGroups;


    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************

    public AddUserOutcomeBean(final Map<String, String> failedUserAdditions, final Map<String, String> invalidGroups) {
        // Maps are kept by reference, not copied, so later edits by the caller stay visible and a
        // null argument stays null.
        fFailedUserAdditions = failedUserAdditions;
        fInvalidGroups = invalidGroups;
    }


    //**********************************************************************************************
    // Getters
    //**********************************************************************************************

    public Map<String, String> getFailedUserAdditions() {
        return fFailedUserAdditions;
    }

    public Map<String, String> getInvalidGroups() {
        return fInvalidGroups;
    }
}
