/*
 * Upgrade task for model version 103 that looks up a managed cache by its fixed name and clears it
 * if present. It does not touch the ActiveObjects store.
 */
package com.jalvevik.confluence.csum.ao.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.ManagedCache;

import org.apache.log4j.Logger;

public class V103KillOrphanedCachedConfig implements ActiveObjectsUpgradeTask {

  static final Logger LOG = Logger.getLogger(V103KillOrphanedCachedConfig.class);
 
  static final ModelVersion VERSION = ModelVersion.valueOf("103");
  
  /**
   * Cache manager given at construction and used to find the cache by name.
   */
  private CacheManager fCacheMgr;
  
  public V103KillOrphanedCachedConfig(CacheManager cacheManager) {
    fCacheMgr = cacheManager;
  }
      
  public ModelVersion getModelVersion() {
    return VERSION;
  }

  @Override
  public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
    // Only run if the current version is not newer than our version
    if (currentVersion.isNewerThan(VERSION)) {
      return;
    }
    
    LOG.info("Checking for orphaned CSUM config cache");

    // The cache is found by its string name, so no class of that name needs to exist. Lookup or
    // clear failures are only logged.
    try {
      // the old cache class CSUMConfigCacheEntry is no longer built: name it as a string
      ManagedCache configCache = fCacheMgr.getManagedCache("com.jalvevik.confluence.csum.service.cache.CSUMConfigCacheEntry.cache");
      // A null result means there is no such cache, and nothing is cleared.
      if (configCache != null) {
        LOG.info("Found orphaned CSUM config cache from previous installation, clearing");
        configCache.clear();
      }
    } catch (Exception e) {
      LOG.error("Upgrade problem: " + e.getLocalizedMessage(), e);
    }    
  }
}
