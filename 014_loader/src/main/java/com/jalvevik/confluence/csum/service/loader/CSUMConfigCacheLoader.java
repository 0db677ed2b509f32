/*
 * Builds the single configuration cache entry from the stored config entity; the key passed to
 * load is ignored.
 */
package com.jalvevik.confluence.csum.service.loader;

import com.atlassian.cache.CacheLoader;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedConfig;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;

import javax.annotation.Nonnull;

/**
 * Populates the cache for CSUM configuration 
 *
 */
public class CSUMConfigCacheLoader implements CacheLoader<String, ICSUMCachedConfig>{

	private final ICSUMActiveObjectService fCao;
	  
	public CSUMConfigCacheLoader(ICSUMActiveObjectService cao) {
		fCao = cao;
	}
	

	@Override
	public ICSUMCachedConfig load(@Nonnull String key) {
		// A default-constructed config is returned when getConfig yields null, so the cache never
		// holds a null value.
		CSUMCachedConfig result = new CSUMCachedConfig();
		CSUMConfigEntity configEntity = fCao.getConfig();
		if(configEntity != null) {
			result = new CSUMCachedConfig(configEntity);
		}
		return result;
	}
	

}
