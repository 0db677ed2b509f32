/* Stand-in for SAL's TransactionCallback (the host; not rebuilt). */
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {
	T doInTransaction();
}
