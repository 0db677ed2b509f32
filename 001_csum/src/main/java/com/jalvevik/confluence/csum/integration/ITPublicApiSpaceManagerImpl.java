/*
 * Exposes space-group creation, deletion, member addition and member removal as an exported
 * service, handing each operation to PublicCSUMSpaceGroupUtil inside a SAL TransactionTemplate
 * callback. A transaction callback's body cannot throw checked exceptions, so each method catches
 * the delegate's checked exceptions inside the lambda, logs them, and returns them as a value: an
 * Either left, or a bare Exception for the void removal. Once execute returns, the method inspects
 * that value and rethrows the exception as its declared type, so callers see the delegate's
 * checked exceptions unchanged. Successful results come back through the Either right.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.ITPublicCSUMSpaceGroupManager;
import com.jalvevik.confluence.csum.api.PublicAddUserOutcomeBean;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.publicapi.components.PublicCSUMSpaceGroupUtil;

import io.atlassian.fugue.Either;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring component and as an exported plugin service, so other plugins can
 * obtain it through the ITPublicCSUMSpaceGroupManager interface.
 */
@ExportAsService
@Component
public class ITPublicApiSpaceManagerImpl implements ITPublicCSUMSpaceGroupManager
{
    private final static Logger LOG = LoggerFactory.getLogger(ITPublicApiSpaceManagerImpl.class);

    /**
     * Performs the actual group and membership work; this class only adds transaction wrapping,
     * logging and exception translation around it.
     */
    private final PublicCSUMSpaceGroupUtil fSpaceUtil;
    /**
     * Supplies the transaction boundary for every public method; each delegate call runs inside
     * one execute call.
     */
    private final TransactionTemplate fTxTemplate;
    private static final String IN_SPACE = " in space: ";

    @Autowired
    public ITPublicApiSpaceManagerImpl(final PublicCSUMSpaceGroupUtil util, @ComponentImport final TransactionTemplate txTemplate)
    {
        this.fSpaceUtil = util;
        this.fTxTemplate = txTemplate;
    }

    /**
     * Create a space group.
     */
    public Group createSpaceGroup(final Space space, final String groupName) throws AuthorizationException, GroupActionNotPermittedException, DuplicateException,
            EntityException
    {
        // A right holds the created group and a left holds the caught exception. Because the catch
        // returns instead of throwing, the callback finishes normally in every caught case.
        final Either<Exception,Group> result = fTxTemplate.execute(() -> {
            try
            {
                return Either.right( fSpaceUtil.createSpaceGroup(space, groupName));
            }
            catch (final EntityException | AuthorizationException | GroupActionNotPermittedException | DuplicateException e)
            {
                // The null checks keep the log line readable when the group name or the space is
                // missing.
                LOG.error("Could not create space group: " +(groupName != null ? groupName : "null") + IN_SPACE + (space != null ? space : "null"), e);
                return Either.left(e);
            }
        });
        // Each exception type the lambda catches has a matching branch here, so a left always ends
        // in a throw and never reaches the return below.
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
        // Only a right reaches this point, so this yields the group the util returned.
        return result.getOrNull();
    }

    public boolean deleteSpaceGroup(final Space space, final String groupName) throws AuthorizationException, SpaceGroupPatternMismatchException,
            GroupActionNotPermittedException, EntityException, DuplicateException
    {
        // Same pattern as creation, with a right carrying the util's boolean deletion result.
        final Either<Exception,Boolean>result = fTxTemplate.execute(() -> {
            try
            {
                return Either.right(fSpaceUtil.deleteSpaceGroup(space, groupName));
            }
            catch (final EntityException | AuthorizationException | GroupActionNotPermittedException | SpaceGroupPatternMismatchException e)
            {
                LOG.error("Could not delete space group: " +(groupName != null ? groupName : "null") + IN_SPACE + (space != null ? space : "null"), e);
                return Either.left(e);
            }
        });
        if (result.isLeft()) {
            final Exception ex = result.left().get();
            // A pattern mismatch is tested first, before the chain shared with the other methods.
            if (ex instanceof SpaceGroupPatternMismatchException) {
                throw (SpaceGroupPatternMismatchException) ex;
            }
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
        // Returns the util's boolean; a left never gets here, because each type caught in the
        // lambda is rethrown above.
        return result.getOrNull();
    }

    public PublicAddUserOutcomeBean addUsersToGroups(final Space space, final String spaceGroups, final String spaceUsers, final String importViaGroups)
            throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException, DuplicateException, GroupActionNotPermittedException
    {
        // The three strings are passed to the util exactly as received, and their parsing and
        // validation happen there. The right carries the outcome bean the util builds.
        final Either<Exception,PublicAddUserOutcomeBean> result = fTxTemplate.execute(() -> {
            try
            {
                return Either.right(fSpaceUtil.addUsersToGroups(space, spaceGroups, spaceUsers, importViaGroups));
            }
            catch (final EntityException | AuthorizationException | SpaceGroupPatternMismatchException e)
            {
                // Only the group list and the space are logged; the user and import-group strings
                // are left out of the message.
                LOG.error("Could not add users/groups to space group(s): " + (spaceGroups != null ? spaceGroups : "null") + " in space: "
                        + (space != null ? space : "null"), e);
                return Either.left(e);
            }
        });

        // Rethrows whichever of the caught exceptions the lambda captured, with its declared type
        // restored.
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
            } else if (ex instanceof SpaceGroupPatternMismatchException) {
                throw (SpaceGroupPatternMismatchException) ex;
            }
        }
        return result.getOrNull();
    }

    public void removeGroupMembers(final Space space, @Nonnull final String spaceGroupCsv, final String userNameCsv, final String membershipGroupsCsv)
            throws AuthorizationException, SpaceGroupPatternMismatchException, EntityException, GroupActionNotPermittedException, DuplicateException
    {
        // There is no result to carry, so the callback returns null on success and the caught
        // exception on failure instead of an Either.
        final Exception errorsFound = fTxTemplate.execute(() -> {
            try
            {
                fSpaceUtil.removeGroupMembers(space, spaceGroupCsv, userNameCsv, membershipGroupsCsv);
                return null;
            }
            catch (final EntityException | AuthorizationException | SpaceGroupPatternMismatchException e)
            {
                LOG.error("Could not remove user(s)/group(s) from group(s): " +spaceGroupCsv + IN_SPACE + (space != null ? space : "null"), e);
                return e;
            }
        });
        // A non-null value means the util threw one of the caught exceptions, and it is rethrown
        // here as its declared type.
        if (errorsFound != null)
        {
            if (errorsFound instanceof AuthorizationException)
            {
                throw (AuthorizationException) errorsFound;
            }
            else if (errorsFound instanceof DuplicateException)
            {
                throw (DuplicateException) errorsFound;
            }
            else if (errorsFound instanceof GroupActionNotPermittedException)
            {
                throw (GroupActionNotPermittedException) errorsFound;
            }
            else if (errorsFound instanceof EntityException)
            {
                throw (EntityException) errorsFound;
            }
            else if (errorsFound instanceof SpaceGroupPatternMismatchException)
            {
                throw (SpaceGroupPatternMismatchException) errorsFound;
            }
        }
    }
}
