/*
 * Exposes delegated-group operations to other plugins as an exported service, delegating each call
 * to DlgGroupManager inside a SAL transaction. Most methods catch the manager's checked exceptions
 * inside the transaction callback, because the lambda cannot throw them. They then log the error
 * and return null or false. Where the interface declares checked exceptions, the callback instead
 * returns them wrapped in an Either or Option, and the method rethrows them after the transaction
 * has finished. Confluence's GroupManager and UserAccessor are consulted to check that groups and
 * users exist and to test membership.
 */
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

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implement the CSUM IT interface.
 */
@ExportAsService
@Component
public class ITDlgGrpManagerImpl implements ITDlgGrpManager {

  private static final Logger LOG = Logger.getLogger(ITDlgGrpManagerImpl.class);

  /**
   * Wraps every public call except rebuildAuthUserCache, so each runs in its own transaction.
   */
  private final TransactionTemplate fTxTemplate;

  private final DlgGroupManager fDgm;
  private final GroupManager fGm;
  private final UserAccessor fUserAccessor;

  @Autowired
  public ITDlgGrpManagerImpl(@ComponentImport TransactionTemplate txTemplate, DlgGroupManager dlgGroupManager, @ComponentImport GroupManager groupManager, @ComponentImport UserAccessor userAccessor) {
    fTxTemplate = txTemplate;
    fDgm = dlgGroupManager;
    fGm = groupManager;
    fUserAccessor = userAccessor;
  }

  /**
   * Builds new beans that carry only the entity id and group name, so any other fields of the
   * manager's beans are not exposed.
   */
  @Override
  public DlgGroupBean[] getDlgGroups() {

    return fTxTemplate.execute(() -> {
      List<DlgGroupBean> dlgGroupBeans = new ArrayList<>();
      DlgGroupBean[] groups = fDgm.getDlgGroups();

      for (DlgGroupBean group : groups) {
        DlgGroupBean groupBean = new DlgGroupBean();
        groupBean.setDlgGroupEntityId(group.getDlgGroupEntityId());
        groupBean.setGroupName(group.getGroupName());
        dlgGroupBeans.add(groupBean);
      }

      return dlgGroupBeans.toArray(new DlgGroupBean[0]);
    });
  }

  /**
   * Creates the delegated group only when a Confluence group of that name already exists. It
   * returns null when the lookup fails, the group is absent, or creation is not permitted or
   * authorized.
   */
  @Override
  public DlgGroupBean createDlgGroup(String groupName) {
    return fTxTemplate.execute(() -> {
        DlgGroupBean createdGroup = null;
        Group group = null;

        try {
          group = fGm.getGroup(groupName);
        } catch (EntityException e) {
          LOG.error("Could not get group: " + (groupName == null ? "null" : groupName), e);
        }

        if (group != null) {
          try {
            createdGroup = fDgm.createDlgGroup(groupName);
          } catch (GroupActionNotPermittedException | AuthorizationException e) {
            LOG.error("Failed to create " + groupName, e);
          }
        }

        return createdGroup;
      }
    );
  }

  /**
   * DuplicateException is passed to the caller, but an EntityException is logged and reported as
   * false.
   */
  @Override
  public boolean isDlgGroup(String groupName) throws DuplicateException {
    // Either carries the checked exception out of the transaction lambda; left holds the failure
    // and right holds the answer.
    Either<Exception, Boolean> result = fTxTemplate.execute(() -> {
      try {
        return Either.right(fDgm.isDlgGroup(groupName));
      } catch (DuplicateException | EntityException e) {
        return Either.left(e);
      }
    });

    if (result.isLeft()) {
      Exception ex = result.left().get();
      if (ex instanceof DuplicateException) {
        throw (DuplicateException) ex;
      }
      LOG.error("Could not check group: " + (groupName == null ? "null" : groupName), ex);
      return false;
    }

    // Reached only for a right result, so this is the Boolean the manager returned.
    return result.getOrNull();
  }

  /**
   * Returns false when the id has no delegated group or the lookup fails; otherwise it reports the
   * manager's delete result, passing "via-event-listener" as the reason label.
   */
  @Override
  public boolean deleteDlgGroup(int groupId) {
    return fTxTemplate.execute(() -> {
        boolean success = false;
        try {
          DlgGroupBean dlgGroup = fDgm.getDlgGroup(groupId);
          if (dlgGroup != null) {
            success = fDgm.deleteDlgGroup(dlgGroup, "via-event-listener");
          }
        } catch (EntityException e) {
          LOG.error("Failed to get group with ID: " + groupId, e);
        }

        return success;
      }
    );
  }

  /**
   * Returns true if at least one named delegated group gained any user or group authorization. For
   * example, with groups a and b where a gets 0 successes and b gets 1, the result is true. The
   * first DuplicateException or EntityException stops the loop, and the groups after it are not
   * processed.
   */
  @Override
  public boolean authorizeUsersAndGroups(String[] dlgGroups, String users, String groups) throws DuplicateException, EntityException {
    Either<Exception, Boolean> either = fTxTemplate.execute(() -> {
        boolean success = false;
        for (String groupName : dlgGroups) {
          try {
            DlgGroupBean group = fDgm.getDlgGroupBean(groupName);
            if (group != null) {
              // Authorizes only when the delegated bean, the Confluence group of the same name and
              // the entity looked up by id all exist; otherwise this group is silently skipped.
              int groupId = group.getDlgGroupEntityId();
              if (fGm.getGroup(groupName) != null) {
                if (fDgm.getDlgGroup(groupId) != null) {
                  AuthCreateResult result = fDgm.authorizeUsersAndGroups(groupId, groups, users, null);
                  if (result.getUserAuthSuccesses() > 0 || result.getGroupAuthSuccesses() > 0) {
                    success = true;
                  }
                }
              }
            }
          } catch (DuplicateException | EntityException e) {
            return Either.left(e);
          }
        }
        return Either.right(success);
      }
    );

    // Only DuplicateException and EntityException are placed in left, so one of the two branches
    // rethrows. Otherwise the right value is read below.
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
   * Success means only that the delegated group was found and deauthUsersAndGroups returned
   * without an exception; the result of the removal itself is not checked.
   */
  @Override
  public boolean deauthorizeUsersAndGroups(String dlgGroupName, String groups, String users) {
    return fTxTemplate.execute(() -> {
        boolean success = false;
        try {
          DlgGroupBean group = fDgm.getDlgGroupBean(dlgGroupName);
          if (group != null) {
            int groupId = group.getDlgGroupEntityId();
            fDgm.deauthUsersAndGroups(groupId, users, groups, "");
            success = true;
          }
        } catch (DuplicateException | EntityException e) {
          LOG.error("failed to unauthorize users and delegated groups from " + (dlgGroupName != null ? dlgGroupName : "null"), e);
        }

        return success;
      }
    );
  }

  /**
   * Returns true if the user is listed directly as an authorized user, matched case-insensitively,
   * or is a member of any authorized group. A lookup failure is logged and yields false.
   */
  @Override
  public boolean canManageGroup(String user, String dlgGroup) {

    return fTxTemplate.execute(() -> {
        boolean success = false;
        try {
          DlgGroupBean dlgGroupBean = fDgm.getDlgGroupBean(dlgGroup);
          if (dlgGroupBean != null) {
            // loop over all auth users
            List<AuthUserBean> authUsers = dlgGroupBean.getAuthUsers();
            if (authUsers != null) {
              for (AuthUserBean authUser : authUsers) {
                // if username matches
                if (authUser.getUserName().equalsIgnoreCase(user)) {
                  success = true;
                  break;
                }
              }
            }

            // The group check runs only when the direct match failed and Confluence knows the
            // user. The loop stops at the first group whose membership check succeeds.
            if (!success) {
              // not a direct user so check groups.
              ConfluenceUser confUser = fUserAccessor.getUserByName(user);
              if (confUser != null) {
                // loop over all auth groups
                List<AuthGroupBean> authGroups = dlgGroupBean.getAuthGroups();
                if (authGroups != null) {
                  for (AuthGroupBean authGroup : authGroups) {
                    // get the group object
                    Group confGroup = fGm.getGroup(authGroup.getGroupName());
                    // is the user in the group
                    success = fGm.hasMembership(confGroup, confUser);
                    if (success) {
                      // if they are no need to keep searching.
                      break;
                    }
                  }
                }
              }
            }
          }
        } catch (DuplicateException | EntityException e) {
          LOG.error("cannot get item", e);
        }
        return success;
      }
    );
  }

  /**
   * Returns null when the name is not found or the lookup throws.
   */
  @Override
  public DlgGroupBean getDlgGroup(String dlgGroup) {
    return fTxTemplate.execute(() -> {
        DlgGroupBean dlgGroupBean = null;
        try {
          dlgGroupBean = fDgm.getDlgGroupBean(dlgGroup);
        } catch (DuplicateException | EntityException e) {
          LOG.error("Could not find " + (dlgGroup == null ? "null" : dlgGroup), e);
        }
        return dlgGroupBean;
      }
    );
  }

  /**
   * Always returns null after the manager deletes every stored authorized user and group.
   */
  @Override
  public Object delAllAuthGroupsAndUsersFromDb() {
    return fTxTemplate.execute(() -> {
      fDgm.delAllDbAuthUsersAndGroups();
      return null;
    });
  }

  @Override
  public void addUserToDlgGroup(Space space, String dlgGroupName, String userName) throws EntityException, AuthorizationException {
    // Option holds the exception thrown inside the transaction, or none on success; it is rethrown
    // afterwards with its checked type.
    Option<? extends Exception> result = fTxTemplate.execute(() -> {
      try {
        fDgm.addUsersToGroups(space, dlgGroupName, userName, "");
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

  @Override
  public void removeUserFromDlgGroup(String remoteUser, String dlgGroupName, String userName, Space space) throws EntityException, RemoveAllUsersException, AuthorizationException {
    // Same pattern as addUserToDlgGroup. RemoveAllUsersException is also carried out and rethrown.
    Option<Exception> result = fTxTemplate.execute(() -> {
      try {
        fDgm.removeUsersSpaceDlgGroups(dlgGroupName, userName, null, space);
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
   * Calls the manager directly, without the transaction template.
   */
  @Override
  public void rebuildAuthUserCache() {
    fDgm.rebuildAuthUserCache();
  }

  /**
   * Returns only the row data of the manager's table result, or null if the lookup throws
   * EntityException.
   */
  @Override
  public String[][] getAuthUsersInDatatableFormat(DlgGroupBean dlgGroup) {
    return fTxTemplate.execute(() -> {
        String[][] data = null;
        DataTableUserList dataTableFormat;
        try {
          dataTableFormat = fDgm.getAuthUsersInDatatableFormat(dlgGroup);
          data = dataTableFormat.getData();
        } catch (EntityException e) {
          LOG.error("could not get datatable format for " + dlgGroup, e);
        }
        return data;
      }
    );
  }
}
