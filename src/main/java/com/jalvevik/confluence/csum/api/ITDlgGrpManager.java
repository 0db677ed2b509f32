package com.jalvevik.confluence.csum.api;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;

/**
 * 
 * Interface to the DLG Manager.
 * 
 *
 */
public interface ITDlgGrpManager {
	/**
	 * Gets list of Dialog groups installed.
	 * @return DlgGroupBean[]		The dialog group beans
	 */
	DlgGroupBean[] getDlgGroups();

	/**
	 * Creates a dialog group.
	 * @param name					The name of the group to create.
	 * @return DlgGroupBean			The group created.
	 */
	DlgGroupBean createDlgGroup(String name);

	/**
	 * Checks if group is a DLG group.
	 * @param name						The name of the group to check.
	 * @return	true: if this is a DLG Group and the current user can manage it. False otherwise.
	 * @throws DuplicateException		In case of duplicate record id. (unlikely)
	 */
	boolean isDlgGroup(final String name) throws DuplicateException;

	/**
	 * Deletes a DLG group.
	 * @param pId					The Id of the group to delete
	 * @return boolean				True if deleted, False otherwise
	 */
	boolean deleteDlgGroup(int pId);

	/**
	 * Authorizes users and groups for a DLG group.
	 * @param pDlgGroups			The groups to add the entities to
	 * @param pUsers				The users to authorize
	 * @param pGroups				The groups to authorize
	 * @return boolean				True if entities added, false otherwise
	 * @throws DuplicateException	Duplicate exception
	 * @throws EntityException		Entity exception
	 */
	boolean authorizeUsersAndGroups(final String[] pDlgGroups, final String pUsers, final String pGroups)
			throws DuplicateException,
				   EntityException;

	/**
	 * Checks if the user name passed in can manage the DLG group name passed in
	 * @param pUser					The user name
	 * @param pDlgGroupName			The dlg group name
	 * @return boolean				True if the user can, false otherwise.
	 * @throws DuplicateException	Duplicate exception
	 */
	boolean canManageGroup(final String pUser, final String pDlgGroupName) throws DuplicateException;

	/**
	 * Removes a user from a DLG Group
	 * @param pDlgGroup				The group to remove the entity from
	 * @param pGroups				The groups to remove from the group.
	 * @param pUsers				The users to remove from the group.
	 * @return boolean				True of the entity was removed, false otherwise 
	 */
	boolean deauthorizeUsersAndGroups(final String pDlgGroup, final String pGroups, final String pUsers);

	/**
	 * Gets a DLG Group based on its name
	 * @param pName					The group name 
	 * @return DlgGroupBean			The group bean
	 * @throws DuplicateException	Duplicate exception
	 */
	DlgGroupBean getDlgGroup(String pName) throws DuplicateException;

	/**
	 * Delete all groups and users (If there are any installed).
	 */
	void delAllAuthGroupsAndUsersFromDb();

	/**
	 * Add a specified user to a DLG Group
	 * @param pSpace				The current Space
	 * @param pDlgGrpName			The dlg group name
	 * @param pName					The user name
	 * @throws EntityException				Entity exception
	 * @throws AuthorizationException		Authorization exception
	 */
	void addUserToDlgGroup(Space pSpace, String pDlgGrpName, String pName)
			throws EntityException, AuthorizationException;

	/**
	 * Removes a user from a DLG Group
	 * @param pRemoteUser						The remote user
	 * @param pDlgGrpName						The group name
	 * @param pName								The user name
	 * @param pSpacePage						The space page 
	 * @throws EntityException					Entity exception
	 * @throws RemoveAllUsersException			Remove all users exception
	 * @throws AuthorizationException			Authorization exception
	 */
	void removeUserFromDlgGroup(String pRemoteUser, String pDlgGrpName, String pName, Space pSpacePage)
			throws EntityException, RemoveAllUsersException, AuthorizationException;

	/**
	 * Rebuilds authorisation cache.
	 */
	void rebuildAuthUserCache();

	/**
	 * Gets dialog group authent users in data table format.
	 * @param pDlg					The dialog group.
	 * @return String[][]			Array of objects.
	 */
	String[][] getAuthUsersInDatatableFormat(DlgGroupBean pDlg);

}
