package com.jalvevik.confluence.csum.api;

/**
 * Manager to perform the clones.
 * 
 *
 */
public interface ITCloneManager {
	
	/**
	 * Clone Groups.
	 * @param pTgtSpaceKey		Space to clone to
	 * @param pSrcSpaceKey		Space to clone from
	 * @param pSpaceGroupsCsv	Comma separated list of the SpaceGroups to copy
	 * @param pCloneUsers		True if the group members are cloned too
	 * @return boolean			True if cloned successfully
	 */
	boolean cloneGroups(String pTgtSpaceKey,
									 String pSrcSpaceKey,
									 String pSpaceGroupsCsv,
									 boolean pCloneUsers);
}
