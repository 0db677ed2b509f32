/*
 * Copies the legacy permission configuration into a single new ActiveObjects config row when the
 * stored model version is not newer than 100. The text flags held by the legacy object are turned
 * into booleans. Missing prefix and suffix patterns get defaults, and the numeric limits are
 * parsed from strings. Any failure is logged and swallowed, so a failed migration leaves the
 * upgrade sequence running.
 */
package com.jalvevik.confluence.csum.ao.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.legacy.CustomPermissionConfiguration;

import org.apache.log4j.Logger;

/**
 * Migrates the legacy configuration data into the ActiveObjects store.
 */
public class V100ConfigMigrationUpgradeTask implements ActiveObjectsUpgradeTask {

  static final Logger LOG = Logger.getLogger(V100ConfigMigrationUpgradeTask.class);
 
  /**
   * Version this task upgrades to; upgrade compares the current model version against it to decide
   * whether to skip.
   */
  static final ModelVersion VERSION = ModelVersion.valueOf("100");
  
  /**
   * Legacy settings source given at construction; when it is null, migrateConfig creates no row.
   */
  private CustomPermissionConfiguration fConfig;
  
  public V100ConfigMigrationUpgradeTask(CustomPermissionConfiguration input) {
    fConfig = input;
  }
  
  @Override
  public ModelVersion getModelVersion() {
    return VERSION;
  }

  /**
   * Skips work when the stored model is already past 100, for example current "101". Otherwise it
   * makes sure the config table exists before any row is created in it.
   */
  @Override
  public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
    // Only run if the current version is not newer than our version
    if (currentVersion.isNewerThan(VERSION)) {
      return;
    }
    
    // Use AO helper to ensure the config table exists
    ao.migrate(CSUMConfigEntity.class);
    
    // Now populate the entity
    LOG.info("Migrating legacy config storage to ActiveObjects");

    // Exceptions are logged rather than thrown, so the upgrade call itself returns normally.
    try {
      migrateConfig(ao);
    } catch (Exception e) {
      LOG.error("Upgrade problem: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Creates exactly one config row per call, so running it twice would leave two rows.
   */
  private void migrateConfig(ActiveObjects ao) {
    if (fConfig != null) {
      try {
        
        // The row is created first and filled through setters; the values only persist once save
        // is called at the end.
        CSUMConfigEntity config = (CSUMConfigEntity)ao.create(CSUMConfigEntity.class);
        
        String pluginDown = fConfig.getPluginDown();
        // Only the exact string "YES" marks the plugin as down; null, "yes" or anything else gives
        // false.
        boolean isDown =  ("YES".equals(pluginDown));
        config.setPluginDown(isDown);
            
        config.setPluginDownMsg(fConfig.getDownTimeMessage());
        
        String groupActionsPermittedStr = fConfig.getGroupActionsPermitted();
        // These permissions default to allowed: only the exact string "NO" turns them off. For
        // example null or "maybe" gives true, and "NO" gives false.
        boolean groupActionsDisabled =  ("NO".equals(groupActionsPermittedStr));
        config.setGroupActionsPermitted(!groupActionsDisabled);
        
        String groupAddRemovePermittedStr = fConfig.getGroupAddRemovePermitted();
        boolean groupAddRemoveDisabled =  ("NO".equals(groupAddRemovePermittedStr));
        config.setGroupAddRemovePermitted(!groupAddRemoveDisabled);
        
        String removeUserFromPermGrpPermittedStr = fConfig.getRemoveUserFromPermGrpPerm();
        // This local is true when the legacy value is "NO", and the setter receives its inverse,
        // matching the pattern above.
        boolean removeUserFromPermGrpPermitted =  ("NO".equals(removeUserFromPermGrpPermittedStr));
        config.setRemoveUserFromPermGrpPerm(!removeUserFromPermGrpPermitted);
        
        String grpDlgActPermStr  = fConfig.getDlgGrpActPerm();
        boolean dlgGrpActDisabled =  ("NO".equals(grpDlgActPermStr));
        config.setDlgGrpActPerm(!dlgGrpActDisabled);
        
        String prefix = fConfig.getNewGroupNameCreationPrefixPattern();
        // A missing prefix falls back to "SPACEKEY-", while a missing suffix below falls back to
        // an empty string.
        if (prefix != null) {
          config.setGroupPrefixPattern(prefix);
        } else {
          config.setGroupPrefixPattern("SPACEKEY-");
        }
            
        
        String suffix = fConfig.getNewGroupNameCreationSuffixPattern();
        if (suffix != null) {
          config.setGroupSuffixPattern(suffix);
        } else {
          config.setGroupSuffixPattern("");
        }
        
        String personalAllowed = fConfig.getPersonalSpaceAllowed();
        // Unlike the permissions above, personal spaces default to not allowed: only "YES" enables
        // them.
        boolean isPersonalAllowed = ("YES".equals(personalAllowed));
        config.setPersonalSpaceAllowed(isPersonalAllowed);
        
        String userSearch = fConfig.getUserSearchEnabled();
        // User search defaults to enabled unless the legacy value is exactly "NO".
        boolean isUserSearchOff = ("NO".equals(userSearch));
        config.setUserSearchEnabled(!isUserSearchOff);
        
        config.setUserManagerLocation(fConfig.getUserManagerLocation());
        
        // The JIRA REST credentials and URL are copied as the legacy object returns them,
        // including null.
        config.setJiraRestPassword(fConfig.getJiraRestPassword());
        config.setJiraRestUrl(fConfig.getJiraRestUrl());
        config.setJiraRestUsername(fConfig.getJiraRestUsername()); 
        
        // With a value of "25" the limit becomes 25, and with "abc" the parse fails and 0 is
        // stored. With null the setter is never called, and the entity keeps whatever default it
        // has.
        int maxGroups = 0;
        
        if (fConfig.getMaxGroupIDsLimit() != null) {
          try {
            maxGroups = Integer.parseInt(fConfig.getMaxGroupIDsLimit());
          } catch (NumberFormatException ex) {
            LOG.error("MaxGroupIDsLimit is null or not integer, leaving field as 0");
          }
          config.setMaxGroupIDsLimit(maxGroups);
        }
        
        int maxUsers = 0;
        if (fConfig.getMaxUserIDsLimit() != null) {
          try {
            maxUsers = Integer.parseInt(fConfig.getMaxUserIDsLimit());
          } catch (NumberFormatException ex) {
            LOG.error("MaxUserIDsLimit is null or not integer, leaving field as 0");
          }
          config.setMaxUserIDsLimit(maxUsers);
        }
        
        // Ok save the config
        config.save();
        LOG.debug("Configuration migrated OK: id=" + config.getID());
      } catch (Exception e) {
        // Any failure while filling or saving is logged here. A row created by ao.create before
        // the failure is not removed.
        LOG.error("Failed to migrate CSUM Configuration to ActiveObjects store: " + e.getLocalizedMessage(), e);
      }
    }
  }
}
