/*
 * Two user helpers: a loose email format check, and in-place removal of deactivated users from a
 * search result list, which looks each entry up through UserAccessor.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.rest.beans.UserSearchResult;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserUtil {
    private static final Logger LOG = LogManager.getLogger(UserUtil.class);
    private final UserAccessor fUserAccessor;

    @Autowired
	public UserUtil (@ComponentImport UserAccessor userAccessor){
        fUserAccessor = userAccessor;

	}


    /**
     * Requires only a non-null value, a trimmed length of at least three and an @ anywhere, so
     * "a@b" passes and " @ ", trimmed to "@", fails.
     */
    public boolean isValidEmail(String email) {
        return (email != null && email.trim().length()>2 && email.contains("@"));
    }

    /**
     * Changes the caller's list directly; when the flag is false the list is left as it is.
     */
    public void removeDisabledUsers(boolean disabledUsersHidden, List<UserSearchResult> jsonObjList ){
        if (disabledUsersHidden) {
            for (int i = 0; i < jsonObjList.size(); i++) {
                UserSearchResult userSearchResult = jsonObjList.get(i);
                String username = userSearchResult.getUsername();
                User user = fUserAccessor.getUserByName(username);
                // remove only users that exist and are deactivated
				if (user != null && fUserAccessor.isDeactivated(username)) {
					jsonObjList.remove(i);
					// stay on this index, the next entry has shifted into it
					i--;
				}
				LOG.debug("didnt show: " + username + " in search result because they are disabled");
            }
        }
    }
}
