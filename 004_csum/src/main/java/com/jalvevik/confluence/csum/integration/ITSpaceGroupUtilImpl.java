/*
 * Adapts SpaceGroupUtil to the ITSpaceGroupUtil interface, exports it as a service and runs every
 * operation inside a SAL TransactionTemplate. Operations that can fail with checked exceptions
 * wrap the util call in a lambda that catches them and returns them as a value, since the
 * transaction callback cannot throw them. That value is an Either, or an Option in
 * removeUserFromGroup. After execute returns, the method rethrows the carried exception by type.
 * Plain lookups such as getSpaceForGroup, isSpaceGroup and getFullGroupName only run the util call
 * in the template and cast its result. The create, rename, delete, add and remove operations log
 * failures with the group and space before handing them back.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.Pair;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.impl.EntityMissingException;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.ITSpaceGroupUtil;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link ITSpaceGroupUtil}
 */
@ExportAsService
@Component
public class ITSpaceGroupUtilImpl implements ITSpaceGroupUtil {

    private static final Logger LOG = LogManager.getLogger( ITSpaceGroupUtilImpl.class );

    /**
     * Injected once through the constructor. Every public method routes its util call through
     * fTxTemplate, so no util work here runs outside a transaction.
     */
    private final SpaceGroupUtil fUtil;
    private final TransactionTemplate fTxTemplate;
    
    /**
     * Constructs the group util instance
     *
     * @param util A {@link SpaceGroupUtil} util instance
     * @param txTemplate A {@link TransactionTemplate}
     */
    @Autowired
    public ITSpaceGroupUtilImpl( final SpaceGroupUtil util, 
                                 final @ComponentImport TransactionTemplate txTemplate ) {
        fUtil = util;
        fTxTemplate = txTemplate;
    }
    
    /**
     * Success goes on the right of the Either and a caught exception on the left. Each of the four
     * caught types has a matching rethrow below. For example, a GroupActionNotPermittedException
     * from the util is logged inside the transaction and then thrown again from this method with
     * its own type.
     */
    @Override
    public Group createGroup( final Space space, final String group )
    throws AuthorizationException, DuplicateException, GroupActionNotPermittedException
    , EntityException {
        
        final Either<Exception,Group> result =
            (Either<Exception,Group>)fTxTemplate.execute(
                ()-> { try {
                           return Either.right(fUtil.createSpaceGroup(space, group)); }
                catch ( final EntityException | AuthorizationException | GroupActionNotPermittedException
                              | DuplicateException e ) {
                    LOG.error("Could not create space group: "+(group != null ? group : "null")+
                              IN_SPACE+(space != null ? space : "null"), e);
                    return Either.left(e);
                } }
            );

        if (result.isLeft()) {
            final Exception ex = result.left().get();
            if (ex instanceof AuthorizationException) { throw (AuthorizationException)ex; }
            if(ex instanceof DuplicateException) { throw (DuplicateException)ex; }
            if(ex instanceof GroupActionNotPermittedException) { throw (GroupActionNotPermittedException)ex; }
            if (ex instanceof EntityException) { throw (EntityException) ex; }
        }
        return result.getOrNull();
    }

    /**
     * Runs the lookup in a transaction and returns whatever Space the util resolves for the group
     * name, cast from the template's result.
     */
    @Override
    public Space getSpaceForGroup( final String group ) {
        return (Space)fTxTemplate.execute(() -> fUtil.getSpaceForGroup(group));
    }

    /**
     * The util's Boolean is cast and unboxed to the primitive return value.
     */
    @Override
    public boolean isSpaceGroup( final Space space, final String group ) {
        return (Boolean)fTxTemplate.execute(() -> fUtil.isSpaceGroup(space, group));
    }
    
    /**
     * Renames nothing itself: it returns the util's answer to whether renaming the group in this
     * space is allowed. Any of the four checked exceptions is logged and becomes false instead of
     * being thrown, so a failure reads the same as a refusal.
     */
    @Override
    public boolean renameGroup(Space space, String oldName) {
        return (Boolean)fTxTemplate.execute(() -> { try {
                                                        return fUtil.validateRenameGroupIsAllowed(space, oldName); } 
        catch (SpaceGroupPatternMismatchException | GroupActionNotPermittedException | AuthorizationException
        | EntityException e) 
        {
            LOG.error("Could not rename space group: "+(oldName != null ? oldName : "null")+
                      IN_SPACE+(space != null ? space : "null"), e);
            return false;
        }
    } ); }
    
    /**
     * Unlike the other methods, this lambda catches every Exception, runtime ones included, so any
     * failure inside the transaction leaves as a left value. Only the four declared types are
     * rethrown afterwards, each checked in turn.
     */
    @Override
    public boolean deleteGroup( final Space space, final String group )
    throws GroupActionNotPermittedException
    , EntityMissingException, AuthorizationException, SpaceGroupPatternMismatchException {
    
        final Either<Exception,Boolean> result =
            (Either<Exception,Boolean>)fTxTemplate.execute(
                () -> { try {
                    return Either.right(fUtil.deleteSpaceGroup(space, group)); } 
                catch( final Exception e ) {
                    LOG.error("Could not delete space group: "+(group != null ? group : "null")+
                              IN_SPACE+(space != null ? space : "null"), e);
                    return Either.left(e);
                } }
            );

        if (result.isLeft()) {
            final Exception ex = result.left().get();
            if (ex instanceof GroupActionNotPermittedException) { 
                throw (GroupActionNotPermittedException)ex; }
            if (ex instanceof EntityMissingException) { throw (EntityMissingException)ex; }
            if (ex instanceof AuthorizationException) { throw (AuthorizationException)ex; }
            if(ex instanceof SpaceGroupPatternMismatchException) { 
                throw (SpaceGroupPatternMismatchException)ex; }
        }
        return result.getOrNull();
    }

    /**
     * The Either is reversed here: the left side holds the util's pair of maps and the right side
     * holds the exception. That is why the check below tests isRight and the success value is read
     * from left. The util's fourth argument is passed as an empty string.
     */
    @Override
    public Pair<Map<String, String>, Map<String, String>>
    addUsersToGroups( final Space space, final String groups, final String users )
    throws EntityMissingException, AuthorizationException, SpaceGroupPatternMismatchException {
        
        final Either<Pair<Map<String,String>,Map<String,String>>,Exception> result =
            (Either<Pair<Map<String,String>,Map<String,String>>,Exception>)fTxTemplate.execute(
            () -> { try {
                return Either.left(fUtil.addUsersToGroups(space, groups, users, "")); }
            catch ( final Exception e ) {
                LOG.error("Could not add users: "+(users != null ? users : "null")+". to groups: "+
                          (groups != null ? groups : "null")+IN_SPACE+(space != null ? space : "null"), e);
                return Either.right(e);
            }  }
            );
        
        if (result.isRight()) {
            final Exception ex = result.right().get();
            if (ex instanceof EntityMissingException) { throw (EntityMissingException)ex; }
            if (ex instanceof AuthorizationException) { throw (AuthorizationException)ex; }
            if (ex instanceof SpaceGroupPatternMismatchException) { 
                throw (SpaceGroupPatternMismatchException)ex; }
        }
        return result.left().get();
    }

    /**
     * Acts as the signed-in user taken from AuthenticatedUserThreadLocal. When no user is
     * authenticated, the util is not called and the method returns without error. Option.some
     * carries a caught exception out of the transaction, and Option.none means the call succeeded
     * or was skipped.
     */
    @Override
    public void removeUserFromGroup( final Space space, final String group, final String user )
    throws EntityException, SpaceGroupPatternMismatchException, AuthorizationException {
        
        final Option<Exception> deleteException =
            (Option<Exception>)fTxTemplate.execute(
                ()->  { try {
                            final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
                            if( currentUser != null ) {
                                // The current user is passed to the util together with an empty
                                // string as the membership-groups argument.
                                fUtil.removeGroupMembers(space, group, user, "", currentUser); } } 
                catch (EntityException|AuthorizationException|SpaceGroupPatternMismatchException
                       | DuplicateException e) 
                {
                    LOG.error("Could not remove group members. group: "+group+"user: "+
                              (user != null ? user : "null")+IN_SPACE+(space != null ? space : "null"), 
                              e);
                    return Option.some(e);
                }  return Option.none(); }
                );
        // EntityMissingException is tested before the broader EntityException, so it keeps its
        // more specific type when thrown.
        if (deleteException.isDefined()) {
            final Exception ex = deleteException.get();
            if(ex instanceof SpaceGroupPatternMismatchException) { 
                throw (SpaceGroupPatternMismatchException)ex; }
            if (ex instanceof AuthorizationException) { throw (AuthorizationException)ex; }
            if (ex instanceof EntityMissingException) { throw (EntityMissingException)ex; }
            if( ex instanceof EntityException ) { throw (EntityException)ex; }
        }

    }

    /**
     * Returns the util's computed full name for groupName within the space. Only that computation
     * runs inside the transaction.
     */
    @Override
    public String getFullGroupName( final Space space, final String groupName ) {
        return (String)fTxTemplate.execute( () -> fUtil.computeSpaceGroupName(space, groupName) );
    }
    
    /**
     * Does no logging. The three checked exceptions are carried out as a left value and rethrown
     * unchanged, and the member list is read from the right side on success.
     */
    @Override
    public List<User> getGroupMembers( final Space space, final String group )
    throws AuthorizationException, EntityException
    , SpaceGroupPatternMismatchException {

        final Either<Exception,List<User>> result =
            (Either<Exception,List<User>>)fTxTemplate.execute(
                () -> { try { return Either.right(fUtil.getSpaceGroupMembers(space, group)); } 
                catch( final AuthorizationException | EntityException 
                              | SpaceGroupPatternMismatchException exception ) {
                    return Either.left(exception);
                } } );
        
        if (result.isLeft()) {
            final Exception exception = result.left().get();
            if( exception instanceof AuthorizationException ) { 
                throw (AuthorizationException)exception; }
            if( exception instanceof EntityException ) { throw (EntityException)exception; } 
            if( exception instanceof SpaceGroupPatternMismatchException ) { 
                throw (SpaceGroupPatternMismatchException)exception; }
        }
        return result.right().get();
    }
    
    /**
     * Only AuthorizationException can occur, so the Either is typed with it directly and the left
     * value is thrown without any instanceof checks. On success the array comes from
     * right().getOrNull().
     */
    @Override
    public String[] getSpaceGroupsFromCache( final Space space ) throws AuthorizationException {
        final Either<AuthorizationException,String[]> result =
            (Either<AuthorizationException,String[]>)fTxTemplate.execute(
                ()->{ 
                    try { return Either.right(fUtil.getSpaceGroupsFromCache(space)); } 
                    catch( final AuthorizationException exception ) 
                    { return Either.left(exception); } 
                }
                );
        
        if (result.isLeft())    throw result.left().get();
        return result.right().getOrNull();

    }
    
    /**
     * Same shape as getSpaceGroupsFromCache, but it returns the array produced by the util's
     * refreshSpaceGroupsCache for the space.
     */
    @Override
    public String[] refreshSpaceGroupsCache( final Space space ) throws AuthorizationException {
        final Either<AuthorizationException,String[]> result =
            (Either<AuthorizationException,String[]>)fTxTemplate.execute(
                ()->{ try { return Either.right(fUtil.refreshSpaceGroupsCache(space)); } 
                catch( final AuthorizationException exception ) { return Either.left(exception); } }
                );
        if( result.isLeft() )   throw result.left().get();
        return result.right().getOrNull();
    }
    
    /**
     * A null space switches the call to searchGroupsAvoidCache with the query alone. Otherwise
     * searchGroupCache is called with both the space and the query. Either branch may fail with
     * AuthorizationException or EntityException, and both are carried out and rethrown.
     */
    @Override
    public List<String> searchGroupCache( final Space space, final String query )
    throws AuthorizationException, EntityException {

        final Either<Exception,List<String>> result =
            (Either<Exception,List<String>>)fTxTemplate.execute(
                () -> { try { return (space != null)
                                         ? Either.right(fUtil.searchGroupCache(space, query))
                                         : Either.right(fUtil.searchGroupsAvoidCache(query)); } 
                catch( final AuthorizationException | EntityException exception ) { 
                    return Either.left(exception); } }
                );
        
        if( result.isLeft() ) {
            final Exception exception = result.left().get();
            if( exception instanceof AuthorizationException ) { 
                throw (AuthorizationException)exception; }
            if( exception instanceof EntityException ) { throw (EntityException)exception; }
        }
        return result.right().get();
    }

    /**
     * Separator used in log messages between the group or user text and the space.
     */
    private static final String IN_SPACE = " in space: ";

}
