/*
 * Gives integration tests access to space-group operations by passing each call to SpaceGroupUtil.
 * Every method except isSpaceGroup runs its call inside a SAL transaction through
 * TransactionTemplate. The transaction callback cannot throw checked exceptions, so methods whose
 * delegate throws them catch them inside the callback and return them as a fugue Either or Option.
 * Once the template returns, they rethrow them by type. validateRenameGroup instead turns failures
 * into false. The two injected collaborators are the only shared state, so calls need no
 * particular order.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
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
import com.jalvevik.confluence.csum.api.beans.AddUserOutcomeBean;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;
import io.atlassian.fugue.Pair;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Exported as an OSGi service and registered as a Spring component, so other bundles can obtain it
 * through its ITSpaceGroupUtil interface.
 */
@ExportAsService
@Component
public class ITSpaceGroupUtilImpl implements ITSpaceGroupUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ITSpaceGroupUtilImpl.class);

    /**
     * Delegate that does the real group work; every public method here forwards to it.
     */
    private final SpaceGroupUtil fUtil;
    private final TransactionTemplate fTxTemplate;

    private static final String IN_SPACE = " in space: ";

    @Autowired
    public ITSpaceGroupUtilImpl(SpaceGroupUtil util,
                                @ComponentImport TransactionTemplate txTemplate) {
        fUtil = util;
        fTxTemplate = txTemplate;
    }

    @Override
    public Group createGroup(Space space, String group) throws AuthorizationException, DuplicateException, GroupActionNotPermittedException, EntityException {
        // A failure is caught, logged and returned as a left value, so from the template's view
        // the callback always ends normally.
        Either<Exception, Group> result = fTxTemplate.execute(() -> {
            try {
                return Either.right(fUtil.createSpaceGroup(space, group));
            } catch (EntityException | AuthorizationException | GroupActionNotPermittedException | DuplicateException e) {
                LOG.error("Could not create space group: " + (group != null ? group : "null") + IN_SPACE + (space != null ? space : "null"), e);
                return Either.left(e);
            }
        });

        // Rethrowing by runtime type gives callers the same checked exception the delegate raised;
        // these four checks cover every type the catch accepts.
        if (result.isLeft()) {
            Exception ex = result.left().get();
            if (ex instanceof AuthorizationException)
                throw (AuthorizationException) ex;
            if (ex instanceof DuplicateException)
                throw (DuplicateException) ex;
            if (ex instanceof GroupActionNotPermittedException)
                throw (GroupActionNotPermittedException) ex;
            if (ex instanceof EntityException)
                throw (EntityException) ex;
        }
        // Reached only on success, where getOrNull yields the created group from the right side.
        return result.getOrNull();
    }

    @Override
    public Space getSpaceForGroup(String group) {
        // No exception handling is needed here; the delegate's result, null included, is passed
        // straight through the template.
        return fTxTemplate.execute(() -> fUtil.getSpaceForGroup(group));
    }

    @Override
    public boolean isSpaceGroup(Space space, String group) {
        // Unlike the other methods, this check calls the delegate directly, without a transaction.
        return fUtil.isSpaceGroup(space, group);
    }

    @Override
    public boolean validateRenameGroup(Space space, String oldName) {
        // Any caught failure is logged and becomes false, so false covers both a disallowed rename
        // and an error; nothing is rethrown.
        return fTxTemplate.execute(() -> {
            try {
                return fUtil.validateRenameGroupIsAllowed(space, oldName);
            } catch (SpaceGroupPatternMismatchException | GroupActionNotPermittedException | AuthorizationException | EntityException e) {
                LOG.error("Could not rename space group: " + (oldName != null ? oldName : "null") + IN_SPACE + (space != null ? space : "null"), e);
                return false;
            }
        });
    }

    @Override
    public boolean deleteGroup(Space space, String group) throws GroupActionNotPermittedException, EntityMissingException, AuthorizationException, SpaceGroupPatternMismatchException {
        // This catch takes every Exception, not just the declared types, so runtime failures from
        // the delegate are also logged and carried out as a left value.
        Either<Exception, Boolean> result = fTxTemplate.execute(() -> {
            try {
                return Either.right(fUtil.deleteSpaceGroup(space, group));
            } catch (Exception e) {
                LOG.error("Could not delete space group: " + (group != null ? group : "null") + IN_SPACE + (space != null ? space : "null"), e);
                return Either.left(e);
            }
        });

        if (result.isLeft()) {
            Exception ex = result.left().get();
            if (ex instanceof GroupActionNotPermittedException)
                throw (GroupActionNotPermittedException) ex;
            if (ex instanceof EntityMissingException)
                throw (EntityMissingException) ex;
            if (ex instanceof AuthorizationException)
                throw (AuthorizationException) ex;
            if (ex instanceof SpaceGroupPatternMismatchException)
                throw (SpaceGroupPatternMismatchException) ex;
        }

        return result.getOrNull();
    }

    @Override
    public Pair<Map<String, String>, Map<String, String>> addUsersToGroups(Space space, String groups, String users) throws EntityMissingException, AuthorizationException, SpaceGroupPatternMismatchException {
        // The Either sides are reversed compared with the other methods: left carries the success
        // pair of failed user additions and invalid groups, right carries the exception.
        Either<Pair<Map<String, String>, Map<String, String>>, Exception> result = fTxTemplate.execute(() -> {
            try {
                AddUserOutcomeBean outcome = fUtil.addUsersToGroups(space, groups, users, "");
                return Either.left(Pair.pair(outcome.getFailedUserAdditions(), outcome.getInvalidGroups()));
            } catch (Exception e) {
                LOG.error("Could not add users: " + (users != null ? users : "null") + ". to groups: " + (groups != null ? groups : "null") + IN_SPACE + (space != null ? space : "null"), e);
                return Either.right(e);
            }
        });
        if (result.isRight()) {
            Exception ex = result.right().get();
            if (ex instanceof EntityMissingException)
                throw (EntityMissingException) ex;
            if (ex instanceof AuthorizationException)
                throw (AuthorizationException) ex;
            if (ex instanceof SpaceGroupPatternMismatchException)
                throw (SpaceGroupPatternMismatchException) ex;
        }
        // Success path: the left value holds the pair built inside the transaction.
        return result.left().get();
    }

    @Override
    public void removeUserFromGroup(Space space, String group, String user) throws EntityException, SpaceGroupPatternMismatchException, AuthorizationException {
        // Option.none means the callback finished without a caught exception; Option.some carries
        // the caught exception out of the transaction.
        Option<Exception> deleteException = fTxTemplate.execute(() -> {
            try {
                // The acting user is read from the current thread; with no authenticated user the
                // removal is skipped and the method returns without error.
                ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
                if (currentUser != null) {
                    fUtil.removeGroupMembers(space, group, user, "", currentUser);
                }
            } catch (EntityException | AuthorizationException | SpaceGroupPatternMismatchException | DuplicateException e) {
                LOG.error("Could not remove group members. group: " + group
                        + "user: " + (user != null ? user : "null") + IN_SPACE + (space != null ? space : "null"), e);
                return Option.some(e);
            }
            return Option.none();
        });
        if (deleteException.isDefined()) {
            Exception ex = deleteException.get();
            if (ex instanceof SpaceGroupPatternMismatchException)
                throw (SpaceGroupPatternMismatchException) ex;
            if (ex instanceof AuthorizationException)
                throw (AuthorizationException) ex;
            if (ex instanceof EntityMissingException)
                throw (EntityMissingException) ex;
            if (ex instanceof EntityException)
                throw (EntityException) ex;

        }
    }

    @Override
    public String getFullGroupName(Space space, String groupName) {
        // The name is computed by the delegate inside a transaction and returned unchanged.
        return fTxTemplate.execute(() -> fUtil.computeSpaceGroupName(space, groupName));
    }

    @Override
    public List<User> getGroupMembers(Space space, String group) throws AuthorizationException, EntityException, SpaceGroupPatternMismatchException {
        // This wrapper does not log failures; it only carries them out of the transaction and
        // rethrows them.
        Either<Exception, List<User>> result =
                fTxTemplate.execute(() -> {
                    try {
                        return Either.right(fUtil.getSpaceGroupMembers(space, group));
                    } catch (AuthorizationException | EntityException | SpaceGroupPatternMismatchException e) {
                        return Either.left(e);
                    }
                });
        if (result.isLeft()) {
            Exception exception = result.left().get();
            if (exception instanceof AuthorizationException)
                throw (AuthorizationException) exception;
            if (exception instanceof EntityException)
                throw (EntityException) exception;
            if (exception instanceof SpaceGroupPatternMismatchException)
                throw (SpaceGroupPatternMismatchException) exception;
        }
        // Success path: the right side holds the member list.
        return result.right().get();
    }


    @Override
    public String[] getSpaceGroupsFromCache(Space space) throws AuthorizationException {
        // The only checked failure here is AuthorizationException, so the left type is narrowed to
        // it and rethrown without a type check.
        Either<AuthorizationException, String[]> result = fTxTemplate.execute(() -> {
            try {
                return Either.right(fUtil.getSpaceGroupsFromCache(space));
            } catch (AuthorizationException e) {
                return Either.left(e);
            }
        });
        if (result.isLeft())
            throw result.left().get();
        return result.right().getOrNull();
    }

    @Override
    public String[] refreshSpaceGroupsCache(Space space) throws AuthorizationException {
        // Same pattern as getSpaceGroupsFromCache, but it calls the delegate's refresh instead of
        // a plain cache read.
        Either<AuthorizationException, String[]> result = fTxTemplate.execute(() -> {
            try {
                return Either.right(fUtil.refreshSpaceGroupsCache(space));
            } catch (AuthorizationException e) {
                return Either.left(e);
            }
        });
        if (result.isLeft())
            throw result.left().get();
        return result.right().getOrNull();
    }

    @Override
    public List<String> searchGroupCache(Space space, String query) throws AuthorizationException, EntityException {
        Either<Exception,List<String>> result = fTxTemplate.execute(() -> {
            try {
                // A null space switches to a search that bypasses the cache:
                // searchGroupCache(null, "dev") calls searchGroupsAvoidCache("dev").
                if(space != null) {
                    return Either.right(fUtil.searchGroupCache(space, query));
                } else {
                    return Either.right(fUtil.searchGroupsAvoidCache(query));
                }
            } catch (AuthorizationException | EntityException e) {
                return Either.left(e);
            }
        });
        if(result.isLeft()) {
            Exception exception = result.left().get();
            if (exception instanceof AuthorizationException)
                throw (AuthorizationException) exception;
            if (exception instanceof EntityException)
                throw (EntityException) exception;
        }

        return result.right().get();

    }
}
