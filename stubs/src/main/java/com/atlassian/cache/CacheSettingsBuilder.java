/* Stand-in for atlassian-cache's CacheSettingsBuilder (the host; not rebuilt). */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
	private boolean remote;
	private Integer maxEntries;
	private Long expireAfterAccess;
	private boolean flushable;

	public CacheSettingsBuilder remote() {
		remote = true;
		return this;
	}

	public CacheSettingsBuilder replicateViaInvalidation() {
		return this;
	}

	public CacheSettingsBuilder replicateAsynchronously() {
		return this;
	}

	public CacheSettingsBuilder maxEntries(int max) {
		maxEntries = max;
		return this;
	}

	public CacheSettingsBuilder expireAfterAccess(long time, TimeUnit unit) {
		expireAfterAccess = unit.toMillis(time);
		return this;
	}

	public CacheSettingsBuilder flushable() {
		flushable = true;
		return this;
	}

	public CacheSettings build() {
		return new CacheSettings(remote, maxEntries, expireAfterAccess, flushable);
	}
}
