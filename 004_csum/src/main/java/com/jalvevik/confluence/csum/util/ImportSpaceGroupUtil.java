/*
 * Copies chosen groups from one Confluence space to another and, if asked, adds their members to
 * the copies. It returns counts, per-name failure reasons and at most one captured exception as a
 * JSONImportGroupsResult. SpaceGroupUtil does the group validation, the copy itself and the user
 * validation, while memberships are written through GroupManager. The caller must administer both
 * spaces, and that check runs before any group is touched. Failures are gathered rather than
 * thrown, so a partial import still reports what succeeded.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.rpc.NotPermittedException;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.rest.beans.ExceptionBean;
import com.jalvevik.confluence.csum.rest.beans.JSONImportGroupsResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ImportSpaceGroupUtil {
    private static final Logger LOG = LogManager.getLogger(ImportSpaceGroupUtil.class);
    /**
     * Separator used both to split the requested group names and to join member names back into
     * one string for validateCSVUsers.
     */
    private static final String COMMA = ",";
    /**
     * Reason stored against a group or user name when it fails here, as opposed to a reason
     * supplied by validation.
     */
    private static final String INVALID_REASON = "invalid";

    private final PermissionManager fPermissionManager;
    private final SpaceGroupUtil fSpaceGroupUtil;
    private final PluginAccessor fPluginAccessor;

    ICSUMActiveObjectService fAos;
    private final SpaceManager fSpaceManager;
    private final GroupManager fGroupManager;
    private final UserAccessor fUserAccessor;

    @Autowired
    public ImportSpaceGroupUtil(SpaceGroupUtil spaceGroupUtil,
                                @ComponentImport SpaceManager spaceManager,
                                @ComponentImport GroupManager groupMgr,
                                ICSUMActiveObjectService aos,
                                @ComponentImport UserAccessor userAccessor,
                                @ComponentImport PermissionManager permissionManager,
                                @ComponentImport PluginAccessor pluginAccessor) {
        fSpaceGroupUtil = spaceGroupUtil;
        fSpaceManager = spaceManager;
        fGroupManager = groupMgr;
        fAos = aos;
        fUserAccessor = userAccessor;
        fPermissionManager = permissionManager;
        fPluginAccessor = pluginAccessor;
    }


    /**
     * Counts, failure maps and exceptionBean build up across the whole call, and every return path
     * reports whatever has been gathered so far. Problems with a single group or user are caught
     * and recorded, and the loop moves on. An EntityException or AuthorizationException that
     * reaches the outer try ends all remaining imports.
     */
    public JSONImportGroupsResult importGroupsAndUsers(String currentSpaceKey, String importFromSpaceKey, String groupsToImportCsv, boolean importUsers) {
        int successfulGroupImports = 0, successfulUserImports = 0;
        // The acting user comes from the current request thread rather than from a parameter.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        Space importFromSpace = fSpaceManager.getSpace(importFromSpaceKey);
        Space importToSpace = fSpaceManager.getSpace(currentSpaceKey);
        Map<String, String> failedUserImports = new HashMap<>();
        ExceptionBean exceptionBean = null;
        // Both spaces need ADMINISTER rights; if either is missing, no work is done and the else
        // branch reports the refusal.
        if (fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, importFromSpace) &&
                fPermissionManager.hasPermission(currentUser, Permission.ADMINISTER, importToSpace)) {
            // Declared outside the try so the final result can carry it; it stays null if
            // validateSpaceGroups throws.
            Map<String, String> failedGroupImports = null;
            try {
                // String.split does not trim, so "a, b" passes on the names "a" and " b".
                SpaceGroupUtil.OperationResult<Group> validateGroupsResult = fSpaceGroupUtil.validateSpaceGroups(importFromSpace, groupsToImportCsv.split(COMMA));
                List<Group> validGroups = validateGroupsResult.successes;
                failedGroupImports = validateGroupsResult.failures;
                // With no valid group there is nothing to import, so the result returns at once
                // with zero counts and the validation failures.
                if (validGroups.isEmpty()) {
                    NotPermittedException e =  new NotPermittedException("User: " + currentUser.getName() + " is not authorized to manage space(s): " + currentSpaceKey + ", " + importFromSpaceKey);
                    exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    return new JSONImportGroupsResult(successfulGroupImports, failedGroupImports,
                            successfulUserImports, failedUserImports, exceptionBean);
                }
                for (Group validGroup : validGroups) {
                    try {
                        Group imported = fSpaceGroupUtil.importGroupToNewSpace(importFromSpace, importToSpace, validGroup.getName());
                        if (imported != null) {
                            successfulGroupImports++;
                            // Members are read from the source group, not the copy, and are
                            // validated against the source space with an empty String array as the
                            // last argument.
                            if (importUsers) {
                                List<String> userNames = fUserAccessor.getMemberNamesAsList(validGroup);
                                SpaceGroupUtil.OperationResult<ConfluenceUser> userValidationResult = fSpaceGroupUtil.validateCSVUsers(importFromSpace, String.join(COMMA, userNames), new String[0]);
                                List<ConfluenceUser> validUsers = userValidationResult.successes;
                                Map<String, String> failures = userValidationResult.failures;
                                // Failures from every group go into one map keyed by user name, so
                                // a user who fails in two groups keeps only the latest reason.
                                failedUserImports.putAll(failures);
                                for (User validUser : validUsers) {
                                    try {
                                        // A failed membership is logged and recorded for that
                                        // user, so the remaining users of this group are still
                                        // added.
                                        fGroupManager.addMembership(imported, validUser);
                                        successfulUserImports++;
                                    } catch (EntityException e) {
                                        LOG.error("EntityException Importing user: " + validUser.getName(), e);
                                        failedUserImports.put(validUser.getName(), INVALID_REASON);
                                    }
                                }
                            }
                        }
                    } catch (DuplicateException e) {
                        // The group is marked invalid. When users were requested, every member of
                        // the source group is also recorded as failed, since none of them was
                        // tried.
                        failedGroupImports.put(validGroup.getName(), INVALID_REASON);
                        if (importUsers) {
                            Pager<String> nonAttemptedUsers = fGroupManager.getMemberNames(validGroup);
                            for (String nonAttemptedUser: nonAttemptedUsers) {
                                failedUserImports.put(nonAttemptedUser, INVALID_REASON);
                            }
                        }
                    } catch (GroupActionNotPermittedException | SpaceGroupPatternMismatchException e) {
                        // A permission or naming error for one group is captured and the loop
                        // continues with the next group; a later error replaces an earlier one in
                        // exceptionBean.
                        exceptionBean = new ExceptionBean(e, fPluginAccessor);
                    }
                }
            } catch (EntityException e) {
                // These end the loop early, and any counts already reached stay in the result.
                exceptionBean = new ExceptionBean(e, fPluginAccessor);
            } catch (AuthorizationException e) {
                LOG.error("Current user: " + currentUser.getName() + " does not have permission to Administer space(s):" + currentSpaceKey + ", " + importFromSpaceKey);
                exceptionBean = new ExceptionBean(e, fPluginAccessor);

            }
            // Reached both after a full loop and after a caught outer exception.
            return new JSONImportGroupsResult(successfulGroupImports, failedGroupImports, successfulUserImports, failedUserImports, exceptionBean);
        }
        else {
            GroupActionNotPermittedException e = new GroupActionNotPermittedException("Current user: " + currentUser.getName() + " does not have permission to Administer space(s):" + currentSpaceKey + ", " + importFromSpaceKey);
            exceptionBean = new ExceptionBean(e, fPluginAccessor);
            // The group failure map is null on this path because no group was validated.
            return new JSONImportGroupsResult(successfulGroupImports, null, successfulUserImports, failedUserImports, exceptionBean);
        }
    }


}
