/* Stand-in for atlassian-cache's CacheSettings (the host; not rebuilt): the stand-in caches plainly in memory. */
package com.atlassian.cache;

public final class CacheSettings {
}
