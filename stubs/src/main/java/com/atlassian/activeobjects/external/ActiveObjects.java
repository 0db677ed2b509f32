/* Stand-in for Confluence's ActiveObjects (the host; not rebuilt). */
package com.atlassian.activeobjects.external;


import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Declares fewer methods than Atlassian's ActiveObjects, which also offers executeInTransaction.
 */
public interface ActiveObjects {
	void migrate(Class<? extends RawEntity<?>>... entities);

	<T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

	<T extends RawEntity<K>, K> T get(Class<T> type, K key);

	<T extends RawEntity<K>, K> T[] find(Class<T> type);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

	<K> int count(Class<? extends RawEntity<K>> type);

	<K> int count(Class<? extends RawEntity<K>> type, Query query);

	void delete(RawEntity<?>... entities);

	<K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... params);

	void flush(RawEntity<?>... entities);
}
