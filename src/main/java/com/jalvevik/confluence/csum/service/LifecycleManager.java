/*
 * Links the cache manager to the Spring bean lifecycle: caches are initialised once the bean's
 * properties are set, if that has not happened yet, and every cache is flushed when the bean is
 * destroyed.
 */
package com.jalvevik.confluence.csum.service;

import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LifecycleManager implements InitializingBean, DisposableBean
{
	private final ICSUMCacheManager fCacheManager;

	@Autowired
	public LifecycleManager(ICSUMCacheManager cacheManager)
	{
		fCacheManager = cacheManager;
	}

	public void destroy()
	{
		fCacheManager.flushAll();
	}

	public void afterPropertiesSet()
	{
		//enforce cache initialising once plugin started if not done already
		fCacheManager.initCachesIfRequired();
	}
}
