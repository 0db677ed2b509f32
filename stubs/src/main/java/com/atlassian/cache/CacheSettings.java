/* Stand-in for atlassian-cache's CacheSettings (the host; not rebuilt). */
package com.atlassian.cache;

/** Settings as built by CacheSettingsBuilder; the stand-in keeps them but caches plainly in memory. */
public final class CacheSettings {
	private final boolean fRemote;
	private final Integer fMaxEntries;
	private final Long fExpireAfterAccessMillis;
	private final boolean fFlushable;

	CacheSettings(boolean remote, Integer maxEntries, Long expireAfterAccessMillis, boolean flushable) {
		fRemote = remote;
		fMaxEntries = maxEntries;
		fExpireAfterAccessMillis = expireAfterAccessMillis;
		fFlushable = flushable;
	}

	public boolean getRemote() {
		return fRemote;
	}

	public Integer getMaxEntries() {
		return fMaxEntries;
	}

	public Long getExpireAfterAccess() {
		return fExpireAfterAccessMillis;
	}

	public boolean getFlushable() {
		return fFlushable;
	}
}
