package com.jalvevik.confluence.csum.api;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.impl.EntityMissingException;

import io.atlassian.fugue.Pair;

import java.util.List;
import java.util.Map;

/**
 * Interface to SpaceGroup Util
 *
 */
public interface ITSpaceGroupUtil {

	/**
	 * Create a group.
	 * @param pSpace			The Space
	 * @param pGroupName		The Group name
	 * @return Group			The Group created or null if it couldn't be created
	 * @throws AuthorizationException
	 * @throws DuplicateException
	 * @throws GroupActionNotPermittedException
	 *             Throws if the group name hits something like the JIRA
	 *             auto group (jira-users)
	 */
	Group createGroup(Space pSpace, String pGroupName) 
			throws AuthorizationException, 
				   DuplicateException,
				   GroupActionNotPermittedException,
				   EntityException;

	/** 
	 * Get a space for a  given group name
	 * @param pGroupName		The Group name
	 * @return Space			The space
	 */
	Space getSpaceForGroup(String pGroupName);

	/**
	 * Checks if a SpaceGroup name is valid
	 * @param pSpace has the needed configuration.
	 *
	 * @param aUserGroupName The echoed back user entered SpaceGroup name.
	 *
	 * @return True iff the provided group name is valid (i.e. can be used to
	 *         create a new group.
	 *
	 */
	 boolean isSpaceGroup(Space pSpace, final String aUserGroupName);
	/**
	 * Check if group name is a valid group name after renaming.
	 *
	 * @param pSpace The space
	 * @param aUserGroupName The group name
	 * @return True iff the provided string is valid
	 *
	 */
	boolean validateRenameGroup(Space pSpace, final String aUserGroupName);

	/**
	 * Delete a group
	 * @param pSpace			The Space
	 * @param pGroupName		The group name
	 * @return boolean 			Flag indicating whether group was deleted or not
	 * @throws EntityMissingException		Entity missing exception
	 * @throws GroupActionNotPermittedException Group action not permitted exception.
	 * @throws SpaceGroupPatternMismatchException  Pattern mismatch exception
	 * @throws AuthorizationException
	 */
	boolean deleteGroup(Space pSpace, String pGroupName) 
			throws EntityMissingException, 
				   GroupActionNotPermittedException, 
				   SpaceGroupPatternMismatchException, 
				   AuthorizationException;

	/**
	 * Add users to a group.
	 * @param pSpace		The Space
	 * @param pGroupName		The group name
	 * @param pUsersCSV			The users to add to the group
	 * @return Pair<Map<String,String>,Map<String,String>>	A map of errors
	 * @throws EntityMissingException		Entity missing exception
	 * @throws SpaceGroupPatternMismatchException  Pattern mismatch exception
	 * @throws AuthorizationException
	 */
	Pair<Map<String, String>, Map<String, String>> addUsersToGroups(Space pSpace, 
					String pGroupName, 
					String pUsersCSV) 
										 	 throws EntityMissingException,
													AuthorizationException,
													SpaceGroupPatternMismatchException;

	/**
	 * Remove a user from a group
	 * @param pSpace		The Space
	 * @param pGroupName		The group name
	 * @param pUsername			The user name
	 * @throws EntityException				Entity exception
	 * @throws SpaceGroupPatternMismatchException  Pattern mismatch exception
	 * @throws AuthorizationException
	 */
	void removeUserFromGroup(Space pSpace, String pGroupName, final String pUsername)
			throws EntityException, SpaceGroupPatternMismatchException, AuthorizationException;

	 /**
	  * Get Full group name from property name
	  * @param pSpace		The Space
	  * @param pGroup		The group name
	  * @return String		The full group name (prefix + group name)
	  */
	String getFullGroupName(Space pSpace, String pGroup);

	/**
	 * Get space group members
	 * @param aSpace		The Space
	 * @param pGroupName	The group name
	 * @return List<User>	A List of User objects
	 * @throws AuthorizationException
	 * @throws EntityException				Entity exception
	 * @throws SpaceGroupPatternMismatchException  Pattern mismatch exception
	 */
	List<User> getGroupMembers(Space aSpace, String pGroupName) 
			throws AuthorizationException, 
				   EntityException, 
				   SpaceGroupPatternMismatchException;
	
	/**
	 * Get the space groups from a cache for a Space
	 * @param pSpace					The Space
	 * @return String[]					Array of Space group names.
	 * @throws AuthorizationException	Authorisation exception
	 */
	String[] getSpaceGroupsFromCache(Space pSpace) throws AuthorizationException;

	/** 
	 * Refresh the SpaceGroup cache for a given Space
	 * @param pSpace					The Space
	 * @return String[]					Array of Space group names
	 * @throws AuthorizationException	Authorisation exception
	 */
	String[] refreshSpaceGroupsCache(Space pSpace)
			throws AuthorizationException;
	
	/**
	 * Search the SpaceGroups cache.
	 * @param pSpace				The Space
	 * @param pQuery				The query.
	 * @return List<String>			List of SpaceGroups.
	 * @throws AuthorizationException		Authorisation exception
	 * @throws EntityException				Entity exception
	 */
	List<String> searchGroupCache(Space pSpace, String pQuery)
			throws AuthorizationException, EntityException;

}
