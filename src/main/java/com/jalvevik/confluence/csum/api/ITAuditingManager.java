package com.jalvevik.confluence.csum.api;

import com.atlassian.confluence.spaces.Space;

/**
 * Auditing manager interface.
 * 
 *
 */
public interface ITAuditingManager {
    
    /**
     * Get number of audit events for a Space.
     * @param pSpace The space
     * @return int number of audit events for a space.
     */
    int getNumberOfAuditEventsForSpace(Space pSpace);
    
    /**
     * Create an audit entity for a Space.
     * @param pSpace The space
     */
    void createAuditEntityForSpace(Space pSpace);
    
    /**
     * Create an audit entity for the old data in a space.
     * @param pSpace The space
     */
     void createOldAuditEntityForSpace(Space pSpace);
    
     /**
      * Delete all audit entities.
      */
    void deleteAllAuditEntities();
    
    /**
     * Delete old space audit history for a space.
     * @param pSpace       The space
     */
    void attemptDeleteOldSpaceAuditHistory(Space pSpace);
    
    /**
     * Gets latest audit status for a space.
     * @param pSpace        The space
     * @return  String
     */
    String getLatestAuditStatusForSpace(Space pSpace);

}
