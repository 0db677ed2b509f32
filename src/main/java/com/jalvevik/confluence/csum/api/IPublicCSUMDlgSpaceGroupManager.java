package com.jalvevik.confluence.csum.api;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;

import java.util.List;

/**
 *
 * Interface for the manager of the Confluence Space and DLG Groups.
 *
 */
public interface IPublicCSUMDlgSpaceGroupManager {

    /**
     * Add users to DLG Group.
     * @param fSpacePage           The space page.
     * @param dlg                  The dlg.
     * @param users                The users.
     * @param pImportViaGroups     Groups whose members are added too.
     * @return  JSONAddUserResultBean
     * @throws AuthorizationException       Authorization exception
     * @throws EntityException              Entity exception
     * @throws DuplicateException           Duplicate Exception
     * @throws GroupActionNotPermittedException group action not permitted exception.
     */
    JSONAddUserResultBean[] addUsersToGroups(Space fSpacePage,
                                             String dlg,
                                             String users,
                                             String pImportViaGroups)
            throws AuthorizationException, EntityException, DuplicateException, GroupActionNotPermittedException;

    /**
     * Remove Users from Dlgroup.
     * @param pGroupName    The group name.
     * @param users         The users.
     * @param pMembershipGroups  Groups whose members are removed too.
     * @param pSpaceKey     The Space key.
     * @return  List of strings
     * @throws RemoveAllUsersException       : Remove all users exception
     * @throws AuthorizationException           : Authorization exception
     * @throws DuplicateException           : Duplicate exception
     * @throws EntityException              : Entity exception
     * @throws GroupActionNotPermittedException Group action not permitted exception.
     */
    List<String> removeUsersSpaceDlgGroups(String pGroupName,
                                           String users,
                                           String pMembershipGroups,
                                           String pSpaceKey)
            throws RemoveAllUsersException,
                   EntityException,
                   AuthorizationException,
                   DuplicateException,
                   GroupActionNotPermittedException;
}
