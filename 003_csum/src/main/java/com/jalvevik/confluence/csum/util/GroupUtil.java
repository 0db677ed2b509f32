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

    private static final int MINUS_ONE = -1;

    @Autowired
    public GroupUtil(@ComponentImport GroupManager groupManager,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport UserManager userManager) {
        fGroupManager = groupManager;
        fI18n = i18nResolver;
        fUserManager = userManager;
    }

    /**
     * Gets full count of users in given group
     *
     * @throws EntityException
     */
    public int getTotalGroupMembersCount(String groupName) throws EntityException {
        int ret = 0;

        Group group = fGroupManager.getGroup(groupName);

        Pager<String> membersPager = fGroupManager.getMemberNames(group);

        if (!membersPager.isEmpty()) {
            boolean notLastPage = true;
            do {
                List<String> currentMemberPage = membersPager.getCurrentPage();
                if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
                    ret += currentMemberPage.size();
                }

                if (membersPager.onLastPage()) {
                    notLastPage = false; // bail
                } else {
                    membersPager.nextPage();
                }
            } while (notLastPage);
        }

        return ret;
    }


    public int getFilteredGroupMembersCount(String groupName, String searchVal) throws EntityException {
        int ret = 0;

        Group group = fGroupManager.getGroup(groupName);

        Pager<String> membersPager = fGroupManager.getMemberNames(group);

        if (!membersPager.isEmpty()) {
            boolean notLastPage = true;
            do {
                List<String> currentMemberPage = membersPager.getCurrentPage();
                if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
                    final int totalOnPage;
                    if(searchVal != null && !searchVal.isEmpty()) {
                        totalOnPage = getFilterMemberPageCount(currentMemberPage, searchVal);
                    } else {
                        totalOnPage = currentMemberPage.size();
                    }
                    ret += totalOnPage;
                }

                if (membersPager.onLastPage()) {
                    notLastPage = false; // bail
                } else {
                    membersPager.nextPage();
                }
            } while (notLastPage);
        }

        return ret;
    }

    public int getFilterMemberPageCount(final List<String> memberPage, final String searchVal) throws EntityException {
        int ret = 0;
        for (String member : memberPage) {
            User aUser = fUserManager.getUser(member);
            String userName = aUser.getName();
            final String lowerCaseSearchVal = searchVal.toLowerCase();
            if(!searchVal.equals("")){
                if((userName != null && userName.toLowerCase().contains(lowerCaseSearchVal))
                        || (aUser.getEmail() != null && aUser.getEmail().toLowerCase().contains(lowerCaseSearchVal))
                        || (aUser.getFullName() != null && aUser.getFullName().toLowerCase().contains(lowerCaseSearchVal))){
                    ret++;
                }
            } else {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Gets a list of paged users from a given group
     * @param groupName
     * @param offset
     * @param maxRows
     * @param searchVal
     * @return list of paged users in group
     * @throws EntityException
     */
    public List<User> getPagedGroupMembers(String groupName, int offset, int maxRows, final String searchVal)
            throws EntityException {
        List<User> memberList = new ArrayList<>();
        List<String> allMembers = new ArrayList<>();

        Group group = fGroupManager.getGroup(groupName);

        if (group == null) {
            throw new EntityMissingException(fI18n.getText("error.group.not.found") + ": " + groupName);
        }
        Pager<String> membersPager = fGroupManager.getMemberNames(group);

        if (!membersPager.isEmpty()) {
            boolean notLastPage = true;
            do {
                List<String> currentMemberPage = membersPager.getCurrentPage();
                if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
                    allMembers.addAll(currentMemberPage);
                }

                if (membersPager.onLastPage()) {
                    notLastPage = false; // bail
                } else {
                    membersPager.nextPage();
                }
            } while (notLastPage);
            addUsersToList(allMembers, memberList, offset, maxRows, searchVal);
        }

        return memberList;
    }

    /**
     * Gets a full list of users for a given group
     *
     * @throws EntityException
     */
    public List<User> getGroupMembers(String groupName) throws EntityException {
        List<User> memberList = new ArrayList<>();

        Group group = fGroupManager.getGroup(groupName);

        if (group == null) {
            throw new EntityMissingException(fI18n.getText("error.group.not.found") + ": " + groupName);
        }
        Pager<String> membersPager = fGroupManager.getMemberNames(group);

        if (!membersPager.isEmpty()) {
            boolean notLastPage = true;
            do {
                List<String> currentMemberPage = membersPager.getCurrentPage();
                if (currentMemberPage != null && !currentMemberPage.isEmpty()) {
                    addUsersToList(currentMemberPage, memberList, MINUS_ONE, MINUS_ONE, null);
                }

                if (membersPager.onLastPage()) {
                    notLastPage = false; // bail
                } else {
                    membersPager.nextPage();
                }
            } while (notLastPage);
        }

        return memberList;
    }

    /**
     * Add a user to the master group user list with respect for pagination
     * @param currentMemberPage
     * @param memberList
     * @param offset
     * @param maxRows
     * @param searchVal
     * @throws EntityException
     */
    private void addUsersToList(final List<String> currentMemberPage, List<User> memberList, final int offset,
            final int maxRows, final String searchVal) throws EntityException {
        if (offset < 0 || maxRows < 0) { //Catch when offset & maxRows are both -1 (a full list is being retrieved)
            for (String member: currentMemberPage) {
                User aUser = fUserManager.getUser(member);
                memberList.add(aUser);
            }
        } else {
            int count = 0;
            for (int i = 0; i < currentMemberPage.size(); i++) {
                if(searchVal != null) {
                    final String lowerCaseSearchVal = searchVal.toLowerCase();
                    if(count < maxRows && i + offset < currentMemberPage.size()) {
                        User aUser = fUserManager.getUser(currentMemberPage.get(i + offset));
                        String userName = null;
                        String userEmail = null;
                        String userFullName = null;
                        if (aUser.getName() != null && !aUser.getName().isEmpty()) {
                            userName = aUser.getName().toLowerCase();
                            if (userName.contains(lowerCaseSearchVal)) {
                                memberList.add(aUser);
                                count++;
                                continue;
                            }
                        }
                        if (aUser.getEmail() != null && !aUser.getEmail().isEmpty()) {
                            userEmail = aUser.getEmail().toLowerCase();
                            if (userEmail.contains(lowerCaseSearchVal)) {
                                memberList.add(aUser);
                                count++;
                                continue;
                            }
                        }
                        if (aUser.getFullName() != null && !aUser.getFullName().isEmpty()) {
                            userFullName = aUser.getFullName().toLowerCase();
                            if (userFullName.contains(lowerCaseSearchVal)) {
                                memberList.add(aUser);
                                count++;
                            }
                        }
                    }
                } else {
                    if(count < maxRows && i + offset < currentMemberPage.size()){
                        User aUser = fUserManager.getUser(currentMemberPage.get(i + offset));
                        memberList.add(aUser);
                        count++;
                    }
                }
            }
        }
    }

    /**
     * This get the group filter lozenge that is shown underneath the username. The filter lozenge is determined by the
     * group filter configured in the admin screen.
     * @param groupMember
     * @param gm
     * @param cacheManager
     * @return the filter group name, "all filter groups", or "false" when no tag is shown
     * @throws EntityException
     */
    public String getGroupFilteredLoz(User groupMember, GroupManager gm, ICSUMCacheManager cacheManager) throws EntityException {

        String filterLozenge = "false"; // don't add tag
        String groupFiltersCsv = cacheManager.getGroupFilter();

        if (groupFiltersCsv != null && !groupFiltersCsv.isEmpty() && !groupFiltersCsv.equalsIgnoreCase("none")) {
            boolean filterBehavior = cacheManager.getGroupFilterBehavior();
            String[] groupFilters = groupFiltersCsv.split(",");
            if (filterBehavior) { // include behavior - only shows users that are in the filter list
                for (String groupFilter : groupFilters) {
                    Group group = gm.getGroup(groupFilter);

                    if (group != null && !gm.hasMembership(group, groupMember)) { // a match - if true not in group
                        filterLozenge = groupFilter; // add tag - display the group name as the tag value
                        break;
                    }
                }
            } else { // exclude behavior - only show people not in the filter list
                int count = 0;
                for (String groupFilter : groupFilters) {
                    Group group = gm.getGroup(groupFilter);

                    if (group != null && gm.hasMembership(group, groupMember)) { // a match
                        count++;
                    }
                }

                if (count == 0) {
                    // no membership found for all checked groups
                    filterLozenge = "all filter groups";
                }
            }
        }

        return filterLozenge;
    }

    /**
     * Method to try to figure out first/last name in order to sort by these, not in library
     * TODO, probably can be improved if you wish, users must input a name and can be
     *  First Last
     *  Last, First M
     *  Last, Honorific First Last-middle (honorific really middle)
     *  Middle First Last
     *  etc.
     *
     * @param users
     * @param fullNameFormat
     * @return last names in the same order as the given users
     */
    public String[] getLastNames(final User[] users, final String fullNameFormat) {
        String[] lastnames = new String[users.length];

        for (int i = 0; i < users.length; i++) {
            User user = users[i];
            String fullname = user.getFullName();
            if (fullname != null) {
                // first clean the name
                fullname = fullname.replace(",", " ");
                fullname = fullname.replace("  ", " ");
                String names[] = fullname.split(" ");

                if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_firstnoun.name())) {
                    lastnames[i] = names[0];
                } else if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_lastnoun.name())) {
                    lastnames[i] = names[names.length - 1];
                } else if (fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.lastname_exludes_firstnoun.name()) && names.length > 1) {
                    StringBuilder fullnames = new StringBuilder();
                    for (int ii = 1; ii <= names.length-1; ii++) {
                        fullnames.append(fullnames.toString().isEmpty() ? names[ii] : " " + names[ii]);
                    }
                    lastnames[i] = fullnames.toString();
                }
            }
        }

        return lastnames;
    }
}
