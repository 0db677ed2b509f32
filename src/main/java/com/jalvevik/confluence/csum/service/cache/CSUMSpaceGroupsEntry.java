/*
 * Caches the names of the groups tied to one space and serves them whole or a page at a time. The
 * list constructor turns Group objects into names and lowercases the key, while the array
 * constructor stores both key and array exactly as given.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.atlassian.user.Group;

import java.util.List;

public class CSUMSpaceGroupsEntry
  implements ICachedSpaceGroups
{
  private String spaceKey;
  private String[] spaceGroups;

  public CSUMSpaceGroupsEntry(String spaceKey, List<Group> groups)
  {
    // Throws NullPointerException for a null key; the array constructor neither lowercases nor
    // checks its key.
    this.spaceKey = spaceKey.toLowerCase();
    // A null list leaves spaceGroups null, and getPagedSpaceGroups then returns an empty array.
    if (groups != null) {
      this.spaceGroups = new String[groups.size()];
      int i = 0;
      for (Group grp : groups) {
        this.spaceGroups[(i++)] = grp.getName();
      }
    }
  }

  public CSUMSpaceGroupsEntry(String spaceKey, String[] updatedGroups) {
    this.spaceKey = spaceKey;
    this.spaceGroups = updatedGroups;
  }

  public String getSpaceKey()
  {
    return this.spaceKey;
  }

  public String[] getSpaceGroups()
  {
    return this.spaceGroups;
  }

  public String[] getPagedSpaceGroups(int maxGroupRetrieval, int offset)
  {
    // A negative maxGroupRetrieval throws NegativeArraySizeException here, and a negative offset
    // makes the read below throw ArrayIndexOutOfBoundsException.
    String[] foundGroups = new String[maxGroupRetrieval];

    int count = 0;
    // Matches fill slots from index 0 without gaps, because once offset + i passes the end every
    // later i does too. For five groups, offset 4 and max 3: i = 0 copies index 4, then i = 1 and
    // i = 2 fall past the end, so count is 1.
    for (int i = 0; i < maxGroupRetrieval; i++) {
      if (this.spaceGroups != null && offset + i < this.spaceGroups.length) {
        foundGroups[i] = this.spaceGroups[(offset + i)];
        count++;
      }
    }

    // Trims the result to the found count so callers never see trailing null slots; an offset at
    // or past the end gives an empty array.
    String[] ret = new String[count];
    System.arraycopy(foundGroups, 0, ret, 0, count);
    return ret;
  }

  public void setSpaceGroups(String[] spaceGroups) {
    this.spaceGroups = spaceGroups;
  }
}
