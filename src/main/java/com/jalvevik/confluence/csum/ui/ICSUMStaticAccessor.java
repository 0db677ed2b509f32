package com.jalvevik.confluence.csum.ui;

import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;

/**
 * Interface exposing elements of Spring context to classes outside of its control
 */
public interface ICSUMStaticAccessor {
	
	/**
	 * Accessor for the cache manager
	 * @return ICSUMCacheManager implementation
	 */
	ICSUMCacheManager getCacheManager();

}
