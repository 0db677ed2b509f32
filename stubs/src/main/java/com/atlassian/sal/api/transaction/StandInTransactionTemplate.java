/* Stand-in for SAL's TransactionTemplate service (the host; not rebuilt): runs the callback. */
package com.atlassian.sal.api.transaction;

public class StandInTransactionTemplate implements TransactionTemplate {
	@Override
	public <T> T execute(TransactionCallback<T> action) {
		return action.doInTransaction();
	}
}
