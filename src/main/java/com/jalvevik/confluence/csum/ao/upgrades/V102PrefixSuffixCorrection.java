/*
 * Upgrade task for model version 102 that lowercases each config row's group prefix and suffix
 * patterns while keeping the SPACEKEY placeholder uppercase, then saves each row. Errors are
 * logged and not thrown.
 */
package com.jalvevik.confluence.csum.ao.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;

import org.apache.log4j.Logger;

public class V102PrefixSuffixCorrection implements ActiveObjectsUpgradeTask {

  static final Logger LOG = Logger.getLogger(V102PrefixSuffixCorrection.class);
 
  static final ModelVersion VERSION = ModelVersion.valueOf("102");
  
  public ModelVersion getModelVersion() {
    return VERSION;
  }

  @Override
  public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
    // Only run if the current version is not newer than our version
    if (currentVersion.isNewerThan(VERSION)) {
      return;
    }
    
    // Use AO helper to ensure the config table exists
    ao.migrate(CSUMConfigEntity.class);
    
    // Now update the entities
    try {
      
      LOG.info("Ensuring that group prefix and suffix patterns are lowercase");
      
      CSUMConfigEntity[] allConfigs = (CSUMConfigEntity[]) ao.find(CSUMConfigEntity.class);
      
      for (CSUMConfigEntity config : allConfigs) {
        String prefix = config.getGroupPrefixPattern();
    
        // Null or empty patterns are left untouched.
        if (prefix != null && !prefix.isEmpty()) {
          // Lowercasing first and then restoring the placeholder means "Grp-SpaceKey-" becomes
          // "grp-spacekey-" and then "grp-SPACEKEY-". Any other casing of the placeholder is also
          // normalized to SPACEKEY.
          config.setGroupPrefixPattern(prefix.toLowerCase().replace("spacekey", "SPACEKEY"));
        }
        
        String suffix = config.getGroupSuffixPattern();
        
        if (suffix != null && !suffix.isEmpty()) {
          config.setGroupSuffixPattern(suffix.toLowerCase().replace("spacekey", "SPACEKEY"));
        }

        // Each row is saved even when neither pattern changed.
        config.save();
      }
    } catch (Exception e) {
      LOG.error("Upgrade problem: " + e.getLocalizedMessage(), e);
    }    
  }
}
