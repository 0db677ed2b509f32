/*
 * Runs the delegated space-group add and remove operations of PublicCSUMDlgSpaceGroupUtil inside a
 * SAL transaction, for integration tests. Each method calls the delegate within
 * fTxTemplate.execute, catches its checked exceptions inside the callback, logs them and returns
 * them as the left side of an Either. After the transaction, the exception is matched against the
 * method's declared exception types and rethrown, so callers catch the same types they would get
 * from the delegate. A successful result comes back through result.getOrNull().
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.fugue.Either;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.EntityException;
import com.jalvevik.confluence.csum.api.AuthorizationException;
import com.jalvevik.confluence.csum.api.DuplicateException;
import com.jalvevik.confluence.csum.api.GroupActionNotPermittedException;
import com.jalvevik.confluence.csum.api.ITPublicCSUMDlgSpaceGroupManager;
import com.jalvevik.confluence.csum.api.RemoveAllUsersException;
import com.jalvevik.confluence.csum.api.beans.JSONAddUserResultBean;
import com.jalvevik.confluence.csum.publicapi.components.PublicCSUMDlgSpaceGroupUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/***
 * Integration Tests for {@link ITPublicCSUMDlgSpaceGroupManager}
 */
@ExportAsService()
@Component
public class ITPublicApiDlgSpaceManagerImpl implements ITPublicCSUMDlgSpaceGroupManager{

    private static final Logger LOG = LogManager.getLogger(ITPublicApiDlgSpaceManagerImpl.class);
	
	/**
	 * Delegate that performs the actual group changes; this class only adds the transaction and
	 * exception handling.
	 */
	private final PublicCSUMDlgSpaceGroupUtil fDelegatedSpaceUtil;
	private final TransactionTemplate fTxTemplate;

	@Autowired
	public ITPublicApiDlgSpaceManagerImpl(PublicCSUMDlgSpaceGroupUtil util, @ComponentImport TransactionTemplate txTemplate)
	{
		fDelegatedSpaceUtil = util;
		fTxTemplate = txTemplate;
	}
	
	@Override
	public JSONAddUserResultBean[] addUsersToGroups(final Space space, final String groupNames, final String userNames,
			final String importViaGroups) throws AuthorizationException, EntityException, DuplicateException,
			GroupActionNotPermittedException
	{
		// Checked exceptions are caught inside the callback, because a TransactionCallback cannot
		// throw them. Runtime exceptions propagate out of execute unchanged.
		Either<Exception, JSONAddUserResultBean[]> result =  fTxTemplate.execute((TransactionCallback<Either<Exception, JSONAddUserResultBean[]>>) () -> {
			try {
				// The space and the name strings are passed unchanged; the delegate parses them.
				return Either.right(fDelegatedSpaceUtil.addUsersToGroups(space,groupNames,userNames,importViaGroups));
			} catch (EntityException | AuthorizationException e) {
				// A null space is logged as "null".
				LOG.error("Could not add users/groups to space group(s): " + groupNames + " in space " + (space != null ? space : "null"), e);
				return Either.left(e);
			}
		});

		if(result.isLeft()) {
			Exception ex = result.left().get(); 
			// The instanceof checks restore the declared exception types that were lost when the
			// exceptions were carried through the Either.
			if(ex instanceof AuthorizationException) {
				throw (AuthorizationException) ex;
			}
			if(ex instanceof DuplicateException) {
				throw (DuplicateException) ex;
			}
			if(ex instanceof GroupActionNotPermittedException) {
				throw (GroupActionNotPermittedException) ex;
			}
			if(ex instanceof EntityException) {
				throw (EntityException) ex;
			}
		}
		
		// On the success path, this yields the delegate's result array.
		return result.getOrNull();
	}

	 /**
     * Removes one or more users/groups from a delegated space-admin group
     * @param dlgGroups from which to remove users/groups
     * @param userNames string of users to remove
     * @param membershipGroups string of user and/or groups to remove
     * @param spaceKey in which the dlgGroups occur
     * @return informative messages
     * @throws EntityException on a system-level error
     * @throws AuthorizationException if user is not authorized
	 * @see PublicCSUMDlgSpaceGroupUtil#removeUsersSpaceDlgGroups(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
	@Override
	public List<String> removeUsersSpaceDlgGroups(final String dlgGroups,
			final String userNames, final String membershipGroups,
			final String spaceKey) throws EntityException, AuthorizationException, DuplicateException, GroupActionNotPermittedException
	{
		// Works like addUsersToGroups, but the callback also catches RemoveAllUsersException.
		Either<Exception, List<String>> result =  fTxTemplate.execute((TransactionCallback<Either<Exception, List<String>>>)() -> {
			try {
				// The four strings go to the delegate unchanged, in the same order.
				return Either.right(fDelegatedSpaceUtil.removeUsersSpaceDlgGroups(dlgGroups, userNames, membershipGroups, spaceKey));
			} catch (EntityException |AuthorizationException |RemoveAllUsersException e) {
				LOG.error("Could not add users/groups to space group(s): " + dlgGroups + " in space " + (spaceKey != null ? spaceKey : "null"), e);
				return Either.left(e);
			}
		});
		
		// Rethrows with the declared types, in the same order of checks as addUsersToGroups.
		if(result.isLeft()) {
			Exception ex = result.left().get();
			if(ex instanceof AuthorizationException) {
				throw (AuthorizationException) ex;
			}
			if(ex instanceof DuplicateException) {
				throw (DuplicateException) ex;
			}
			if(ex instanceof GroupActionNotPermittedException) {
				throw (GroupActionNotPermittedException) ex;
			}
			if(ex instanceof EntityException) {
				throw (EntityException) ex;
			}
		}
		
		// On the success path, this yields the delegate's list of messages.
		return result.getOrNull();
	}
}
