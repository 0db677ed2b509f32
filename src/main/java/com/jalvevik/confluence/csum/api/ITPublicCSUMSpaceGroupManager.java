package com.jalvevik.confluence.csum.api;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;

import io.atlassian.fugue.Pair;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * 
 * Interface for manager of the API to the manager for Space user managed groups (SpaceGroups).
 * 
 *
 */
public interface ITPublicCSUMSpaceGroupManager {
	 /**
	  * Create a new space group.
	  * @param pSpacePage		The space
	  * @param pGroupName		The group name.    
	  * @return	Group			The group 
	  * @throws AuthorizationException	Authorization exception
	  * @throws GroupActionNotPermittedException Group action not permitted exception.
	  * @throws DuplicateException				Duplicate exception
	  * @throws EntityException					Entity exception
	  */
	Group createSpaceGroup(Space pSpacePage,
			 			   String pGroupName) 
					   throws AuthorizationException,
					   		  GroupActionNotPermittedException,
					   		  DuplicateException,
					   		  EntityException;
	
	/**
	 * Deletes a space group.
	 * @param pSpacePage		The space
	 * @param pGroupName		The group name.  
	 * @return	boolean			True if group was deleted.
	 * @throws AuthorizationException	Authorization exception.
	 * @throws SpaceGroupPatternMismatchException		Space group pattern mismatch exception.
	 * @throws GroupActionNotPermittedException			Group action not permitted exception
	 * @throws EntityException							Entity exception
	 * @throws DuplicateException						Duplicate Exception.
	 */
	boolean deleteSpaceGroup(Space pSpacePage,
			 				 String pGroupName) 
			 throws AuthorizationException,
	                SpaceGroupPatternMismatchException,
	                GroupActionNotPermittedException,
	                EntityException,
	                DuplicateException;

	/**
	 * Adds users to a Space user managed group (Space Group)
	 * @param pSpacePage	The Space
	 * @param pGroupName	The group name
	 * @param pUsersCSV		Comma/Semicolon or Pipe (|) separated list of users or groups to be added to the Space group
	 * @param pImportViaGroups	Comma separated list of groups whose members are added too
	 * @return	Pair
	 * @throws AuthorizationException					Authorization exception
	 * @throws EntityException							Entity exception
	 * @throws SpaceGroupPatternMismatchException		Spacegroup pattern mismatch exception
	 * @throws DuplicateException						Duplicate Exception
	 * @throws GroupActionNotPermittedException			Group action not permitted exception.
	 */
	Pair<List<String>, List<String>> addUsersToGroups(Space pSpacePage, 
										  String pGroupName, 
										  String pUsersCSV,
										  String pImportViaGroups)
					throws AuthorizationException, 
						   EntityException, 
						   SpaceGroupPatternMismatchException,
						   DuplicateException,
						   GroupActionNotPermittedException;

	/**
	 * Removes users from a group.
	 * @param pSpacePage	The space
	 * @param pGroupName	The group name.
	 * @param pUsernamesCSV		Comma/Semicolon or pipe (|) separated list of usernames to be removed from the group
	 * @param pMembershipGroupsCsv	Comma separated list of groups whose members are removed from the group too
	 * @throws AuthorizationException		Authorisation exception.
	 * @throws SpaceGroupPatternMismatchException	Spacegroup pattern mismatch exception.
	 * @throws EntityException						Entity exception
	 * @throws GroupActionNotPermittedException		The group action not permitted exception.
	 * @throws DuplicateException					Duplicate exception.
	 */
	void removeGroupMembers(final Space pSpacePage,
							final @Nonnull String pGroupName,							
							final String pUsernamesCSV,
							final String pMembershipGroupsCsv) 
	throws AuthorizationException,
		   SpaceGroupPatternMismatchException,
		   EntityException,
		   GroupActionNotPermittedException,
		   DuplicateException;
	
	

	
}
