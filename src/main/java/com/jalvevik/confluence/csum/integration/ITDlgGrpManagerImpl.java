/*
 * Gives integration tests a simpler face over the delegated-group manager, the Confluence group
 * manager and the user accessor. Calls that change or read several records run inside the SAL
 * transaction template. Because that callback cannot throw checked exceptions, those calls return
 * an Either or Option that carries the exception out, and it is rethrown after the transaction
 * returns. Lookups by name go through getDlgGroupBean and then work with the entity id. Many
 * methods log failures and return false or null instead of throwing, so callers should check the
 * returned value.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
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

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * implementation of delegated group manager interface
 */
@ExportAsService
@Component
public class ITDlgGrpManagerImpl implements ITDlgGrpManager {
    
    
    /**
     * Used to log the exceptions that the lookup and query methods swallow.
     */
    private final static Logger LOG = LoggerFactory.getLogger(ITDlgGrpManagerImpl.class);
    
    /**
     * Runs a callback inside a transaction and returns the callback's result to the caller.
     */
    private final TransactionTemplate fTxTemplate;
    private final DlgGroupManager fDgm;
    private final GroupManager fGm;
    private final UserAccessor fUserAccessor;
    
    @Autowired
    public ITDlgGrpManagerImpl (@ComponentImport TransactionTemplate txTemplate, DlgGroupManager dlgGroupManager, @ComponentImport GroupManager groupManager, @ComponentImport UserAccessor userAccessor) {
        this.fTxTemplate = txTemplate;
        this.fDgm = dlgGroupManager;
        this.fGm = groupManager;
        this.fUserAccessor = userAccessor;
    }

    @Override
    public DlgGroupBean[] getDlgGroups() {
        // return fresh beans carrying only the id and the group name
        List <DlgGroupBean> dlgGroupBeans = new ArrayList<DlgGroupBean>();
        DlgGroupBean[] groups = fDgm.getDlgGroups();
        for (DlgGroupBean group : groups) {
            DlgGroupBean groupBean = new DlgGroupBean ();
            groupBean.setDlgGroupEntityId(group.getDlgGroupEntityId());
            groupBean.setGroupName(group.getGroupName());
            dlgGroupBeans.add(groupBean);
        }
        
        return dlgGroupBeans.toArray(new DlgGroupBean[0]);
    }

    @Override
    public DlgGroupBean createDlgGroup(String groupName) {
        
        // Get the group and verify its actually a confluence group (sanity.)
        DlgGroupBean createdDlgGroupBean = null;
        
        // A null or empty name returns null without starting a transaction.
        if (StringUtils.isNotEmpty(groupName)) {
            
            // The callback's return value becomes this method's result, so null means the name is
            // not a Confluence group, the lookup failed or creation was refused.
            createdDlgGroupBean = fTxTemplate.execute(() -> {
                
                DlgGroupBean createdGroup = null; 
                Group group = null;
                
                try {
                    
                    // An EntityException is logged and leaves group null, which then skips the
                    // creation step.
                    group = fGm.getGroup(groupName);
                    
                } catch (EntityException e) {
                    LOG.error("Could not get group: " + groupName, e);
                }

                // If group is an actual group then go ahead and delegate.. otherwise yield back nothing created.
                if (group != null) {
                    try {
                        // Both refusal exceptions are logged, and the result stays null, so the
                        // caller cannot tell the reasons apart.
                        createdGroup =  fDgm.createDlgGroup(groupName);
                    } catch (GroupActionNotPermittedException | AuthorizationException e) {
                        LOG.error("Failed to create " + groupName, e);
                    }
                }
                
                return createdGroup;
                
            });
                
        }
            
        return createdDlgGroupBean;
    }

    @Override
    public boolean isDlgGroup(String groupName) {
        
       boolean isDlg = false;
       
       // A null or empty name gives false without asking the delegated-group manager.
       if (StringUtils.isNotEmpty(groupName)) {
        
            try {
                // A lookup that throws is logged and also gives false, so false does not always
                // mean the group is not delegated.
                isDlg = fDgm.isDlgGroup(groupName);
            } catch (EntityException entityException) {
                LOG.error("EntityException when attempting to determine whether [" + groupName + "] is a delegated group.", entityException);
            } catch (DuplicateException duplicateException) {
                LOG.error("DuplicateException when attempting to determine whether [" + groupName + "] is a delegated group.", duplicateException);
            }
            
       }
       
       return isDlg;
    }

    @Override
    public boolean deleteDlgGroup(int groupId) {
        boolean success = false;

        try {
            // Looks the group up by entity id, and an unknown id leaves success false.
            DlgGroupBean dlgGroup = fDgm.getDlgGroup(groupId);

            if (dlgGroup != null) {
                success = fDgm.deleteDlgGroup(dlgGroup, "via-event-listener");
            }


        } catch (EntityException e) {
            LOG.error("Failed to get group with ID: " + groupId, e);
        }

        return success;
    }

    @Override
    public boolean authorizeUsersAndGroups(String[] dlgGroups, String users, String groups) throws DuplicateException, EntityException {
        
        // The callback returns left with the first checked exception it meets, or right with the
        // overall success flag.
        Either<Exception, Boolean> either = fTxTemplate.execute(() -> {
            boolean success = false;
            // success becomes true if any listed group reports at least one user or group
            // authorization. For example, with two names where the first reports 0 and 0 and the
            // second reports 1 user success, the result is true. An empty array gives false.
            for (String groupName : dlgGroups) {
                try {
                    DlgGroupBean group = fDgm.getDlgGroupBean(groupName);
                    if (group != null) {
                        int groupId = group.getDlgGroupEntityId();
                        // Authorization is attempted only when the name exists both as a
                        // Confluence group and as a delegated record under that id.
                        if (fGm.getGroup(groupName) != null && fDgm.getDlgGroup(groupId) != null) {
                            // Groups are passed before users here, the reverse of this method's
                            // own parameter order.
                            AuthCreateResult result = fDgm.authorizeUsersAndGroups(groupId, groups, users, null);
                            if (result.getUserAuthSuccesses() > 0 || result.getGroupAuthSuccesses() > 0) {
                                success = true;
                            }
                        }
                    }
                } catch (DuplicateException |EntityException e) {
                    // Returning left ends the loop at once, so later group names are not
                    // processed.
                    return Either.<Exception, Boolean>left(e);
                }
            }
            return Either.<Exception, Boolean>right(success);
        });
        // Only the two caught types are ever put into left, so one of these branches always throws
        // before right() is read.
        if (either.isLeft()) {
            Exception exception = either.left().get();
            if (exception instanceof DuplicateException) {
                throw (DuplicateException) exception;
            }
            else if (exception instanceof EntityException) {
                throw (EntityException) exception;
            }
        }
        return either.right().get();
    }

    @Override
    public boolean deauthorizeUsersAndGroups(String dlgGroupName, String groups, String users) {
        
        boolean success = false;
        
        try {
            // A null or empty name leaves success false.
            if (StringUtils.isNotEmpty(dlgGroupName)) {
                DlgGroupBean group = fDgm.getDlgGroupBean(dlgGroupName);
                if (group != null) {
                    int groupId = group.getDlgGroupEntityId();
                    // Users are passed before groups, which differs from this method's parameter
                    // order. success is set after the call whatever it removed, so true means only
                    // that the group was found and no exception was thrown.
                    fDgm.deauthUsersAndGroups(groupId, users, groups, "");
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

    
    @Override
    public boolean canManageGroup(String user, String dlgGroup) {
        
        // The transaction's Boolean result is unboxed into the returned boolean.
        return fTxTemplate.execute(() -> {
            boolean success = false;
            try {
                DlgGroupBean dlgGroupBean = fDgm.getDlgGroupBean(dlgGroup);
                if (dlgGroupBean != null) {
                    // look in the authusers collection first, matching the user name ignoring case
                    List<AuthUserBean> authUsers = dlgGroupBean.getAuthUsers();
                    if (authUsers != null) {
                        for (AuthUserBean authUser : authUsers) {
                            if (authUser.getUserName().equalsIgnoreCase(user)) {
                                success = true;
                                break;
                            }
                        }
                    }

                    // otherwise check whether the user is a member of any of the authorised groups
                    if (!success) {
                        // A user name that does not resolve to a Confluence user leaves success
                        // false.
                        ConfluenceUser confUser = fUserAccessor.getUserByName(user);
                        if (confUser != null) {
                            List<AuthGroupBean> authGroups = dlgGroupBean.getAuthGroups();
                            if (authGroups != null) {
                                for (AuthGroupBean authGroup : authGroups) {
                                    Group confGroup = fGm.getGroup(authGroup.getGroupName());
                                    // success is overwritten on each pass and the loop stops at
                                    // the first group with membership. If none match, the last
                                    // check's false is what remains.
                                    success = fGm.hasMembership(confGroup, confUser);
                                
                                    if (success) {
                                        break;
                                    
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (DuplicateException|EntityException e) {
                // Lookup failures are logged and yield false, the same as a user who cannot manage
                // the group.
                LOG.error("cannot get item", e);
            }
            return success;
        });
    }

    @Override
    public DlgGroupBean getDlgGroup(String dlgGroup) {
        
        DlgGroupBean dlgGroupBean = null;
        
        // A null or empty name returns null, and a lookup that throws also returns null after
        // logging.
        if (StringUtils.isNotEmpty(dlgGroup)) {
            try {
                dlgGroupBean = fDgm.getDlgGroupBean(dlgGroup);
            } catch (DuplicateException|EntityException e) {
                LOG.error("Could not find " + dlgGroup, e);
            }
        }
        
        return dlgGroupBean;
    }

    
    @Override
    public void delAllAuthGroupsAndUsersFromDb() {
        // Runs without the transaction template, unlike the add, remove and authorization calls.
        fDgm.delAllDbAuthUsersAndGroups();
        
    }

    @Override
    public void addUserToDlgGroup(Space space, String dlgGroupName, String userName) throws EntityException, AuthorizationException {
        
        // Option.some carries a caught exception out of the callback, and none means the add
        // succeeded.
        Option<? extends Exception> result = fTxTemplate.execute(() -> {
            try {
                fDgm.addUsersToGroups(space, dlgGroupName, userName, "");
            } catch (EntityException|AuthorizationException e) {
                return Option.some(e);
            }
            return Option.none();
        });

        // The carried exception is rethrown with its own type, so callers see the same checked
        // exceptions as a direct call.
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
        
        // The Option is typed explicitly as Exception so that any of the three caught types can be
        // carried out.
        Option<Exception> result = fTxTemplate.execute(() -> {
            try {
                // Passes null for the third argument, and the remoteUser parameter is not
                // forwarded.
                fDgm.removeUsersSpaceDlgGroups(dlgGroupName, userName, null, space);
            } catch (EntityException|RemoveAllUsersException|AuthorizationException e) {
                return Option.<Exception>some(e);
            }
            return Option.<Exception>none();
        });

        // Rethrows whichever of the three exception types was caught inside the transaction.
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
    
    @Override
    public void rebuildAuthUserCache() {
        fDgm.rebuildAuthUserCache();
    }
    
    @Override
    public String[][] getAuthUsersInDatatableFormat(DlgGroupBean dlgGroup) {
        
        String[][] data = null;
        
        try {
            // On EntityException the method returns null rather than an empty table, so callers
            // must check for null.
            DataTableUserList dataTableFormat = fDgm.getAuthUsersInDatatableFormat(dlgGroup);
            data = dataTableFormat.getData();
        } catch (EntityException e) {
            LOG.error("could not get datatable format for " + dlgGroup, e);
        }
        
        return data;
    }

}
