package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.user.ConfluenceUser;

/**
 * A long-running search that is polled through getStatus, getFoundCount and getProcessed. launch
 * reports whether the run started, and stop only signals it.
 */
public interface IBadGroupNameFinder {

    /**
     * retrieves status of finder
     * @return OpStatus
     */
    public OpStatus getStatus();

    /**
     * @return number found
     */
    public int getFoundCount();

    /**
     * @return number processed i.e. inspected
     */
    public int getProcessed();

    /**
     * Starts the search for bad group names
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
     * if end was unsuccessful, there will be an error
     * @return error if any
     */
    public String getError();

    /**
     * @return the user who launched the process
     */
    public ConfluenceUser getInitiatingUser();

}
