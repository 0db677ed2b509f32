/*
 * Exposes SpaceGroupUtil's space-group operations as an exported service, running every delegated
 * call inside a SAL TransactionTemplate. Calls that can fail with checked exceptions catch them
 * inside the callback, which cannot throw them, and return them as a value: an Either side or an
 * Option. The outer method then rethrows that value by type. Plain lookups such as
 * getSpaceForGroup, isSpaceGroup and getFullGroupName pass the util's result straight through.
 * Some methods turn failure into an ordinary result instead: renameGroup returns false, and
 * removeUserFromGroup does nothing when no user is logged in. The util and template are injected
 * once and never reassigned.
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

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a plugin service under the ITSpaceGroupUtil
 * interface.
 */
@ExportAsService
@Component
public class ITSpaceGroupUtilImpl  implements ITSpaceGroupUtil {

    private static final Logger LOG                                 = Logger.getLogger(ITSpaceGroupUtilImpl.class);
    private final  SpaceGroupUtil fUtil;
    private final TransactionTemplate fTxTemplate;
    /**
     * Separator placed between the group text and the space in the error messages logged here.
     */
    private static final String IN_SPACE = " in space: ";

    @Autowired
    public ITSpaceGroupUtilImpl(SpaceGroupUtil util,
            @ComponentImport final TransactionTemplate txTemplate){
        fUtil =  util;
        fTxTemplate = txTemplate;
    }

    /**
     * Delegates to the util's createSpaceGroup; since multi-catch alternatives must be disjoint,
     * each left value meets exactly one of the four rethrow branches below.
     */
    @Override
    public Group createGroup(final Space space, final String group) throws AuthorizationException,
            DuplicateException, GroupActionNotPermittedException, EntityException {

        final Either<Exception, Group> result = fTxTemplate.execute(() -> {
            try {
                final Group itGroup = fUtil.createSpaceGroup(space, group);
                return Either.right(itGroup);
            } catch (EntityException | AuthorizationException | GroupActionNotPermittedException | DuplicateException e) {
                LOG.error("Could not create space group: " + (group != null ? group : "null")
                        + IN_SPACE + (space != null ? space : "null"), e);
                return Either.left(e);
            }
        });
        if (result.isLeft()) {
            // can only be one of four exceptions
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
        return result.getOrNull();
    }

    /**
     * No checked failures to carry, so the util's answer is returned directly from the
     * transaction; isSpaceGroup below follows the same pattern with a boolean.
     */
    @Override
    public Space getSpaceForGroup(final String group) {
        return fTxTemplate.execute(() -> fUtil.getSpaceForGroup(group));
    }

    @Override
    public boolean isSpaceGroup(Space space, String group) {
        return fTxTemplate.execute(() -> fUtil.isSpaceGroup(space, group));
    }

    /**
     * Does not rename anything itself: it returns whether validateRenameGroupIsAllowed permits
     * renaming oldName, and any of the four checked failures is logged and reported as false, so a
     * refusal and an error look the same to callers.
     */
    @Override
    public boolean renameGroup(final Space space, final String oldName) {
        return fTxTemplate.execute(() -> {
            try {
                return fUtil.validateRenameGroupIsAllowed(space, oldName);
            } catch (SpaceGroupPatternMismatchException | GroupActionNotPermittedException
                    | AuthorizationException | EntityException e) {
                LOG.error("Could not rename space group: "
                        + (oldName != null ? oldName : "null")
                        + IN_SPACE + (space != null ? space : "null"), e);
                return false;
            }
        });
    }

    /**
     * Catches every Exception, unchecked ones included, so anything the util throws is logged and
     * returned as the left value instead of propagating out of the transaction.
     */
    @Override
    public boolean deleteGroup(final Space space, final String group) throws GroupActionNotPermittedException, EntityMissingException, AuthorizationException, SpaceGroupPatternMismatchException {

        final Either<Exception, Boolean> result = fTxTemplate.execute(() -> {
            try {
                return Either.right(fUtil.deleteSpaceGroup(space, group));
            } catch (Exception e) {
                LOG.error("Could not delete space group: " + (group != null ? group : "null")
                        + IN_SPACE +  (space != null ? space : "null"), e);
                return Either.left(e);
            }
        });
        // The left value is rethrown when it is one of the four types declared in the throws
        // clause, each cast to fit that clause.
        if(result.isLeft()){
            final Exception ex = result.left().get();
            if(ex instanceof GroupActionNotPermittedException){
                throw (GroupActionNotPermittedException) ex;
            } else if (ex instanceof EntityMissingException){
                throw (EntityMissingException) ex;
            } else if (ex instanceof AuthorizationException){
                throw (AuthorizationException) ex;
            } else if (ex instanceof SpaceGroupPatternMismatchException){
                throw (SpaceGroupPatternMismatchException) ex;
            }
        }
        return result.getOrNull();
    }

    /**
     * Unlike the other methods, this Either carries the success pair on the left and the exception
     * on the right; the util's fourth argument is always an empty string here.
     */
    @Override
    public Pair<Map<String, String>, Map<String, String>> addUsersToGroups(final Space space, final String groups, final String users) throws EntityMissingException, AuthorizationException, SpaceGroupPatternMismatchException {

        final Either<Pair<Map<String, String>, Map<String, String>>,Exception> result = fTxTemplate.execute(() -> {
            try {
                final Pair<Map<String, String>, Map<String, String>> usersAdded = fUtil.addUsersToGroups(space, groups, users,"");
                return Either.left(usersAdded);
            } catch (Exception e) {
                LOG.error("Could not add users: " + (users != null ? users : "null") + ". to groups: "
                        + (groups != null ? groups : "null") + IN_SPACE + (space != null ? space : "null"), e);
                return Either.right(e);
            }
        });
        // Because the sides are swapped, a right value signals failure.
        if(result.isRight()){
            final Exception ex = result.right().get();
             if (ex instanceof EntityMissingException){
                throw (EntityMissingException) ex;
            } else if (ex instanceof AuthorizationException){
                throw (AuthorizationException) ex;
            } else if (ex instanceof SpaceGroupPatternMismatchException){
                throw (SpaceGroupPatternMismatchException) ex;
            }
        }
        // Success path: the pair of maps returned by the util, read from the left side.
        return result.left().get();
    }

    /**
     * Acts as the currently authenticated user and passes an empty string as the util's fourth
     * argument.
     */
    @Override
    public void removeUserFromGroup(final Space space, final String group, final String user) throws EntityException, SpaceGroupPatternMismatchException, AuthorizationException {

        // Option.some carries a caught failure; Option.none means either success or that no user
        // was logged in.
        final Option<Exception> deleteException = fTxTemplate.execute(() -> {
            try {
                final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
                // With no user bound to the thread, the util is never called and the method
                // returns normally without removing anything.
                if (currentUser != null) {
                    fUtil.removeGroupMembers(space, group, user, "", currentUser);
                    return Option.none();
                }
            } catch (EntityException | AuthorizationException
                    | SpaceGroupPatternMismatchException | DuplicateException e) {
                LOG.error("Could not remove group members. group: " + group + "user: "
                        + (user != null ? user : "null") + IN_SPACE + (space != null ? space : "null"), e);
                return Option.some(e);
            }
            return Option.none();
        });
        // Rethrows the caught failure by type; entity, pattern-mismatch and authorization failures
        // all have branches below.
        if(deleteException.isDefined()){
            // can only be one of four exceptions
            final Exception ex =  deleteException.get();
            if (ex instanceof SpaceGroupPatternMismatchException) {
                throw (SpaceGroupPatternMismatchException) ex;
            } else if (ex instanceof AuthorizationException) {
                throw (AuthorizationException) ex;
            } else if (ex instanceof EntityMissingException) {
                throw (EntityMissingException) ex;
            } else if (ex instanceof EntityException) {
                throw (EntityException) ex;
            }
        }
    }

    /**
     * Returns the name computed by the util's computeSpaceGroupName for this space and base name,
     * inside a transaction.
     */
    @Override
    public String getFullGroupName(final Space space, final String groupName) {
        return fTxTemplate.execute(() -> fUtil.computeSpaceGroupName(space, groupName));
    }

    /**
     * Unlike the create and delete paths, failures here are not logged; they are only carried out
     * as the left value and rethrown.
     */
    @Override
    public List<User> getGroupMembers(final Space space, final String group) throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {
        Either<Exception,List<User>> result =  fTxTemplate.execute(() -> {
            try {
                return Either.right(fUtil.getSpaceGroupMembers(space, group));
            } catch (AuthorizationException | EntityException | SpaceGroupPatternMismatchException e) {
                return Either.left(e);
            }
        });
        if(result.isLeft()){
            // can return three exceptions
            final Exception exception = result.left().get();
           if (exception instanceof AuthorizationException){
                throw (AuthorizationException)exception;
            } else if (exception instanceof EntityException){
                throw (EntityException)exception;
            } else if (exception instanceof SpaceGroupPatternMismatchException){
                throw (SpaceGroupPatternMismatchException)exception;
            }
        }
        // can only be a right not a left
        return result.right().get();
    }
    /**
     * The left side is typed as AuthorizationException, the only checked failure, so it can be
     * thrown directly without an instanceof chain.
     */
    @Override
    public String[] getSpaceGroupsFromCache( final Space space) throws AuthorizationException{

        final Either<AuthorizationException, String[]> result =  fTxTemplate.execute(() -> {
            try {
                return Either.right(fUtil.getSpaceGroupsFromCache(space));
            } catch (AuthorizationException e) {
                return Either.left(e);
            }
        });
        if(result.isLeft()){
            throw result.left().get();
        }
        return result.getOrNull();
    }

    /**
     * Same shape as getSpaceGroupsFromCache, but returns the String[] produced by the util's
     * refreshSpaceGroupsCache.
     */
    @Override
    public String[] refreshSpaceGroupsCache( final Space space) throws AuthorizationException{

        final Either<AuthorizationException, String[]> result =  fTxTemplate.execute(() -> {
            try {
                return Either.right(fUtil.refreshSpaceGroupsCache(space));
            } catch (AuthorizationException e) {
                return Either.left(e);
            }
        });
        if(result.isLeft()){
            throw result.left().get();
        }
        return result.getOrNull();
    }

    /**
     * A null space switches to searchGroupsAvoidCache, which takes only the query; a non-null
     * space uses the space-scoped searchGroupCache.
     */
    @Override
    public List<String> searchGroupCache(final Space space, final String query) throws AuthorizationException, EntityException {

        Either<Exception, List<String>> result =  fTxTemplate.execute(() -> {
            try {
                if(space != null) {
                    return Either.right(fUtil.searchGroupCache(space, query));
                } else {
                    return Either.right(fUtil.searchGroupsAvoidCache(query));
                }
            } catch (AuthorizationException | EntityException e) {
                return Either.left(e);
            }
        });
        // The two caught types are disjoint, as multi-catch requires, so one of the two branches
        // always throws on a left value.
        if(result.isLeft()){
            // can only be one of two exceptions
            Exception exception = result.left().get();
            if (exception instanceof AuthorizationException){
                throw (AuthorizationException)exception;
            } else if (exception instanceof EntityException){
                throw (EntityException)exception;
            }
        }
        // can only be a right not a left when we get here
        return result.right().get();
    }
}
