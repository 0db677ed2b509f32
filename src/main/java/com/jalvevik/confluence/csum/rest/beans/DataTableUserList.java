/*
 * Builds a six-column user grid from an array of users: full name, last name, username, email,
 * deactivated flag and filter lozenge. The cached configuration decides whether GroupUtil computes
 * last names. GroupUtil also supplies each row's lozenge, using the GroupManager and the cache
 * manager. The first constructor drops null users and leaves the paging counters at 0, while the
 * second maps users one to one and stores the draw and record counts.
 */
package com.jalvevik.confluence.csum.rest.beans;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.jalvevik.confluence.csum.api.beans.ConfigBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;
import com.jalvevik.confluence.csum.util.GroupUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class DataTableUserList {

    private String[][] data;
    private int recordsTotal;
    private int draw;
    private int recordsFiltered;

    public DataTableUserList(User[] groupMembers, UserAccessor userAccessor, GroupManager gm, ICSUMCacheManager cacheManager, GroupUtil groupUtil) throws EntityException {
        // null members are skipped, so the rows are collected first
        List<String[]> rawList = new ArrayList<>();
        // A missing cached config, a missing format or the format none each skip the last-name
        // lookup. The fallback is a fresh array of nulls sized to the input, so lastnames[i] stays
        // in range and the column holds null.
        ICSUMCachedConfig cachedConfig = cacheManager.getCachedConfig();
        String fullNameFormat = cachedConfig != null ? cachedConfig.getFullNameFormat() : null;
        String[] lastnames = fullNameFormat != null && !fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.none.name()) ?
                             groupUtil.getLastNames(groupMembers, fullNameFormat) : new String[groupMembers.length];
        for (int i = 0; i < groupMembers.length; i++) {
            String filterLozenge = groupUtil.getGroupFilteredLoz(groupMembers[i], gm, cacheManager);
            User groupMember = groupMembers[i];
            if (groupMember != null) {
                String fullName = groupMember.getFullName();
                // lastnames is indexed by the original position i, not by the number of kept rows,
                // so dropped null entries do not shift names; with members [a, null, b], b's row
                // reads lastnames[2].
                String lastName = lastnames[i];
                String name = groupMember.getName();
                // String.valueOf turns a null email into the text null rather than a null cell,
                // and the deactivated flag likewise becomes the text true or false.
                String email = String.valueOf(groupMember.getEmail());
                String isDeactivated = String.valueOf(userAccessor.isDeactivated(name));
                rawList.add(new String[]{ fullName, lastName, name, email, isDeactivated, filterLozenge });
            }
        }
        // Sizing the array from rawList after the loop gives exactly the kept rows; for example,
        // three members with one null give two rows.
        this.data = new String[rawList.size()][];
        rawList.toArray(this.data);
    }

    /**
     * In the paged form every entry is dereferenced, so groupMembers must contain no null, and row
     * i always matches member i. Here the arguments take total before filtered.
     */
    public DataTableUserList(User[] groupMembers, UserAccessor userAccessor, GroupManager gm, ICSUMCacheManager cacheManager, GroupUtil groupUtil, int currentDraw, int totalRecords, int filteredRecords) throws EntityException {
        this.data = new String[groupMembers.length][];
        ICSUMCachedConfig cachedConfig = cacheManager.getCachedConfig();
        String fullNameFormat = cachedConfig != null ? cachedConfig.getFullNameFormat() : null;
        String[] lastnames = fullNameFormat != null && !fullNameFormat.equals(ConfigBean.FULL_NAME_FORMAT.none.name()) ?
                             groupUtil.getLastNames(groupMembers, fullNameFormat) : new String[groupMembers.length];
        for (int i = 0; i < groupMembers.length; i++) {
            String filterLozenge = groupUtil.getGroupFilteredLoz(groupMembers[i], gm, cacheManager);
            this.data[i] = new String[] { groupMembers[i].getFullName(), lastnames[i], groupMembers[i].getName(),
                                          String.valueOf(groupMembers[i].getEmail()),
                                          String.valueOf(userAccessor.isDeactivated(groupMembers[i].getName())),
                                          filterLozenge};
        }
        this.draw = currentDraw;
        this.recordsFiltered = filteredRecords;
        this.recordsTotal = totalRecords;
    }

    public String[][] getData() {
        return data;
    }

    public void setData(String[][] data) {
        this.data = data;
    }
    public int getRecordsTotal() {
        return recordsTotal;
    }
    public void setRecordsTotal(int rows) {
        recordsTotal = rows;
    }
    public int getRecordsFiltered() {
        return recordsFiltered;
    }
    public void setRecordsFiltered(int rows) {
        recordsFiltered = rows;
    }
    public int getDraw() {
        return draw;
    }
    public void setDraw(int draw) {
        this.draw = draw;
    }
}
