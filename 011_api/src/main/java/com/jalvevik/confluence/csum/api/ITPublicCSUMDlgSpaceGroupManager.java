package com.jalvevik.confluence.csum.api;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;

import java.util.List;

/**
 * 
 * Interface for the manager of the Confluence Space and DLG Groups.
 * 
 *
 */
public interface ITPublicCSUMDlgSpaceGroupManager {

	/**
	 * Add users to DLG Group.
	 * @param fSpacePage			The space page.
	 * @param pDLGroupName			The dlg.
	 * @param pUsersCSV				The users.
	 * @param pReason				The reason.
	 * @return  JSONAddUserResultBean
	 * @throws AuthorizationException		Authorization exception
	 * @throws EntityException				Entity exception
	 * @throws DuplicateException			Duplicate Exception
	 * @throws GroupActionNotPermittedException Group action not permitted exception.
	 */
	JSONAddUserResultBean[] addUsersToGroups(Space fSpacePage,
							 String pDLGroupName,
							 String pUsersCSV,
							 String pReason) 
					 throws AuthorizationException, 
					 		EntityException, 
					 		DuplicateException,
					 		GroupActionNotPermittedException;

	/**
	 * Remove Users from Dlgroup.
	 * @param pSpaceKey		The Space key.
	 * @param pDLGroupName	The group name.
	 * @param pUsersCSV		The users.
	 * @param pReason		The reason.
	 * @return	List of strings
	 * @throws RemoveAllUsersException		: Remove all users exception
	 * @throws AuthorizationException			: Authorization exception
	 * @throws DuplicateException			: Duplicate exception
	 * @throws EntityException				: Entity exception
	 * @throws GroupActionNotPermittedException Group action not permitted exception.
	 */
	List<String> removeUsersSpaceDlgGroups(String pSpaceKey,
							  String pDLGroupName,
							  String pUsersCSV,
							  String pReason) 
			                  throws RemoveAllUsersException, 
			                  		 EntityException, 
			                  		 AuthorizationException, 
			                  		 DuplicateException, 
			                  		 GroupActionNotPermittedException;
	

}
