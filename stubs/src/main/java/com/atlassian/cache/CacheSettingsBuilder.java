/* Stand-in for atlassian-cache's CacheSettingsBuilder (the host; not rebuilt): the settings do not change the stand-in's caches. */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
	public CacheSettingsBuilder remote() {
		return this;
	}

	public CacheSettingsBuilder replicateViaInvalidation() {
		return this;
	}

	public CacheSettingsBuilder replicateAsynchronously() {
		return this;
	}

	public CacheSettingsBuilder maxEntries(int max) {
		return this;
	}

	public CacheSettingsBuilder expireAfterAccess(long time, TimeUnit unit) {
		return this;
	}

	public CacheSettingsBuilder flushable() {
		return this;
	}

	public CacheSettings build() {
		return new CacheSettings();
	}
}
