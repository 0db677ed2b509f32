/*
 * Runs a group clone between two spaces inside a transaction and reduces the detailed result to a
 * single success flag. The clone itself is delegated to CloneSpaceGroupUtil.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.jalvevik.confluence.csum.api.ITCloneManager;
import com.jalvevik.confluence.csum.rest.beans.JSONCloneGroupsResult;
import com.jalvevik.confluence.csum.util.CloneSpaceGroupUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITCloneManagerImpl implements ITCloneManager {
	private final TransactionTemplate fTxTemplate;
	private final CloneSpaceGroupUtil fCloneSpaceGroupUtil;

	@Autowired
	public ITCloneManagerImpl(@ComponentImport TransactionTemplate txTemplate, 
			CloneSpaceGroupUtil cloneSpaceGroupUtil)
	{
		fTxTemplate = txTemplate;
		fCloneSpaceGroupUtil = cloneSpaceGroupUtil;
	}
	
	@Override
	public boolean cloneGroups(String currentSpaceKey, String cloneFromSpaceKey,
			String groupsToCloneCSV, boolean cloneUsers) {
		// Success requires no exception bean and both failure lists to be non-null and empty. For
		// example, an empty failedGroups list with a null failedUsers list yields false, and so
		// does a single failed user.
		return fTxTemplate.execute(() -> {
			JSONCloneGroupsResult result = fCloneSpaceGroupUtil.cloneGroupsAndUsers(currentSpaceKey, cloneFromSpaceKey, groupsToCloneCSV, cloneUsers);
			
			return (result.getExceptionBean() == null)
					&& (result.getFailedGroups() != null && result.getFailedGroups().isEmpty())
					&& (result.getFailedUsers() != null && result.getFailedUsers().isEmpty());
		});
	}

}
