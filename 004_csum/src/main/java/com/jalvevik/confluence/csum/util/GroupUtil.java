/*
 * Counts, lists and pages through the members of a named group, with an optional case-sensitive
 * substring filter on user names, and adds helpers for a group-filter lozenge and for taking last
 * names from full names. Each method that walks members fetches its own member-name Pager and
 * drains it with the same loop: read the current page, stop if it is the last, otherwise advance.
 * Counting methods sum page sizes or matches. Listing methods turn names into User objects through
 * addUsersToList, which either takes every name or cuts a window of offset and maxRows.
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
    private final GroupManager fGroupManager;
    private final UserManager fUserManager;
    private final I18nResolver fI18n;
    /**
     * Sentinel for offset and maxRows: any negative value tells addUsersToList to skip windowing
     * and filtering and resolve every name.
     */
    private static final int MINUS_ONE = -1;

    @Autowired
	public GroupUtil (@ComponentImport GroupManager groupManager,
			@ComponentImport I18nResolver i18nResolver,
			@ComponentImport UserManager userManager) {
		fGroupManager = groupManager;
        fI18n = i18nResolver;
        fUserManager = userManager;
	}

    /**
     * Sums the sizes of all pages; an empty pager gives 0, and null or empty pages add nothing.
     */
    public int getTotalGroupMembersCount(String groupName) throws EntityException{
        int ret = 0;
        Group group = fGroupManager.getGroup(groupName);
        Pager<String> membersPager = fGroupManager.getMemberNames(group);
        if (!membersPager.isEmpty()) {
            boolean notLastPage = true;
            // The current page is read before onLastPage is checked, so a one-page pager is
            // counted once and nextPage is never called.
            do{
                List<String> currentMemberPage = membersPager.getCurrentPage();
                if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
                    ret += currentMemberPage.size();
                }
                if (membersPager.onLastPage()) {
                    notLastPage = false;
                }else{
                    membersPager.nextPage();
                }
            }while(notLastPage);
        }
        return ret;
    }

    /**
     * Null or empty searchVal counts like getTotalGroupMembersCount. Otherwise each page is
     * resolved to users and only names containing searchVal are counted; for members alice, bob
     * and malice with "lic", the result is 2.
     */
    public int getFilteredGroupMembersCount(String groupName, String searchVal) throws EntityException{
        int ret = 0;
        Group group = fGroupManager.getGroup(groupName);
        Pager<String> membersPager = fGroupManager.getMemberNames(group);
        if (!membersPager.isEmpty()) {
            boolean notLastPage = true;
            do{
                List<String> currentMemberPage = membersPager.getCurrentPage();
                if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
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
                }else{
                    membersPager.nextPage();
                }
            }while(notLastPage);
        }
        return ret;
    }


    /**
     * Matches on the User's getName from UserManager, not on the raw member string, and the match
     * is case-sensitive. An empty searchVal counts every entry on the page.
     */
    public int getFilterMemberPageCount(List<String> memberPage, String searchVal) throws EntityException {
        int ret = 0;
        for (String member : memberPage) {
            User aUser = fUserManager.getUser(member);
            String userName = aUser.getName();
            if (!searchVal.equals("")) {
                if (userName.contains(searchVal)) {
                    ret++;
                }
            }else{
                ret++;
            }
        }
        return ret;
    }

    /**
     * Gathers the names from every page into one list before windowing, so offset counts from the
     * group's first member and not from the start of a pager page. A missing group raises
     * EntityMissingException with a localized message, and a group with no members returns an
     * empty list.
     */
    public List<User> getPagedGroupMembers(String groupName, int offset, int maxRows, String searchVal) throws EntityException {
        List<User> memberList = new ArrayList<>();
        Group group = fGroupManager.getGroup(groupName);
        if (group == null) {
            throw new EntityMissingException(fI18n.getText("error.group.not.found") + ": " + groupName);
        }
        Pager<String> membersPager = fGroupManager.getMemberNames(group);
        if(!membersPager.isEmpty()) {
            List<String> allMembers = new ArrayList<>();
            boolean notLastPage = true;
            do{
                List<String> currentMemberPage = membersPager.getCurrentPage();
                if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
                    allMembers.addAll(currentMemberPage);
                }
                if (membersPager.onLastPage()) {
                    notLastPage = false;
                }else{
                    membersPager.nextPage();
                }
            }while(notLastPage);
            addUsersToList(allMembers, memberList, offset, maxRows, searchVal);
        }
        return memberList;
    }

    /**
     * Resolves every member page by page with the MINUS_ONE sentinels, so no window and no filter
     * apply. Like the paged variant, it throws for an unknown group.
     */
    public List<User> getGroupMembers(String groupName) throws EntityException {
        List<User> memberList = new ArrayList<>();
        Group group = fGroupManager.getGroup(groupName);
        if (group == null) {
            throw new EntityMissingException(fI18n.getText("error.group.not.found") + ": " + groupName);
        }
        Pager<String> membersPager = fGroupManager.getMemberNames(group);
        if(!membersPager.isEmpty()){
            boolean notLastPage = true;
            do{
                List<String> currentMemberPage = membersPager.getCurrentPage();
                if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
                    addUsersToList(currentMemberPage, memberList, MINUS_ONE, MINUS_ONE, null);
                }
                if (membersPager.onLastPage()) {
                    notLastPage = false;
                }else{
                    membersPager.nextPage();
                }
            }while(notLastPage);
        }
        return memberList;
    }

    /**
     * Helper method to get users for a specific page
     * and place in passed in memberList
     *
     * @param currentMemberPage - member names to process
     * @param memberList - List to populate
     * @param offset - page position
     * @param maxRows - count on page
     * @param searchVal - optional filter
     * @throws EntityException
     */
    private void addUsersToList(List<String> currentMemberPage, List<User> memberList, int offset, int maxRows, String searchVal) throws EntityException {
        // A negative offset or maxRows takes the whole list and ignores searchVal.
        if (offset < 0 || maxRows < 0) {
            // get all members
            for (String member : currentMemberPage) {
                User aUser = fUserManager.getUser(member);
                memberList.add(aUser);
            }
        }else {
            // build custom page
            int count = 0;
            // count is the number of users added so far; matched is the number of matching names
            // seen so far, and it drives the offset skip.
            int matched = 0;
            for (int i = 0; i < currentMemberPage.size(); i++) {
                if (searchVal != null) {
                    // only add matching names while still inside the requested rows
                    if (count < maxRows) {
                        User aUser = fUserManager.getUser(currentMemberPage.get(i));
                        String userName = aUser.getName();
                        if (userName.contains(searchVal)) {
                            // The post-increment skips the first offset matches. With offset 2,
                            // maxRows 2 and matches m1 to m5, m1 and m2 are skipped, m3 and m4 are
                            // added, and once count reaches 2 no more users are looked up.
                            if (matched++ >= offset) {
                                memberList.add(aUser);
                                count++;
                            }
                        }
                    }
                } else {
                    // Without a filter, this takes the names at positions offset to
                    // offset+maxRows-1, cut off at the list end. With 5 names, offset 3 and
                    // maxRows 4, indexes 3 and 4 are added and the rest are skipped.
                    if (count < maxRows && i + offset < currentMemberPage.size()) {
                        User aUser = fUserManager.getUser(currentMemberPage.get(i + offset));
                        memberList.add(aUser);
                        count++;
                    }
                }
            }
        }
    }

	/**
     * @param groupMember - group member on the page
     * @param gm - group manager (from constructor of caller)
     * @param cacheManager - to get the groupfilter configuration
     * @return the name of the group that filters this member, "all filter groups" if the member
     *         belongs to none of the filter groups, or "false" if the member is not filtered
     */
    public String getGroupFilteredLoz(User groupMember, GroupManager gm, ICSUMCacheManager cacheManager) throws EntityException{
        // The string "false" is returned when no filter is configured or the member passes the
        // filter.
        String filterLozenge = "false";

        String groupFiltersCsv = cacheManager.getGroupFilter();
        // A null setting or "none" in any case turns group filtering off.
        if (groupFiltersCsv != null && !groupFiltersCsv.equalsIgnoreCase("none")) {
            // behavior false: member must belong to at least one filter group
            // behavior true: member must belong to every existing filter group
            boolean filterBehavior = cacheManager.getGroupFilterBehavior();
            // The entries are not trimmed, so each one is looked up exactly as written. Names for
            // which getGroup returns null are ignored in both branches.
            String[] groupFilters = groupFiltersCsv.split(",");

            // When the behavior is true, the result is the first existing filter group the member
            // is not in. A member who is in all of them gets "false".
            if (filterBehavior) {
                // filter the member on the first existing group they are not a member of
                for (String groupFilter : groupFilters) {
                    Group group = gm.getGroup(groupFilter);
                    if (group != null) {
                        if (!gm.hasMembership(group, groupMember)) {
                            filterLozenge = groupFilter;
                            break;
                        }
                    }
                }
            }else{
                // Counts the existing filter groups that hold the member. When none do, including
                // the case where no listed group exists, the member is flagged with "all filter
                // groups".
                int count = 0;
                // filter the member only if they belong to none of the groups
                for (String groupFilter : groupFilters) {
                    Group group = gm.getGroup(groupFilter);
                    if (group != null && gm.hasMembership(group, groupMember)) {
                        count++;
                    }
                }
                if (count == 0) {
                    filterLozenge = "all filter groups";
                }
            }
        }
        return filterLozenge;
    }
	
	/**
     * given a users array, return the last name of each user taken
     *   from the full name, according to the full name format:
     *   lastname_firstnoun - first word in the name
	 *   lastname_lastnoun - last word in the name
	 *   lastname_exludes_firstnoun - all words except the first
     */
    public String[] getLastNames(User[] users, String fullNameFormat){
        // An entry stays null when fullNameFormat matches none of the three formats, or when the
        // excludes-first format meets a one-word name.
        String[] lastnames = new String[users.length];
        for (int i = 0; i < users.length; i++) {
            User user = users[i];

            String fullname = user.getFullName();
            // Commas become spaces, then one pass turns double spaces into single ones. "Doe,
            // John" becomes "Doe  John" and then "Doe John", which splits into [Doe, John]: first
            // noun gives Doe, last noun gives John, and excluding the first gives John.
            fullname = fullname.replace(",", " ");
            fullname = fullname.replace("  ", " ");

            String[] names = fullname.split(" ");
            if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_firstnoun.name())) {
                // first noun is the lastname
                lastnames[i] = names[0];
            } else if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_lastnoun.name())) {
                // last noun is the lastname
                lastnames[i] = names[names.length - 1];
            } else if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_exludes_firstnoun.name())) {
                // A name of one word has nothing after its first noun, so its entry is left null.
                if(!(names.length <=1)){
                    StringBuilder fullnames = new StringBuilder();
                    for (int ii = 1; ii <= (names.length - 1); ii++) {
                        // Joins words 1 to the end with single spaces, so "Jean Claude Van Damme"
                        // yields "Claude Van Damme".
                        fullnames.append(fullnames.toString().isEmpty() ? names[ii] : " " + names[ii]);
                    }
                    lastnames[i] = fullnames.toString();
                }
            }
        }
        return lastnames;
    }

}
