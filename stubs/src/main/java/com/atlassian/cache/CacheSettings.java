/* Stand-in for atlassian-cache's CacheSettings (the host; not rebuilt). */
package com.atlassian.cache;

/** Settings as built by CacheSettingsBuilder; the stand-in keeps them but caches plainly in memory. */
public final class CacheSettings {
	private final boolean remote;
	private final Integer maxEntries;
	private final Long expireAfterAccessMillis;
	private final boolean flushable;

	CacheSettings(boolean remote, Integer maxEntries, Long expireAfterAccessMillis, boolean flushable) {
		this.remote = remote;
		this.maxEntries = maxEntries;
		this.expireAfterAccessMillis = expireAfterAccessMillis;
		this.flushable = flushable;
	}

	public boolean getRemote() {
		return remote;
	}

	public Integer getMaxEntries() {
		return maxEntries;
	}

	public Long getExpireAfterAccess() {
		return expireAfterAccessMillis;
	}

	public boolean getFlushable() {
		return flushable;
	}
}
