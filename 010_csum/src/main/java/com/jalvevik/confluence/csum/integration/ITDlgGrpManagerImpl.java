package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.ITDlgGrpManager;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.beans.AuthGroupBean;
import com.jalvevik.confluence.csum.api.beans.AuthUserBean;
import com.jalvevik.confluence.csum.api.beans.DlgGroupBean;
import com.jalvevik.confluence.csum.rest.beans.AuthCreateResult;
import com.jalvevik.confluence.csum.rest.beans.DataTableUserList;
import com.jalvevik.confluence.csum.util.DlgGroupManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Simple implementation of the integration services delegated group manager.
 */
@ExportAsService
@Component
public class ITDlgGrpManagerImpl implements ITDlgGrpManager {
    private static final Logger LOG = LoggerFactory.getLogger(ITDlgGrpManagerImpl.class);

    private final TransactionTemplate fTxTemplate;
    private final DlgGroupManager fDgm;
    private final GroupManager fGm;
    private final UserAccessor fUserAccessor;

    /**
     * Constructor.
     */
    @Autowired
    public ITDlgGrpManagerImpl(@ComponentImport TransactionTemplate txTemplate,
                               DlgGroupManager dlgGroupManager,
                               @ComponentImport GroupManager groupManager,
                               @ComponentImport UserAccessor userAccessor) {
        fTxTemplate = txTemplate;
        fDgm = dlgGroupManager;
        fGm = groupManager;
        fUserAccessor = userAccessor;
    }

    /**
     * Obtains collection of all delegated groups.
     *
     * @return all known delegation groups
     */
    public DlgGroupBean[] getDlgGroups() {
        List<DlgGroupBean> dlgGroupBeans = new ArrayList<>();
        DlgGroupBean[] groups = fDgm.getDlgGroups();

        // erase children
        for (DlgGroupBean group : groups) {
            // A fresh bean is built instead of returning the original, so only the entity id and
            // group name are carried over. Authorized users, authorized groups and every other
            // field stay at the bean's defaults.
            DlgGroupBean groupBean = new DlgGroupBean();
            groupBean.setDlgGroupEntityId(group.getDlgGroupEntityId());
            groupBean.setGroupName(group.getGroupName());

            dlgGroupBeans.add(groupBean);
        }

        // The result has exactly one entry per delegated group. With no delegated groups it is an
        // empty array rather than null.
        return dlgGroupBeans.toArray(new DlgGroupBean[0]);
    }

    /**
     * Creates a delegated group.
     *
     * @param groupName the group name
     * @return the created group or null
     */
    public DlgGroupBean createDlgGroup(final String groupName) {
        DlgGroupBean createdDlgGroupBean = null;

        // A null or empty name returns null without opening a transaction.
        if (StringUtils.isNotEmpty(groupName)) {
            createdDlgGroupBean = fTxTemplate.execute(() -> {
                DlgGroupBean createdGroup = null;

                Group group = null;

                try {
                    // A failed lookup is only logged and leaves group null. It is then treated
                    // like a missing group: nothing is created and null is returned.
                    group = fGm.getGroup(groupName);
                } catch (EntityException e) {
                    LOG.error("Could not get group: " + groupName, e);
                }

                // A delegated group is created only for an existing Confluence group. Permission
                // failures are logged and yield null instead of propagating.
                if (group != null) {
                    try {
                        createdGroup = fDgm.createDlgGroup(groupName);
                    } catch (GroupActionNotPermittedException | AuthorizationException e) {
                        LOG.error("Failed to create " + groupName, e);
                    }
                }

                return createdGroup;
            });
        }

        return createdDlgGroupBean;
    }

    /**
     * Checks if group is a delegation group.
     *
     * @param groupName the group to look for
     * @return true if found
     */
    public boolean isDlgGroup(String groupName) {
        boolean isDlg = false;

        // False is returned for an empty name and also after a lookup or duplicate error, so false
        // does not prove the group is not delegated.
        if (StringUtils.isNotEmpty(groupName)) {
            try {
                isDlg = fDgm.isDlgGroup(groupName);
            } catch (EntityException entityException) {
                LOG.error("EntityException when attempting to determine whether [" + groupName + "] is a delegated group.", entityException);
            } catch (DuplicateException duplicateException) {
                LOG.error("DuplicateException when attempting to determine whether [" + groupName + "] is a delegated group.", duplicateException);
            }
        }
        return isDlg;
    }

    /**
     * Deletes a dlg group.
     *
     * @param groupId the id of the delegated group
     * @return true if the group was deleted
     */
    public boolean deleteDlgGroup(int groupId) {
        boolean success = false;

        try {
            DlgGroupBean dlgGroup = fDgm.getDlgGroup(groupId);
            // An unknown id returns false without logging.
            if (dlgGroup != null) {
                success = fDgm.deleteDlgGroup(dlgGroup, "via-event-listener");
            }
        } catch (EntityException e) {
            LOG.error("Failed to get group with ID: " + groupId, e);
        }

        return success;
    }


    /**
     * Authorizes groups and users to the given dlg groups for space security;
     * both or either must be specified.
     *
     * @param dlgGroups array of delegated group names
     * @param users     the users to authorize
     * @param groups    the groups to authorize
     * @return true if at least one user or group was authorized
     * @throws DuplicateException if dlg groups have duplicates.
     * @throws EntityException    if a group lookup failed.
     */
    public boolean authorizeUsersAndGroups(final String[] dlgGroups, final String users, final String groups) throws DuplicateException, EntityException {
        // Checked exceptions cannot be thrown out of the transaction callback. They are returned
        // as Either.left and rethrown after execute. Because the callback returns normally,
        // authorizations already made for earlier names in the loop are kept.
        Either<Exception, Boolean> either = fTxTemplate.execute(() -> {
            boolean success = false;

            // A null array throws NullPointerException. An empty array returns false.
            for (String groupName : dlgGroups) {

                try {
                    DlgGroupBean group = fDgm.getDlgGroupBean(groupName);
                    if (group != null) {
                        int groupId = group.getDlgGroupEntityId();
                        // A name is skipped silently unless it has a delegated entry, an existing
                        // Confluence group, and an entity that still resolves by id.
                        if (fGm.getGroup(groupName) != null) {
                            if (fDgm.getDlgGroup(groupId) != null) {
                                // The callee takes groups before users, the reverse of this
                                // method's parameter order.
                                AuthCreateResult result = fDgm.authorizeUsersAndGroups(groupId, groups, users, null);
                                if (result.getUserAuthSuccesses() > 0 || result.getGroupAuthSuccesses() > 0) {
                                    success = true;
                                }
                            }
                        }
                    }

                } catch (DuplicateException | EntityException e) {
                    // The first failure ends the loop, so the remaining names are not processed.
                    return Either.left(e);
                }
            }

            return Either.right(success);
        });

        // Only the two caught types are ever wrapped, so a left result always ends in one of these
        // throws. The right value is read only otherwise.
        if (either.isLeft()) {
            Exception exception = either.left().get();
            if (exception instanceof DuplicateException) {
                throw (DuplicateException) exception;
            } else if (exception instanceof EntityException) {
                throw (EntityException) exception;
            }
        }

        return either.right().get();
    }

    /**
     * Unauthorize users and groups from Dlg Group.
     *
     * @param dlgGroupName            the delegated group name
     * @param authorizedGroupsString  the comma-delimited list of groups to be unauthorized
     * @param authorizedUsersString   the comma-delimited list of users to be unauthorized
     * @return true if successful
     */
    public boolean deauthorizeUsersAndGroups(String dlgGroupName, String authorizedGroupsString, String authorizedUsersString) {
        boolean success = false;

        try {
            if (StringUtils.isNotEmpty(dlgGroupName)) {
                DlgGroupBean group = fDgm.getDlgGroupBean(dlgGroupName);
                if (group != null) {
                    int groupId = group.getDlgGroupEntityId();
                    // Users come before groups here, the reverse of this method's parameters.
                    // Success means only that the delegated group was found, not that anyone was
                    // actually removed.
                    fDgm.deauthUsersAndGroups(groupId, authorizedUsersString, authorizedGroupsString, "");
                    success = true;
                }
            }
        } catch (EntityException entityException) {
            LOG.error("EntityException when attempting to unauthorize users and delegated groups from " + dlgGroupName, entityException);
        } catch (DuplicateException duplicateException) {
            LOG.error("DuplicateException when attempting to unauthorize users and delegated groups from " + dlgGroupName, duplicateException);
        }
        return success;
    }

    /**
     * Determines whether a user can manage a group.
     *
     * @param user     the Confluence username
     * @param dlgGroup the Confluence group name
     * @return true if user can manage group
     */
    public boolean canManageGroup(final String user, final String dlgGroup) {
        return fTxTemplate.execute(() -> {
            boolean success = false;

            try {
                DlgGroupBean dlgGroupBean = fDgm.getDlgGroupBean(dlgGroup);
                if (dlgGroupBean != null) {

                    // check whether user was authorized directly
                    List<AuthUserBean> authUsers = dlgGroupBean.getAuthUsers();
                    if (authUsers != null) {
                        for (AuthUserBean authUser : authUsers) {
                            // Usernames match case-insensitively. A null user never matches here.
                            if (authUser.getUserName().equalsIgnoreCase(user)) {
                                success = true;
                                break;
                            }
                        }
                    }

                    if (!success) {
                        // Group membership is checked only for a user that Confluence can resolve.
                        ConfluenceUser confUser = fUserAccessor.getUserByName(user);

                        if (confUser != null) {

                            // check whether user belongs to a certain group
                            List<AuthGroupBean> authGroups = dlgGroupBean.getAuthGroups();
                            if (authGroups != null) {
                                for (AuthGroupBean authGroup : authGroups) {

                                    Group confGroup = fGm.getGroup(authGroup.getGroupName());
                                    // Success is overwritten for each authorized group, and the
                                    // loop stops at the first membership. Membership in any one
                                    // authorized group is enough.
                                    success = fGm.hasMembership(confGroup, confUser);

                                    if (success) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (DuplicateException | EntityException e) {
                // Any lookup error leaves success false, so a failure denies management rather
                // than granting it.
                LOG.error("cannot get item", e);
            }

            return success;
        });
    }

    /**
     * Returns a Dlg group by name.
     *
     * @param dlgGroup the name of the Confluence group
     * @return the requested DlgGroup if found, null otherwise
     */
    public DlgGroupBean getDlgGroup(String dlgGroup) {
        DlgGroupBean dlgGroupBean = null;

        // A null or empty name returns null. Lookup and duplicate errors also return null after
        // logging.
        if (StringUtils.isNotEmpty(dlgGroup)) {
            try {
                dlgGroupBean = fDgm.getDlgGroupBean(dlgGroup);
            } catch (DuplicateException | EntityException e) {
                LOG.error("Could not find " + dlgGroup, e);
            }
        }

        return dlgGroupBean;
    }

    /**
     * Deletes all authorized users and group entities from database.
     */
    public void delAllAuthGroupsAndUsersFromDb() {
        fDgm.delAllDbAuthUsersAndGroups();
    }

    /**
     * Adds a Confluence user to a delegated group.
     *
     * @param space         the space to add the user in
     * @param dlgGroupName  the name of the group
     * @param usernameToAdd the name of the user to be added
     * @throws EntityException        if adding the user failed
     * @throws AuthorizationException if adding the user is not authorized
     */
    public void addUserToDlgGroup(final Space space, final String dlgGroupName, final String usernameToAdd) throws EntityException, AuthorizationException {
        // Same pattern as authorizeUsersAndGroups: the checked exception travels out of the
        // callback in an Option and is rethrown once the transaction has completed normally.
        Option<? extends Exception> result = fTxTemplate.execute(() -> {
            try {
                fDgm.addUsersToGroups(space, dlgGroupName, usernameToAdd, "");
            } catch (EntityException | AuthorizationException e) {
                return Option.some(e);
            }

            return Option.none();
        });

        if (result.isDefined()) {
            if (result.get() instanceof EntityException) {
                throw (EntityException) result.get();
            } else if (result.get() instanceof AuthorizationException) {
                throw (AuthorizationException) result.get();
            }
        }
    }

    /**
     * Removes a Confluence user from a delegated group.
     *
     * @param remoteUser            the remote user
     * @param dlgGroupName          the name of the group
     * @param usernameToRemove      the name of the user to be removed
     * @param space                 the space to remove the user
     * @throws EntityException               if removing the user failed
     * @throws RemoveAllUsersException       if removing the user is rejected
     * @throws AuthorizationException        if removing the user is not authorized
     */
    public void removeUserFromDlgGroup(final String remoteUser, final String dlgGroupName, final String usernameToRemove, final Space space) throws EntityException, RemoveAllUsersException, AuthorizationException {
        // The callback returns normally on failure too, so the exception is rethrown only after
        // the transaction has completed.
        Option<Exception> result = fTxTemplate.execute(() -> {
            try {
                fDgm.removeUsersSpaceDlgGroups(dlgGroupName, usernameToRemove, null, space);
            } catch (EntityException | RemoveAllUsersException | AuthorizationException e) {
                return Option.some(e);
            }

            return Option.none();
        });

        if (result.isDefined()) {
            if (result.get() instanceof EntityException) {
                throw (EntityException) result.get();
            } else if (result.get() instanceof RemoveAllUsersException) {
                throw (RemoveAllUsersException) result.get();
            } else if (result.get() instanceof AuthorizationException) {
                throw (AuthorizationException) result.get();
            }
        }
    }

    /**
     * Rebuilds internal auth user cache.
     */
    public void rebuildAuthUserCache() {
        fDgm.rebuildAuthUserCache();
    }

    /**
     * Returns authorized users and assigned groups of delegated group in datatable format.
     * @param dlgGroup delegated group
     * @return 2-dim data array
     */
    public String[][] getAuthUsersInDatatableFormat(DlgGroupBean dlgGroup) {
        // Returns null, not an empty array, when the lookup fails, so callers must handle null.
        String[][] data = null;

        try {
            DataTableUserList dataTableFormat = fDgm.getAuthUsersInDatatableFormat(dlgGroup);
            data = dataTableFormat.getData();
        } catch (EntityException e) {
            LOG.error("could not get datatable format for " + dlgGroup, e);
        }

        return data;
    }
}
