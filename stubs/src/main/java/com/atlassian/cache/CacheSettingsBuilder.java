/* Stand-in for atlassian-cache's CacheSettingsBuilder (the host; not rebuilt). */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
	private boolean fRemote;
	private Integer fMaxEntries;
	private Long fExpireAfterAccess;
	private boolean fFlushable;

	public CacheSettingsBuilder remote() {
		fRemote = true;
		return this;
	}

	public CacheSettingsBuilder replicateViaInvalidation() {
		return this;
	}

	public CacheSettingsBuilder replicateAsynchronously() {
		return this;
	}

	public CacheSettingsBuilder maxEntries(int max) {
		fMaxEntries = max;
		return this;
	}

	public CacheSettingsBuilder expireAfterAccess(long time, TimeUnit unit) {
		fExpireAfterAccess = unit.toMillis(time);
		return this;
	}

	public CacheSettingsBuilder flushable() {
		fFlushable = true;
		return this;
	}

	public CacheSettings build() {
		return new CacheSettings(fRemote, fMaxEntries, fExpireAfterAccess, fFlushable);
	}
}
