package com.jalvevik.confluence.csum.api;

/**
 * Manager to perform the clones.
 * 
 *
 */
public interface ITCloneManager {
	
	/**
	 * Clone Groups.
	 * @param pSrcSpace			Space to clone from
	 * @param pTgtSpaceKey		Space to clone to
	 * @param pSpaceGroup		The SpaceGroup to copy
	 * @param pIncludeDlgs		True if DLGs are included
	 * @return boolean			True if cloned successfully
	 */
	boolean cloneGroups(String pSrcSpace,
									 String pTgtSpaceKey,
									 String pSpaceGroup,
									 boolean pIncludeDlgs);
}
