/*
 * Counts and lists the members of a named group by walking the GroupManager member-name pager one
 * page at a time, and resolves names to users through UserManager. Listing goes through
 * addUsersToList, where a negative offset or row limit means every name is added.
 * getGroupFilteredLoz picks a label for a user from the comma-separated filter groups and the
 * behaviour flag held by the cache manager. getLastNames pulls last names out of full names
 * according to a configured format.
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

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupUtil {
	private final GroupManager   fGroupManager;
	private final UserManager    fUserManager;
	private final I18nResolver   fI18n;
	/**
	 * Passed as both offset and maxRows to make addUsersToList skip paging and searching.
	 */
	private static final int MINUS_ONE = -1;


	@Autowired
	public GroupUtil(@ComponentImport GroupManager groupManager, 
			         @ComponentImport I18nResolver i18nResolver,
			         @ComponentImport UserManager userManager) {
		this.fGroupManager = groupManager;
		this.fI18n = i18nResolver;
		this.fUserManager = userManager;
	}

	public int getTotalGroupMembersCount(String groupName) throws EntityException{
		int ret = 0;
	    Group group = fGroupManager.getGroup(groupName);
	    Pager<String> membersPager = fGroupManager.getMemberNames(group);
		boolean notLastPage = true;
		// Each page is read before onLastPage is checked, and nextPage moves the pager itself
		// forward, so every page, including the last, is counted once.
		if (!membersPager.isEmpty()) {
			do {
				List<String> currentMemberPage = membersPager.getCurrentPage();
				if ((currentMemberPage !=null) && (!currentMemberPage.isEmpty())) {
            		ret +=currentMemberPage.size();;
				} 
			    if (membersPager.onLastPage()) {
				    notLastPage = false;
				} else {
					membersPager.nextPage();
				}
			} while (notLastPage);
		}
		return ret;
	}
	
	/**
	 * A null or empty searchVal counts every name. Otherwise only users whose name contains
	 * searchVal (case-sensitive) are counted, page by page.
	 */
	public int getFilteredGroupMembersCount(String groupName, String searchVal) throws EntityException{
		int ret = 0;
	    Group group = fGroupManager.getGroup(groupName);
	    Pager<String> membersPager = fGroupManager.getMemberNames(group);
		boolean notLastPage = true;
		if (!membersPager.isEmpty()) {
			do {
				List<String> currentMemberPage = membersPager.getCurrentPage();
				int totalOnPage = 0;
				if ((currentMemberPage !=null) && (!currentMemberPage.isEmpty())) {
					if ((searchVal != null)&&(!searchVal.isEmpty())) {
        		         totalOnPage = getFilterMemberPageCount(currentMemberPage, searchVal);
					} else {
		                 totalOnPage = currentMemberPage.size();
					}
            		ret +=totalOnPage;;
				} 
			    if (membersPager.onLastPage()) {
				    notLastPage = false;
				} else {
					membersPager.nextPage();
				}
			} while (notLastPage);
		}
		return ret;
	}

	
	/**
	 * searchVal must not be null, because equals is called on it. An empty searchVal counts every
	 * member, and each name is looked up as a User before it is matched.
	 */
	public int getFilterMemberPageCount(List<String> memberPage, String searchVal) throws EntityException {
        int ret = 0;
		for (String member:memberPage) {
			User aUser = fUserManager.getUser(member);
			String userName = aUser.getName();
		    if (!searchVal.equals("")) {
		     	if ((userName.contains(searchVal))) {
		     	    ret++;
		        } 
		    } else {
		    	ret++;
		    }
		 }					                	
		return ret;
	}
	
	/**
	 * Gathers every member name into one list before slicing, so that offset counts from the start
	 * of the whole group and not from the start of each pager page.
	 */
	public List<User> getPagedGroupMembers(String groupName,int offset, 
			int maxRows, String searchVal) throws EntityException{
	    List<User> memberList = new ArrayList<User>();
	    List<String> allMemberNames = new ArrayList<String>();
	
	    Group group = fGroupManager.getGroup(groupName);
	    if(group == null) {
	        // An unknown group is reported with the localized message followed by the group name.
	        throw new EntityMissingException(fI18n.getText("error.group.not.found" )  + ": " + groupName);
	    }
	    Pager<String> membersPager = fGroupManager.getMemberNames(group);
		boolean notLastPage = true;
		if (!membersPager.isEmpty()) {
			do {
				List<String> currentMemberPage = membersPager.getCurrentPage();
				if ((currentMemberPage !=null) && (!currentMemberPage.isEmpty())) {
		            allMemberNames.addAll(currentMemberPage);
				} 
			    if (membersPager.onLastPage()) {
				    notLastPage = false;
				} else {
					membersPager.nextPage();
				}
			} while (notLastPage);
		}
		// For example, with 30 names, offset 10, maxRows 5 and a null searchVal, the result is the
		// users at indices 10 to 14.
		addUsersToList(allMemberNames, memberList, offset, maxRows, searchVal);
		return memberList;
	}
	
	public List<User> getGroupMembers(String groupName) throws EntityException{
	    List<User> memberList = new ArrayList<User>();
	
	    Group group = fGroupManager.getGroup(groupName);
	    if(group == null) {
	        throw new EntityMissingException(fI18n.getText("error.group.not.found" )  + ": " + groupName);
	    }
	    Pager<String> membersPager = fGroupManager.getMemberNames(group);
		boolean notLastPage = true;
		if (!membersPager.isEmpty()) {
			do {
				List<String> currentMemberPage = membersPager.getCurrentPage();
				if ((currentMemberPage !=null) && (!currentMemberPage.isEmpty())) {
		            // Each page is added in full because of the MINUS_ONE sentinels, so the result
		            // is every member in pager order.
		            addUsersToList(currentMemberPage, memberList, 
		            				MINUS_ONE, MINUS_ONE, null);
				} 
			    if (membersPager.onLastPage()) {
				    notLastPage = false;
				} else {
					membersPager.nextPage();
				}
			} while (notLastPage);
		}
		return memberList;
	}
	
	private void addUsersToList(List<String> currentMemberPage, 
			List<User> memberList, int offset, int maxRows, String searchVal) throws EntityException {
			
		// When either value is negative, searchVal is ignored and a user is looked up and added
		// for every name.
		if (offset < 0 || maxRows < 0) {
			for(String member:currentMemberPage) {
                User aUser = fUserManager.getUser(member);
        		memberList.add(aUser);
            }
	    } else {
			int count = 0;
		    // The name read is at index i+offset, and adding stops once count reaches maxRows or
		    // the index passes the end. For example, with 30 names, offset 25 and maxRows 10, only
		    // indices 25 to 29 are read, which gives at most 5 users.
		    for(int i = 0; i < currentMemberPage.size(); i++) {
			   if (searchVal != null) {
				   // With a search value, maxRows caps the number of matches and not the number of
				   // names scanned, so names that don't match use up indices without adding to
				   // count.
				   if ((count < maxRows) && ((i+offset) < currentMemberPage.size())) {
		            User aUser = fUserManager.getUser(currentMemberPage.get((i+offset)));
				    String userName = aUser.getName();
				    if ((userName.contains(searchVal))) {
					   memberList.add(aUser);
			 		   count++;
				    }
				   }
			   } else {
		 		 if ((count < maxRows) && ((i+offset) < currentMemberPage.size())) {
		            User aUser = fUserManager.getUser(currentMemberPage.get((i+offset)));
		        	memberList.add(aUser);
		 		    count++;
		         }
			   }
		   }
	    }
	}
    /**
     * Returns "false" when no filter is configured (null, empty or "none" in any case). When the
     * behaviour flag is true, it returns the first configured group that exists and that the user
     * is not in. When the flag is false, it returns "all filter groups" only if the user belongs
     * to none of the existing filter groups.
     */
    public String getGroupFilteredLoz(User groupMember, GroupManager gm, ICSUMCacheManager cacheManager) throws EntityException {
    	String filterLozenge = "false";
        String groupFiltersCsv = cacheManager.getGroupFilter();
        if ((groupFiltersCsv == null)||(groupFiltersCsv.isEmpty())||(groupFiltersCsv.equalsIgnoreCase("none"))) {
        	return filterLozenge;
        }
        boolean filterBehavior = cacheManager.getGroupFilterBehavior();
        // The parts are not trimmed, and gm.getGroup returning null for a name skips that name in
        // both branches.
        String[] groupFilters = groupFiltersCsv.split(",");
        if (filterBehavior) {
           for (String groupFilter: groupFilters) {
        	    Group group = gm.getGroup(groupFilter);
        	    if ((group !=null)&&(!gm.hasMembership(group,groupMember))){
        	    	filterLozenge = groupFilter;
        	    	break;
        	    }
           }
        } else {
          int count = 0;
          for (String groupFilter: groupFilters) {
        	Group group = gm.getGroup(groupFilter);
        	if ((group !=null)&&(gm.hasMembership(group,groupMember))){
        	    count++;
        	}
           }
          if (count == 0 ) {
        	  filterLozenge =  "all filter groups";
          }
          
        }
        return filterLozenge;
        
    }
    
    
    /**
     * For example, "Smith, John" becomes "Smith  John" and then "Smith John", so the first noun is
     * "Smith" and the last noun is "John". When the format matches no branch, or there is a single
     * token with the excludes format, the entry stays null.
     */
    public String[] getLastNames(User[] users, String fullNameFormat) {
    	String[] lastnames = new String[users.length];
  		for(int i=0;i<users.length;i++) {
  			User user = users[i];
  			String fullname=user.getFullName();
  			fullname=fullname.replace(",", " ");
  			// Only one pass is made, so a run of three or more spaces still leaves empty tokens
  			// after the split.
  			fullname=fullname.replace("  ", " ");
  			String[] names=fullname.split(" ");
  			if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_firstnoun.name())) {
  				lastnames[i] = names[0];
  			} else if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_lastnoun.name())) {
  				lastnames[i] = names[names.length - 1];
  			} else if ((fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_exludes_firstnoun.name())) && (names.length > 1)) {
  				StringBuilder fullnames = new StringBuilder();;
  				for (int ii = 1; ii<=(names.length-1); ii++) {
  				    // The ternary puts a space only between tokens, so the joined name has no
  				    // leading space.
  				    fullnames.append(fullnames.toString().isEmpty()?names[ii]:" " + names[ii]);
  				}
  			    lastnames[i] = fullnames.toString();
  			}
  		}
  		 return lastnames;
    }
    
	

}
