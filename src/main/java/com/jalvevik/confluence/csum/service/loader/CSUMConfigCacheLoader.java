package com.jalvevik.confluence.csum.service.loader;

import com.atlassian.cache.CacheLoader;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedConfig;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;

import jakarta.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the plugin configuration for the cache from the Active Objects service, returning a
 * CSUMCachedConfig built from the stored config entity, or an empty one when none exists. The key
 * is ignored and the load time is logged at debug level.
 */
public class CSUMConfigCacheLoader implements CacheLoader<String, ICSUMCachedConfig> {

	private final ICSUMActiveObjectService fCao;
	private static final Logger LOG = LoggerFactory.getLogger(CSUMConfigCacheLoader.class);

	public CSUMConfigCacheLoader(ICSUMActiveObjectService cao) {
		fCao = cao;
	}


	@Override
	public ICSUMCachedConfig load(@Nonnull String key) {
		long start = System.currentTimeMillis();
		// an empty config is returned when no config entity exists
		CSUMCachedConfig result = new CSUMCachedConfig();
		// Runs on every cache miss; its cost is what the debug load time below measures.
		CSUMConfigEntity configEntity = fCao.getConfig();
		if(configEntity!=null) {
			result = new CSUMCachedConfig(configEntity);
		}
		long loadTime = System.currentTimeMillis() - start;
		LOG.debug("CacheLoadTime for " + CSUMCachedConfig.class.getName() + " was: " + loadTime + " mS");
		return result;
	}
}
