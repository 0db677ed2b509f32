/*
 * Holds the Spring-created cache manager behind a static instance, so code not managed by Spring
 * can reach it through getInstance.
 */
package com.jalvevik.confluence.csum.ui;

import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of ICSUMStaticAccessor
 */
@Component
public class CSUMStaticAccessor implements ICSUMStaticAccessor  {

	private final ICSUMCacheManager fCacheManager;
	private static CSUMStaticAccessor gInstance = null;
	
	@Autowired
	public CSUMStaticAccessor(ICSUMCacheManager aCacheManager) {
		fCacheManager = aCacheManager;
		// Only the first constructed instance is published; getInstance returns null until Spring
		// has built this bean.
		if(gInstance == null) {
			gInstance = this;
		}
	}

	public static CSUMStaticAccessor getInstance() {
		return gInstance;
	}
	
	/* (non-Javadoc)
	 * @see com.jalvevik.confluence.csum.ui.ICSUMStaticAccessor#getCacheManager()
	 */
	@Override
	public ICSUMCacheManager getCacheManager() {
		return fCacheManager;
	}
	
}
