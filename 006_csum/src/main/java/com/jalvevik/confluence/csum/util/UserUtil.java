/*
 * Loosely checks email strings and filters user search results, using the injected Confluence
 * UserAccessor to drop entries whose accounts are deactivated; the filter edits the caller's list
 * in place.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.rest.beans.UserSearchResult;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserUtil
{
	private static final Logger LOG = Logger.getLogger(UserUtil.class);

	private final UserAccessor fUserAccessor;

	@Autowired
	public UserUtil(@ComponentImport final UserAccessor userAccessor)
	{
		fUserAccessor = userAccessor;
	}

	public boolean isValidEmail(final String email)
	{
		// Needs at least three non-blank characters plus an '@', so "a@b" passes while "a@" fails;
		// the untrimmed string is what gets searched for '@'.
		return email != null && email.trim().length() > 2 && email.contains("@");
	}

	/**
	 * Removes disabled users from the list. Be aware that this method modifies the original jsonObjList!
	 */
	public void removeDisabledUsers(final boolean disabledUsersHidden, final List<UserSearchResult> jsonObjList)
	{
		// When false the list is left untouched.
		if (disabledUsersHidden)
		{
			for (int i = 0; i < jsonObjList.size(); i++)
			{
				final UserSearchResult userSearchResult = jsonObjList.get(i);
				final String username = userSearchResult.getUsername();
				final User user = fUserAccessor.getUserByName(username);
				// Usernames the accessor cannot resolve get a null user and stay in the list; only
				// existing, deactivated accounts are removed.
				if (user != null && fUserAccessor.isDeactivated(username))
				{
					jsonObjList.remove(i);
					// the next element has shifted into this index
					i--;
					LOG.debug("didnt show: " + username + " in search result because they are disabled");
				}
			}
		}
	}

}
