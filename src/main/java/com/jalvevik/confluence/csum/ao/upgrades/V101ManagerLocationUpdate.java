/*
 * Upgrade task for model version 101 that sets the user manager location of every stored config
 * row to the Confluence constant and saves each one. Errors are logged and not thrown.
 */
package com.jalvevik.confluence.csum.ao.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.service.CustomPermissionConstants;

import org.apache.log4j.Logger;

public class V101ManagerLocationUpdate implements ActiveObjectsUpgradeTask {

  static final Logger LOG = Logger.getLogger(V101ManagerLocationUpdate.class);
 
  /**
   * Stored model versions newer than this skip the task.
   */
  static final ModelVersion VERSION = ModelVersion.valueOf("101");
  
  public ModelVersion getModelVersion() {
    return VERSION;
  }

  /**
   * Makes sure the config table exists before the rows are read, so find works on a fresh schema.
   */
  @Override
  public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
    // Only run if the current version is not newer than our version
    if (currentVersion.isNewerThan(VERSION)) {
      return;
    }
    
    // Use AO helper to ensure the config table exists
    ao.migrate(CSUMConfigEntity.class);
    
    // Now update the entities
    LOG.info("Setting user manager location to Confluence");

    try {
      // Every row is overwritten, whatever location it held before. With no rows the loop does
      // nothing.
      CSUMConfigEntity[] allConfigs = (CSUMConfigEntity[]) ao.find(CSUMConfigEntity.class);
      for (CSUMConfigEntity aConfig : allConfigs) {
        aConfig.setUserManagerLocation(CustomPermissionConstants.MANAGER_LOCATIONS.Confluence.name());
        aConfig.save();
      }
    } catch (Exception e) {
      // A failure part way through leaves the rows saved so far updated.
      LOG.error("Upgrade problem: " + e.getLocalizedMessage(), e);
    }    
  }
}
