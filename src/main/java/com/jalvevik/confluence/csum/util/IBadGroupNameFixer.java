package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.user.ConfluenceUser;

/**
 * A long-running repair that is polled through getStatus, getFixedCount and getInitialCount.
 * launch reports whether the run started, and stop only signals it.
 */
public interface IBadGroupNameFixer {

    /**
     * retrieves status of fixer
     * @return OpStatus
     */
    public OpStatus getStatus();

    /**
     * @return number of groups fixed
     */
    public int getFixedCount();

    /**
     * Starts fixing bad group names
     *
     * @param user - the user running the process
     *
     * @return outcome of launch
     */
    public ToolRequest launch(ConfluenceUser user);

    /**
     * signal the process to stop
     */
    public void stop();

    /**
     * @return the initial count
     */
    public int getInitialCount();

    /**
     * if end was unsuccessful, there will be an error
     * @return error if any
     */
    public String getError();

    /**
     * @return the user who launched the process
     */
    public ConfluenceUser getInitiatingUser();

}
