/*
 * Spring component with two user helpers: a loose email-format check, and in-place pruning of user
 * search results whose accounts Confluence reports as deactivated, using the injected
 * UserAccessor.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.rest.beans.UserSearchResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserUtil {

    private static final Logger LOG = LoggerFactory.getLogger(UserUtil.class);

    /**
     * Used only by removeDisabledUsers, to resolve each result's username and check its
     * deactivation status.
     */
    private final UserAccessor fUserAccessor;

    @Autowired
    public UserUtil(@ComponentImport final UserAccessor userAccessor) {
        this.fUserAccessor = userAccessor;
    }

    public boolean isValidEmail(final String email) {
        // Trims before measuring, so "a@b" passes (length 3, contains @) while " @ " fails
        // (trimmed to "@", length 1); the position of @ is not checked.
        return email != null && email.trim().length() > 2 && email.contains("@");
    }

    /**
     * Edits the given list in place, so it must be mutable; when the flag is false the list is
     * left untouched.
     */
    public void removeDisabledUsers(boolean disabledUsersHidden, final List<UserSearchResult> jsonObjList) {
        if (disabledUsersHidden) {

            for (int i = 0; i < jsonObjList.size(); i++) {
                UserSearchResult userSearchResult = jsonObjList.get(i);
                String username = userSearchResult.getUsername();
                User user = fUserAccessor.getUserByName(username);
                // A username that resolves to no user is kept in the results.
                if (user != null && fUserAccessor.isDeactivated(username)) {
                    jsonObjList.remove(i);
                    // stay on the same index so the element shifted into it is checked too
                    i--;
                    LOG.debug("didnt show: " + username + " in search result because they are disabled");
                }
            }
        }
    }
}
