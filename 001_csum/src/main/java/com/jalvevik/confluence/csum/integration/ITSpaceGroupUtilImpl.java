/*
 * Runs each space-group operation of SpaceGroupUtil inside a SAL TransactionTemplate and gives the
 * caller the same checked exceptions the utility throws. The transaction callback cannot throw
 * checked exceptions, so each callback catches them and returns them packed in an Either (or an
 * Option), next to the normal result. After execute returns, the method unpacks the value and
 * rethrows the stored exception as its own type. Some methods log the failure with the group and
 * space first. The class holds no state besides its two injected collaborators, and isSpaceGroup
 * is the only call made outside a transaction.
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
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.ITSpaceGroupUtil;
import com.jalvevik.confluence.csum.api.SpaceGroupPatternMismatchException;
import com.jalvevik.confluence.csum.api.beans.AddUserOutcomeBean;
import com.jalvevik.confluence.csum.util.SpaceGroupUtil;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITSpaceGroupUtilImpl implements ITSpaceGroupUtil {
  private static final Logger LOG = LoggerFactory.getLogger(ITSpaceGroupUtilImpl.class);

  private final SpaceGroupUtil fUtil;
  private final TransactionTemplate fTxTemplate;

  /**
   * Separator between the group or user part and the space part of the log messages below.
   */
  private static final String IN_SPACE = " in space: ";

  @Autowired
  public ITSpaceGroupUtilImpl(SpaceGroupUtil util,
                              @ComponentImport TransactionTemplate txTemplate) {
    fUtil = util;
    fTxTemplate = txTemplate;
  }

  @Override
  public Group createGroup(final Space space,
                           final String group) throws AuthorizationException, DuplicateException,
      GroupActionNotPermittedException, EntityException {
    // Left carries the caught exception and Right the created group. Only these four checked types
    // are caught; a runtime exception passes through execute to the caller unchanged.
    Either<Exception, Group> result = fTxTemplate.execute(() -> {
      try {
        return Either.right(fUtil.createSpaceGroup(space, group));
      } catch (EntityException | AuthorizationException | GroupActionNotPermittedException | DuplicateException e) {
        LOG.error("Could not create space group: " + ((group != null) ? group : "null") + IN_SPACE
            + ((space != null) ? space : "null"), e);
        return Either.left(e);
      }
    });
    // Turns the packed exception back into a thrown one, so callers see the same checked type the
    // utility raised inside the transaction.
    if (result.isLeft()) {
      Exception ex = result.left().get();
      if (ex instanceof AuthorizationException) {
        throw (AuthorizationException) ex;
      }
      if (ex instanceof DuplicateException) {
        throw (DuplicateException) ex;
      }
      if (ex instanceof GroupActionNotPermittedException) {
        throw (GroupActionNotPermittedException) ex;
      }
      if (ex instanceof EntityException) {
        throw (EntityException) ex;
      }
    }
    // On success this is the group returned by createSpaceGroup.
    return result.getOrNull();
  }

  @Override
  public Space getSpaceForGroup(final String group) {
    // No exception mapping is needed because the utility call declares no checked exceptions here.
    return fTxTemplate.execute(() -> fUtil.getSpaceForGroup(group));
  }

  @Override
  public boolean isSpaceGroup(final Space space, final String group) {
    // Called directly, with no transaction around it.
    return fUtil.isSpaceGroup(space, group);
  }

  @Override
  public boolean validateRenameGroup(final Space space,
                                     final String oldName) {
    // Any of the four failures is logged and turned into false, so a caller cannot tell a refused
    // rename from a failed check.
    return fTxTemplate.execute(() -> {
      try {
        return fUtil.validateRenameGroupIsAllowed(space, oldName);
      } catch (SpaceGroupPatternMismatchException | GroupActionNotPermittedException | AuthorizationException
          | EntityException e) {
        LOG.error("Could not rename space group: " + ((oldName != null) ? oldName : "null") + IN_SPACE
            + ((space != null) ? space : "null"), e);
        return false;
      }
    });
  }

  @Override
  public boolean deleteGroup(final Space space,
                             final String group) throws GroupActionNotPermittedException, EntityException,
      AuthorizationException, SpaceGroupPatternMismatchException {

    // Unlike createGroup, this catches every Exception, runtime ones included, and stores it in
    // Left.
    Either<Exception, Boolean> result = fTxTemplate.execute(() -> {
      try {
        return Either.right(fUtil.deleteSpaceGroup(space, group));
      } catch (Exception e) {
        LOG.error("Could not delete space group: " + ((group != null) ? group : "null") + IN_SPACE
            + ((space != null) ? space : "null"), e);
        return Either.left(e);
      }
    });

    // Rethrows the four checked types this method declares, in the same form the utility threw
    // them.
    if (result.isLeft()) {
      Exception ex = result.left().get();
      if (ex instanceof GroupActionNotPermittedException) {
        throw (GroupActionNotPermittedException) ex;
      }
      if (ex instanceof EntityException) {
        throw (EntityException) ex;
      }
      if (ex instanceof AuthorizationException) {
        throw (AuthorizationException) ex;
      }
      if (ex instanceof SpaceGroupPatternMismatchException) {
        throw (SpaceGroupPatternMismatchException) ex;
      }
    }
    return result.getOrNull();
  }

  @Override
  public AddUserOutcomeBean addUsersToGroups(final Space space,
                                             final String groups,
                                             final String users
  ) throws EntityException, AuthorizationException, SpaceGroupPatternMismatchException {

    // The sides are swapped here: Left holds the AddUserOutcomeBean and Right the exception. An
    // empty string is passed as the fourth argument to the utility.
    Either<AddUserOutcomeBean, Exception> result = fTxTemplate.execute(() -> {
      try {
        return Either.left(fUtil.addUsersToGroups(space, groups, users, ""));
      } catch (Exception e) {
        LOG.error("Could not add users: " + ((users != null) ? users : "null") + ". to groups: "
            + ((groups != null) ? groups : "null") + IN_SPACE + ((space != null) ? space : "null"), e);
        return Either.right(e);
      }
    });

    // Rethrows the declared checked types that were stored on the Right side.
    if (result.isRight()) {
      Exception ex = result.right().get();
      if (ex instanceof EntityException) {
        throw (EntityException) ex;
      }
      if (ex instanceof AuthorizationException) {
        throw (AuthorizationException) ex;
      }
      if (ex instanceof SpaceGroupPatternMismatchException) {
        throw (SpaceGroupPatternMismatchException) ex;
      }
    }

    return result.left().get();
  }

  @Override
  public void removeUserFromGroup(final Space space,
                                  final String group,
                                  final String user
  ) throws EntityException, SpaceGroupPatternMismatchException, AuthorizationException {

    // Option.none means the call succeeded, and Option.some holds the caught failure.
    Option<Exception> deleteException = fTxTemplate.execute(() -> {
      try {
        // Removal is attempted only when a user is bound to the current thread. With no
        // authenticated user, nothing is removed and no exception is raised.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (currentUser != null) {
          fUtil.removeGroupMembers(space, group, user, "", currentUser);
        }
      } catch (EntityException | AuthorizationException | SpaceGroupPatternMismatchException | DuplicateException e) {
        LOG.error("Could not remove group members. group: " + group + "user: " + ((user != null) ? user : "null") + IN_SPACE
            + ((space != null) ? space : "null"), e);
        return Option.some(e);
      }
      return Option.none();
    });

    // Rethrows the three checked types this method declares. A caught DuplicateException is logged
    // but not rethrown.
    if (deleteException.isDefined()) {
      Exception ex = deleteException.get();
      if (ex instanceof SpaceGroupPatternMismatchException) {
        throw (SpaceGroupPatternMismatchException) ex;
      }
      if (ex instanceof AuthorizationException) {
        throw (AuthorizationException) ex;
      }
      if (ex instanceof EntityException) {
        throw (EntityException) ex;
      }
    }
  }

  @Override
  public String getFullGroupName(final Space space,
                                 final String groupName) {
    // The full name is computed inside a transaction. For example, a space and the base name
    // "editors" give whatever full name computeSpaceGroupName builds for that space.
    return fTxTemplate.execute(() -> fUtil.computeSpaceGroupName(space, groupName));
  }

  @Override
  public List<User> getGroupMembers(final Space space,
                                    final String baseGroupName) throws AuthorizationException, EntityException,
      SpaceGroupPatternMismatchException {
    // Same pack-and-rethrow pattern as createGroup, but failures are not logged here.
    Either<Exception, List<User>> result = fTxTemplate.execute(() -> {
      try {
        return Either.right(fUtil.getSpaceGroupMembers(space, baseGroupName));
      } catch (AuthorizationException | EntityException | SpaceGroupPatternMismatchException e) {
        return Either.left(e);
      }
    });

    if (result.isLeft()) {
      Exception exception = result.left().get();
      if (exception instanceof AuthorizationException) {
        throw (AuthorizationException) exception;
      }
      if (exception instanceof EntityException) {
        throw (EntityException) exception;
      }
      if (exception instanceof SpaceGroupPatternMismatchException) {
        throw (SpaceGroupPatternMismatchException) exception;
      }
    }

    return result.right().get();
  }

  @Override
  public String[] getSpaceGroupsFromCache(final Space space) throws AuthorizationException {
    // Only one checked type can occur, so the Either is typed with it and the exception is thrown
    // directly, with no type checks.
    Either<AuthorizationException, String[]> result = fTxTemplate.execute(() -> {
      try {
        return Either.right(fUtil.getSpaceGroupsFromCache(space));
      } catch (AuthorizationException e) {
        return Either.left(e);
      }
    });

    if (result.isLeft()) {
      throw result.left().get();
    }

    return result.right().getOrNull();
  }

  @Override
  public String[] refreshSpaceGroupsCache(final Space space) throws AuthorizationException {
    // Same as getSpaceGroupsFromCache, but calls the utility's refresh method instead of only
    // reading the cache.
    Either<AuthorizationException, String[]> result = fTxTemplate.execute(() -> {
      try {
        return Either.right(fUtil.refreshSpaceGroupsCache(space));
      } catch (AuthorizationException e) {
        return Either.left(e);
      }
    });

    if (result.isLeft()) {
      throw result.left().get();
    }

    return result.right().getOrNull();
  }

  @Override
  public List<String> searchGroupCache(final Space space,
                                       final String query) throws AuthorizationException, EntityException {
    // A null space switches to the search that skips the cache. For example,
    // searchGroupCache(null, "dev") runs searchGroupsAvoidCache("dev") over groups that are not
    // tied to one space.
    Either<Exception, List<String>> result = fTxTemplate.execute(() -> {
      try {
        if (space != null) {
          return Either.right(fUtil.searchGroupCache(space, query));
        } else {
          return Either.right(fUtil.searchGroupsAvoidCache(query));
        }
      } catch (AuthorizationException | EntityException e) {
        return Either.left(e);
      }
    });

    if (result.isLeft()) {
      Exception exception = result.left().get();
      if (exception instanceof AuthorizationException) {
        throw (AuthorizationException) exception;
      }
      if (exception instanceof EntityException) {
        throw (EntityException) exception;
      }
    }

    return result.right().get();
  }
}
