/*
 * Exposes space-group administration (create, delete, add members, remove members) as an exported
 * service by handing each call to the shared space-group utility inside a transaction run by the
 * SAL transaction template. Each method wraps the utility call in a callback. Checked exceptions
 * from the utility are caught inside that callback, logged, and returned as a value: an Either
 * left, or the bare exception in the void method. They are rethrown by type only after execute has
 * returned. The two collaborators are injected once through the constructor and kept in final
 * fields.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Pair;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.ITPublicCSUMSpaceGroupManager;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.publicapi.components.PublicCSUMSpaceGroupUtil;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Export publishes this bean to other plugins under its interface, and Component lets Spring
 * scanning create it.
 */
@ExportAsService
@Component
public class ITPublicApiSpaceManagerImpl implements ITPublicCSUMSpaceGroupManager {
    
    private static final Logger LOG = LogManager.getLogger( ITPublicApiSpaceManagerImpl.class );
    /**
     * Every operation goes through this utility.
     */
    private final PublicCSUMSpaceGroupUtil fSpaceUtil;
    /**
     * Every utility call runs inside this template's execute.
     */
    private final TransactionTemplate fTxTemplate;
    
    /**
     * The utility is a local bean; the transaction template is imported from the host application
     * through ComponentImport.
     */
    @Autowired
    public ITPublicApiSpaceManagerImpl( final PublicCSUMSpaceGroupUtil util
                                       ,final @ComponentImport TransactionTemplate txTemplate ) {
        fSpaceUtil = util;
        fTxTemplate = txTemplate;
    }
    
    /**
     * The created group comes back from the utility through the transaction as the right side of
     * an Either.
     */
    @Override
    public Group createSpaceGroup( final Space space, final String groupName )
    throws AuthorizationException, GroupActionNotPermittedException, DuplicateException, EntityException {

        // A SAL transaction callback cannot throw checked exceptions, so a failure is carried out
        // as the left side of an Either; the cast turns execute's result back into that Either
        // type.
        final Either<Exception,Group> result =
            (Either<Exception,Group>)fTxTemplate.execute(
                () -> { try { return Either.right(fSpaceUtil.createSpaceGroup(space, groupName)); } 
                catch ( final EntityException | AuthorizationException | GroupActionNotPermittedException
                              | DuplicateException e ) {
                    // String concatenation would print null anyway, so the null checks only make
                    // the fallback text explicit.
                    LOG.error("Could not create space group: "+(groupName != null ? groupName : "null")+
                              IN_SPACE+(space != null ? space : "null"), e);
                    return Either.left(e);
                } }
                );
        
        // Each exception type caught in the callback has a branch below, so any left value is
        // rethrown with its original checked type.
        if (result.isLeft()) {
            final Exception ex = result.left().get();
            if (ex instanceof AuthorizationException) { throw (AuthorizationException)ex; }
            if(ex instanceof DuplicateException) { throw (DuplicateException)ex; }
            if(ex instanceof GroupActionNotPermittedException) { throw (GroupActionNotPermittedException)ex; }
            if (ex instanceof EntityException) { throw (EntityException) ex; }
        }
        // Reached only on success, so getOrNull returns the utility's group.
        return result.getOrNull();
    }
    
    /**
     * The utility's boolean outcome is returned through the same Either pattern as group creation.
     */
    @Override
    public boolean deleteSpaceGroup( final Space space, final String groupName )
    throws AuthorizationException, SpaceGroupPatternMismatchException, GroupActionNotPermittedException 
    , EntityException, DuplicateException {

        // The catch list adds the pattern-mismatch exception, which creation does not catch, so a
        // group name the utility rejects as not matching a space-group pattern surfaces here.
        final Either<Exception,Boolean> result =
            (Either<Exception,Boolean>)fTxTemplate.execute(
                () -> { try { return Either.right(fSpaceUtil.deleteSpaceGroup(space, groupName)); } 
                catch ( final EntityException | AuthorizationException | GroupActionNotPermittedException
                              | SpaceGroupPatternMismatchException e) {
                    LOG.error("Could not delete space group: "+(groupName != null ? groupName : "null")+
                              IN_SPACE+(space != null ? space : "null"), e);
                    return Either.left(e);
                } }
                );
        
        // Every type caught above is matched here, including the pattern mismatch, so no failure
        // falls through to getOrNull.
        if (result.isLeft()) {
            final Exception ex = result.left().get();
            if (ex instanceof AuthorizationException) { throw (AuthorizationException)ex; }
            if(ex instanceof DuplicateException) { throw (DuplicateException)ex; }
            if(ex instanceof GroupActionNotPermittedException) { throw (GroupActionNotPermittedException)ex; }
            if (ex instanceof EntityException) { throw (EntityException) ex; }
            if (ex instanceof SpaceGroupPatternMismatchException) { throw (SpaceGroupPatternMismatchException) ex; }
        }
        // Reached only on success, so getOrNull returns the utility's boolean.
        return result.getOrNull();
    }

    /**
     * The group and user lists arrive as raw strings and go to the utility unparsed; it builds the
     * returned pair of name lists.
     */
    @Override
    public Pair<List<String>,List<String>>
    addUsersToGroups( final Space space, final String spaceGroups, final String spaceUsers,
                      final String importViaGroups )
    throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException, DuplicateException, GroupActionNotPermittedException {

        // Only the entity, authorization and pattern-mismatch exceptions are caught and turned
        // into a left value.
        final Either<Exception,Pair<List<String>,List<String>>> result =
            (Either<Exception,Pair<List<String>,List<String>>>)fTxTemplate.execute(
                () -> { try {
                            // Wrapping the pair in right keeps success and failure in one return
                            // type, so the callback has a single result.
                            return Either.right(
                                fSpaceUtil.addUsersToGroups(space, spaceGroups, spaceUsers,
                                                                 importViaGroups) ); } 
                catch ( final EntityException | AuthorizationException
                              | SpaceGroupPatternMismatchException e ) {
                    LOG.error("Could not add users/groups to space group(s): "
                                  +(spaceGroups != null ? spaceGroups : "null")+IN_SPACE+
                                  (space != null ? space : "null"), e);
                    return Either.left(e);
                } }
                );
        
        // A left holds one of the three caught types, and each has a branch here, so it is
        // rethrown rather than returned as null.
        if (result.isLeft()) {
            final Exception ex = result.left().get();
            if (ex instanceof AuthorizationException) { throw (AuthorizationException)ex; }
            if(ex instanceof DuplicateException) { throw (DuplicateException)ex; }
            if(ex instanceof GroupActionNotPermittedException) { throw (GroupActionNotPermittedException)ex; }
            if (ex instanceof EntityException) { throw (EntityException) ex; }
            if (ex instanceof SpaceGroupPatternMismatchException) { throw (SpaceGroupPatternMismatchException) ex; }
        }
        return result.getOrNull();
    }

    
    /**
     * With no result to return, this method uses the returned exception itself as the failure
     * signal instead of an Either.
     */
    @Override
    public void removeGroupMembers( final Space space, @Nonnull final String spaceGroupCsv,
                                    final String userNameCsv, final String membershipGroupsCsv )
    throws AuthorizationException, SpaceGroupPatternMismatchException, EntityException
    , GroupActionNotPermittedException, DuplicateException {

        // Null means the removal finished inside the transaction; a non-null value is the caught
        // exception.
        final Exception result =
            (Exception)fTxTemplate.execute(
                () -> { try {
                            // The callback returns null explicitly after the call to mark success.
                            fSpaceUtil.removeGroupMembers(
                                space, spaceGroupCsv, userNameCsv, membershipGroupsCsv); return null; } 
                catch ( final EntityException | AuthorizationException | SpaceGroupPatternMismatchException e ) {
                    // The group list is not null-checked because the parameter is marked Nonnull.
                    LOG.error("Could not remove user(s)/group(s) from "+"group(s): "+spaceGroupCsv+
                              IN_SPACE+(space != null ? space : "null"), e);
                    return e;
                } }
                );
        
        // Each caught type (authorization, entity, pattern mismatch) has a matching branch, so a
        // non-null result is always rethrown.
        if (result != null) {
            if (result instanceof AuthorizationException) { throw (AuthorizationException)result; }
            if(result instanceof DuplicateException) { throw (DuplicateException)result; }
            if(result instanceof GroupActionNotPermittedException) { 
                throw (GroupActionNotPermittedException)result; }
            if (result instanceof EntityException) { throw (EntityException) result; }
            if (result instanceof SpaceGroupPatternMismatchException) {
                throw (SpaceGroupPatternMismatchException)result; }
        }
    }

    /**
     * Text placed between the group names and the space in every log message above.
     */
    private static final String IN_SPACE = " in space: ";
}
