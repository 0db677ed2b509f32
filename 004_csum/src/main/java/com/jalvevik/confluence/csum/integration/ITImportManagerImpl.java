/*
 * Runs a group import between spaces, and optionally the groups' users, inside one SAL
 * transaction. The detailed import result is reduced to a single success flag.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.jalvevik.confluence.csum.api.ITImportManager;
import com.jalvevik.confluence.csum.rest.beans.JSONImportGroupsResult;
import com.jalvevik.confluence.csum.util.ImportSpaceGroupUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ITImportManagerImpl implements ITImportManager {

	private final TransactionTemplate fTxTemplate;
	private final ImportSpaceGroupUtil fImportSpaceGroupUtil;

	@Autowired
	public ITImportManagerImpl(@ComponentImport TransactionTemplate txTemplate, ImportSpaceGroupUtil importSpaceGroupUtil) {
		fTxTemplate = txTemplate;
		fImportSpaceGroupUtil = importSpaceGroupUtil;
	}
	
	@Override
	public boolean importGroups(String currentSpaceKey, String importFromSpaceKey, String groupsToImportCSV, boolean importUsers) {
		return fTxTemplate.execute(() -> {
			JSONImportGroupsResult result = fImportSpaceGroupUtil.importGroupsAndUsers(currentSpaceKey, importFromSpaceKey, groupsToImportCSV, importUsers);
			// Success requires no exception bean and both failure lists to be non-null and empty.
			// A null list counts as failure, as does one failed user even when all groups
			// imported.
			return result.getExceptionBean() == null && result.getFailedGroups() != null && result.getFailedGroups().isEmpty()
					&& result.getFailedUsers() != null && result.getFailedUsers().isEmpty();
		});
	}

}
