/*
 * Reads group membership through the user-management GroupManager and UserManager and turns it
 * into counts, User lists, a filter result string and last names. Each membership method walks the
 * group's Pager of member names the same way: take the current page, stop if onLastPage, otherwise
 * call nextPage. getPagedGroupMembers gathers all names before applying its window, while
 * getGroupMembers resolves each page as it reads it. Both finish in addUsersToList, which resolves
 * names with UserManager.getUser. The only state is the three injected collaborators, so calls do
 * not depend on each other's order.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.impl.EntityMissingException;
import com.atlassian.user.search.page.Pager;
import com.jalvevik.confluence.csum.api.beans.ConfigBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupUtil {

	private final GroupManager fGroupManager;
	private final UserManager fUserManager;
	private final I18nResolver fI18n;
	/**
	 * Passed as both offset and maxRows so addUsersToList takes its branch that adds every member
	 * with no window or filter.
	 */
	private static final int MINUS_ONE = -1;

	@Autowired
	public GroupUtil(@ComponentImport GroupManager groupManager,
		 @ComponentImport I18nResolver i18nResolver,
		 @ComponentImport UserManager userManager){
		this.fGroupManager = groupManager;
		this.fI18n = i18nResolver;
		this.fUserManager = userManager;
	}
    /**
     * Counts all members of the group by walking through every page of the member pager.
     * @param groupName
     * @return total group members count
     * @throws EntityException
     */
    public int getTotalGroupMembersCount(final String groupName) throws EntityException{
        int ret = 0;
        Group group = fGroupManager.getGroup(groupName);
        Pager<String> membersPager = fGroupManager.getMemberNames(group);
      
        // An empty pager skips the walk and the count stays 0. The last-page test runs after the
        // current page is counted, so pages of 3, 3 and 1 names give 7.
        if (!membersPager.isEmpty()) {
        	boolean notLastPage = true;
        	do {
        		List<String> currentMemberPage = membersPager.getCurrentPage();
        		if (currentMemberPage != null && !currentMemberPage.isEmpty()){
        			ret += currentMemberPage.size();
		
        		}
        		if (membersPager.onLastPage()) {
        			notLastPage = false;
				} else {
					membersPager.nextPage();
				}
        	} while(notLastPage);
        }
        return ret;
    }

    /**
     * Same walk as getTotalGroupMembersCount; with a non-empty searchVal each page goes through
     * getFilterMemberPageCount, so only case-sensitive name matches add to the total. A null or
     * empty searchVal gives the plain total.
     */
    public int getFilteredGroupMembersCount(final String groupName, final String searchVal) throws EntityException{
        int ret = 0;
        Group group = fGroupManager.getGroup(groupName);
        Pager<String> membersPager = fGroupManager.getMemberNames(group);
      
        if (!membersPager.isEmpty()) {
        	boolean notLastPage = true;
        	do {
        		List<String> currentMemberPage = membersPager.getCurrentPage();
        		if (currentMemberPage != null && !currentMemberPage.isEmpty()){
        			int totalOnPage;
        			if (searchVal != null && !searchVal.isEmpty()) {
        				totalOnPage = getFilterMemberPageCount(currentMemberPage, searchVal);
        			} else {
                    	totalOnPage = currentMemberPage.size();
                    }
        			ret += totalOnPage;
        		}
        		if (membersPager.onLastPage()) {
        			notLastPage = false;
				} else {
					membersPager.nextPage();
				}
        	} while(notLastPage);
        }
        return ret;
    }
    
    /**
     * Makes one getUser lookup per member and counts users whose getName contains searchVal; for
     * example, ann, joanna and bob searched with "ann" give 2. An empty searchVal counts the whole
     * page.
     */
    public int getFilterMemberPageCount(List<String> memberPage, String searchVal) throws EntityException {
    	int ret = 0;
    	for (String member: memberPage) {
    		User aUser = fUserManager.getUser(member);
    		String userName = aUser.getName();
    		if (!searchVal.equals("")) {
    			if(userName.contains(searchVal)) {
    				ret++;
    			}
    		}
    		else {
    			ret++;
    		}
    	}
    	return ret;
    }

    /**
     * Collects the members of a group page by page, limited by offset and maxRows
     * and optionally filtered by user name.
     *
     * @param groupName name of the group
     * @param offset index of the first member taken
     * @param maxRows maximum number of members taken
     * @param searchVal text the user name must contain, or null for no filter
     * @return memberList
     */
    public List<User> getPagedGroupMembers(final String groupName, int offset, int maxRows, String searchVal) throws EntityException {
        final List<User> memberList = new ArrayList<User>();
        // All names are gathered first so offset and maxRows apply across the whole group, not per
        // page.
        final List<String> allMembers = new ArrayList<String>();
        Group group = fGroupManager.getGroup(groupName);
		if (group == null)
		{
			// A missing group fails here with a localized message and the group name, before any
			// pager is requested.
			throw new EntityMissingException(fI18n.getText("error.group.not.found") + ": " + groupName);
		}
        Pager<String> membersPager = fGroupManager.getMemberNames(group);
      
        if (!membersPager.isEmpty()) {
        	boolean notLastPage = true;
        	do {
        		List<String> currentMemberPage = membersPager.getCurrentPage();
        		if (currentMemberPage != null && !currentMemberPage.isEmpty()){
        			allMembers.addAll(currentMemberPage);
        		}
        		if (membersPager.onLastPage()) {
        			notLastPage = false;
				} else {
					membersPager.nextPage();
				}
        	} while(notLastPage);
        	// Runs only when the pager has names, so an empty group returns an empty list. A
        	// negative offset or maxRows returns every member and ignores searchVal.
        	addUsersToList(allMembers, memberList, offset, maxRows, searchVal);
        }
        return memberList;
    }
    
    /**
     * Collects all members of a group, walking through every page of the member pager.
     *
     * @param groupName name of the group
     * @return memberList
     */
    public List<User> getGroupMembers(final String groupName) throws EntityException {
        List<User> memberList  = new ArrayList<User>();
        Group group = fGroupManager.getGroup(groupName);
        if (group == null) throw new EntityMissingException(fI18n.getText("error.group.not.found") + ": " + groupName);
        Pager<String> membersPager = fGroupManager.getMemberNames(group);
      
        if (!membersPager.isEmpty()) {
        	boolean notLastPage = true;
        	do {
        		final List<String> currentMemberPage = membersPager.getCurrentPage();
        		if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
        			// Each page is resolved as soon as it is read; MINUS_ONE selects the branch
        			// that takes every name.
        			addUsersToList(currentMemberPage, memberList, MINUS_ONE, MINUS_ONE, null);
        		}
        		if (membersPager.onLastPage()) {
        			notLastPage = false;
				} else {
					membersPager.nextPage();
				}
        	} while(notLastPage);
        }
        return memberList;
    }
    
    /**
     * There are three paths. A non-null searchVal skips the first offset matches and takes up to
     * maxRows. A null searchVal copies the slice starting at offset. A negative offset or maxRows
     * adds every name. Users are appended to the caller's memberList.
     */
    private void addUsersToList(List<String> currentMemberPage, List<User> memberList, int offset, 
    		int maxRows, String searchVal) throws EntityException {
		int count = 0;
		int matched = 0;
		if (offset >= 0 && maxRows >= 0) {
			for (int i=0; i<currentMemberPage.size(); i++) {
				if (searchVal != null) {
					// Once maxRows users are taken the loop keeps running but makes no more
					// lookups.
					if(count < maxRows)
					{
						User aUser = fUserManager.getUser(currentMemberPage.get(i));
						String userName = aUser.getName();
						// matched++ is evaluated only for matching names and compares the old
						// value; with offset 1 the first match (0) is skipped and the second (1)
						// is taken.
						if (userName.contains(searchVal) && matched++ >= offset) {
							memberList.add(aUser);
							count++;
						}
					}
				}
				else if(count < maxRows && (i+offset) < currentMemberPage.size())
				{
					// Without a search the index is shifted by offset; with 10 names, offset 8 and
					// maxRows 5, it takes indices 8 and 9, then the bound i+offset stops it.
					User aUser = fUserManager.getUser(currentMemberPage.get(i+offset));
					memberList.add(aUser);
					count++;
				}
			}
		} else {
			for (String member: currentMemberPage) {
				User aUser = fUserManager.getUser(member);
				memberList.add(aUser);
			}
		}
    }
    
    
    /**
     * Returns the string "false" when there is no cached config, when the filter is null, empty or
     * "none", or when the user passes the check. Otherwise it returns a filter group name or "all
     * filter groups". Names are used exactly as split on commas, and lookups use the gm argument,
     * not the injected manager.
     */
    public String getGroupFilteredLoz(User groupMember, GroupManager gm, ICSUMCacheManager cacheManager) throws EntityException {
    	
			String filterLozenge = "false";
			ICSUMCachedConfig cachedConfig = cacheManager.getCachedConfig();
			
			if (cachedConfig != null) {
	    		
	    		String groupFiltersCsv = cachedConfig.getGroupFilter();
	    		if (groupFiltersCsv!=null && !groupFiltersCsv.isEmpty() && !groupFiltersCsv.equalsIgnoreCase("none")) {
	    			boolean filterBehavior = cachedConfig.getGroupFilterBehavior();
	    			String[] groupFilters = groupFiltersCsv.split(",");
	    			
	    			if (filterBehavior) {
	    				// report the first existing filter group the user is not a member of
	    				for (String groupFilter : groupFilters) {
	    					Group group = gm.getGroup(groupFilter);
							// Filter names that match no group are skipped, so they can never be
							// reported.
							if (group != null) { 
								if (!gm.hasMembership(group, groupMember)) {
									filterLozenge = groupFilter; 
		    						break;
		    					}
							}
	    				}
	    			} else {
						// call out users that do not belong to any of the filter groups
	    				int count = 0;
	    				for (String groupFilter : groupFilters) {
	    					Group group = gm.getGroup(groupFilter);
							if (group != null && gm.hasMembership(group, groupMember)) {
								count++;
							}
	    					
						}
	    				// A user is flagged when no existing filter group contains them, which
	    				// includes the case where no filter name matches any group.
	    				if (count == 0)
	    					filterLozenge = "all filter groups"; 
	    			    					
	    			}
	    			
	    		}
	    		
	    	}
				
			return filterLozenge;
    }
    
    /**
     * Returns one entry per user, in input order. Commas become spaces and double spaces become
     * single ones before the split, so "Smith, John" gives [Smith, John]. From that,
     * lastname_firstnoun yields Smith, while lastname_lastnoun and lastname_exludes_firstnoun both
     * yield John. An unknown format, or a one-word name under lastname_exludes_firstnoun, leaves
     * null.
     */
    public String[] getLastNames(User[] users, String fullNameFormat) {
    	String[] lastnames = new String[users.length];
    	for (int i=0; i<users.length; i++) {
    		User user = users[i];
    		String fullname = user.getFullName();
    		fullname = fullname.replace(",", " ");
    		fullname = fullname.replace("  ", " ");
    		String[] names = fullname.split(" ");
    		if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_firstnoun.name())) {
    			lastnames[i] = names[0];
    		}
    		else if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_lastnoun.name())){
    			lastnames[i] = names[names.length-1];
    		}
    		else if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_exludes_firstnoun.name()) && names.length>1){
    			StringBuilder fullnames = new StringBuilder();
            	for (int ii=1; ii<=names.length-1; ii++) {
            		// Joins names[1] onward with single spaces, so [Van, der, Berg] gives "der
            		// Berg".
            		fullnames.append((fullnames.toString().isEmpty()? names[ii]:(" "+names[ii])));
            		
            	}
            	lastnames[i] = fullnames.toString();

    		}
    	}
    	
    	return lastnames;
    	
    }
}
