/*
 * Exposes delegated space-group membership changes as an exported service, running each call to
 * the delegated space-group utility inside a SAL transaction. Both methods catch the utility's
 * checked exceptions inside the transaction callback, log them and return them as the Left side of
 * a fugue Either, because the callback cannot throw them. When the transaction returns, a Left is
 * matched against the method's declared exception types and rethrown, and a Right is returned to
 * the caller.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.ITPublicCSUMDlgSpaceGroupManager;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;
import com.jalvevik.confluence.csum.publicapi.components.PublicCSUMDlgSpaceGroupUtil;

import io.atlassian.fugue.Either;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITPublicApiDlgSpaceManagerImpl implements ITPublicCSUMDlgSpaceGroupManager
{
    private static final Logger LOG = LoggerFactory.getLogger(ITPublicApiDlgSpaceManagerImpl.class);
    private final PublicCSUMDlgSpaceGroupUtil fDelegatedSpaceUtil;

    private final TransactionTemplate fTxTemplate;

    /**
     * Only the TransactionTemplate is imported from the host application; the delegated utility is
     * injected as a bean of this plugin.
     */
    @Autowired
    public ITPublicApiDlgSpaceManagerImpl(final PublicCSUMDlgSpaceGroupUtil util,
                                         @ComponentImport final TransactionTemplate txTemplate)
    {
        this.fDelegatedSpaceUtil = util;
        this.fTxTemplate = txTemplate;
    }

    /**
     * Add users to one or more groups that are associated with the requested space.
     */
    public JSONAddUserResultBean[] addUsersToGroups(final Space space, final String groupNames, final String userNames,
                                                    final String importViaGroups) throws AuthorizationException, EntityException, DuplicateException, GroupActionNotPermittedException
    {
        // groupNames, userNames and importViaGroups go to the utility unchanged, and the array of
        // result beans it returns becomes the Right value.
        final Either<Exception,JSONAddUserResultBean[]> result = fTxTemplate.execute(() -> {
            try
            {
                return Either.right(fDelegatedSpaceUtil.addUsersToGroups(space, groupNames, userNames, importViaGroups));
            }
            catch (final EntityException | AuthorizationException e)
            {
                // A null space is logged as the text null; groupNames is concatenated directly,
                // which also prints null when it is absent.
                LOG.error("Could not add users/groups to space group(s): " + groupNames + " in space " + (space != null ? space : "null"), e);
                return Either.left(e);
            }
        });


        // Each branch restores a declared checked type that the catch above reduced to Exception.
        if (result.isLeft()) {
            final Exception ex = result.left().get();
            if (ex instanceof AuthorizationException) {
                throw (AuthorizationException) ex;
            } else if (ex instanceof DuplicateException) {
                throw (DuplicateException) ex;
            } else if (ex instanceof GroupActionNotPermittedException) {
                throw (GroupActionNotPermittedException) ex;
            } else if (ex instanceof EntityException) {
                throw (EntityException) ex;
            }
        }
        // On success this returns the utility's result array.
        return result.getOrNull();
    }

    /**
     * Takes a space key string rather than a Space and returns the utility's list of strings.
     * RemoveAllUsersException is carried out of the transaction like the other checked exceptions.
     */
    public List<String> removeUsersSpaceDlgGroups(final String dlgGroups, final String userNames, final String membershipGroups, final String spaceKey) throws RemoveAllUsersException, EntityException, AuthorizationException, DuplicateException, GroupActionNotPermittedException
    {
        final Either<Exception,List<String>> result = fTxTemplate.execute(() -> {
            try {
                // Arguments reach the utility in the order this method receives them, with the
                // space key last.
                return Either.right(fDelegatedSpaceUtil.removeUsersSpaceDlgGroups(dlgGroups,userNames,membershipGroups,spaceKey));
            } catch (final EntityException | AuthorizationException | RemoveAllUsersException e) {
                // A null space key is logged as the text null.
                LOG.error("Could not add users/groups to space group(s): " + dlgGroups + " in space " + (spaceKey != null ? spaceKey : "null"), e);
                return Either.left(e);
            }
        });

        // RemoveAllUsersException is checked last, after the same chain that addUsersToGroups
        // uses.
        if (result.isLeft()) {
            final Exception ex = result.left().get();
            if (ex instanceof AuthorizationException) {
                throw (AuthorizationException) ex;
            } else if (ex instanceof DuplicateException) {
                throw (DuplicateException) ex;
            } else if (ex instanceof GroupActionNotPermittedException) {
                throw (GroupActionNotPermittedException) ex;
            } else if (ex instanceof EntityException) {
                throw (EntityException) ex;
            } else if (ex instanceof RemoveAllUsersException) {
                throw (RemoveAllUsersException) ex;
            }
        }
        // All three caught types have a branch above, so only a Right gets here, and this returns
        // the utility's list.
        return result.getOrNull();
    }
}
