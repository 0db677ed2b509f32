/*
 * Moves plugin settings between a ConfigBean and two stores. Reads take the values from the cache
 * manager, and writes go to the persisted configuration entity through the Active Objects service.
 * The two methods copy the same set of fields one by one, so a setting added to the bean has to be
 * copied in both directions to round-trip. setConfiguration does not call the cache manager, so a
 * getConfiguration right after it returns whatever the cache holds at that moment.
 */
package com.jalvevik.confluence.csum.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.jalvevik.confluence.csum.ao.CSUMConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.api.ITConfigManager;
import com.jalvevik.confluence.csum.api.beans.ConfigBean;
import com.jalvevik.confluence.csum.service.cache.ICSUMCacheManager;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * IT integration test harness for ConfigurationBean
 */
@ExportAsService
@Component
public class ITConfigManagerImpl implements ITConfigManager {

    /**
     * Source of the values that getConfiguration returns.
     */
    private final ICSUMCacheManager fCacheManager;
    /**
     * Gives access to the stored configuration entity that setConfiguration updates and saves.
     */
    private final ICSUMActiveObjectService fAos;
    
    @Autowired
    public ITConfigManagerImpl (ICSUMCacheManager cacheManager, ICSUMActiveObjectService aos) {
        this.fCacheManager = cacheManager;
        this.fAos = aos;
    }

    @Override
    public ConfigBean getConfiguration() {
        // May be null, for example when nothing has been cached yet.
        ICSUMCachedConfig current = fCacheManager.getCachedConfig();
        
        // A new bean is built on each call, so setting fields on the returned bean does not change
        // the cached configuration object.
        ConfigBean bean = new ConfigBean();
        
        // When there is no cached configuration, the bean comes back with only the defaults its
        // constructor sets, not null.
        if (current != null) {
            
            // Each value is copied field by field from the cached view. A field not listed here
            // keeps its default on the returned bean even if the cache holds a value for it.
            bean.setGroupPrefixPattern(current.getGroupPrefixPattern());
            bean.setGroupSuffixPattern(current.getGroupSuffixPattern());
            bean.setAutoJoinGroups(current.getAutoJoinGroups());
            bean.setGroupActionsPermitted(current.isGroupActionsPermitted());
            bean.setGroupAddRemovePermitted(current.isGroupAddRemovePermitted());
            bean.setGroupRenamePermitted(current.isGroupRenamePermitted());
            bean.setRenameGlobalPermitted(current.isRenameGlobalPermitted());
            bean.setCleanSpacePermsSelected(current.getCleanSpacePermsSelected());
            bean.setCleanPagePermsSelected(current.getCleanPagePermsSelected());
            bean.setRemoveUserFromPermGrpPerm(current.isRemoveUserFromPermGrpPerm());
            bean.setDlgGrpActPerm(current.isDlgGrpActPerm());
            bean.setShowGroupInformation(current.getShowGroupInformation());
            bean.setGroupPrefixPattern(current.getGroupPrefixPattern());
            bean.setGroupSuffixPattern(current.getGroupSuffixPattern());
            bean.setGroupNameRegexp(current.getGroupNameRegexp());
            bean.setJiraRestPassword(current.getJiraRestPassword());
            bean.setJiraRestUrl(current.getJiraRestUrl());
            bean.setJiraRestUsername(current.getJiraRestUsername());
            bean.setMaxGroupIDsLimit(current.getMaxGroupIDsLimit());
            bean.setMaxUserIDsLimit(current.getMaxUserIDsLimit());
            bean.setPersonalSpaceAllowed(current.isPersonalSpaceAllowed());
            bean.setPluginDown(current.isPluginDown());
            bean.setPluginDownMsg(current.getPluginDownMsg());
            bean.setProviderType(current.getProviderType());
            bean.setUserManagerLocation(current.getUserManagerLocation());
            bean.setUserSearchEnabled(current.isUserSearchEnabled());
            bean.setDisabledUserHandling(current.getDisabledUserHandling());
            bean.setBlocklistGroups(current.getBlocklistGroups());
            bean.setGroupFilter(current.getGroupFilter());
            bean.setGroupFilterBehavior(current.getGroupFilterBehavior());
            bean.setCreateUsersEnabled(current.isCreateUsersEnabled());
            bean.setUserDirectories(current.getUserDirectories());
            bean.setExtLdapDirectories(current.getExtLdapDirectories());
            bean.setHideUserOperations(current.isHideUserOperations());
            bean.setHideGroupOperations(current.isHideGroupOperations());
            bean.setAllowAdminDeleteAudits(current.isAllowAdminDeleteAudits());
            bean.setGroupPageProcessing(current.isGroupPageProcessing());
            bean.setUserPageProcessing(current.isUserPageProcessing());
            bean.setDisableFileImport(current.getDisableFileImport());
            bean.setDisableFileExport(current.getDisableFileExport());
            bean.setIgnorePermissionCheck(current.isIgnorePermissionCheck());

            
        }
        return bean;
    }

    @Override
    public void setConfiguration(ConfigBean config) {
        // The entity is loaded first so that the bean's values can be written onto the existing
        // record.
        CSUMConfigEntity entity = fAos.getConfig();
        
        // If the service finds no configuration entity, nothing is written or saved and the call
        // returns without any signal to the caller.
        if (entity != null) {
            // Every listed field is overwritten from the bean, including null or default values. A
            // bean with only a few fields set therefore replaces the other stored settings with
            // whatever the bean holds for them.
            entity.setGroupPrefixPattern(config.getGroupPrefixPattern());
            entity.setGroupSuffixPattern(config.getGroupSuffixPattern());
            entity.setAutoJoinGroups(config.getAutoJoinGroups());
            entity.setGroupActionsPermitted(config.isGroupActionsPermitted());
            entity.setGroupAddRemovePermitted(config.isGroupAddRemovePermitted());
            entity.setGroupRenamePermitted(config.isGroupRenamePermitted());
            entity.setRenameGlobalPermitted(config.isRenameGlobalPermitted());
            entity.setCleanSpacePermsSelected(config.getCleanSpacePermsSelected());
            entity.setCleanPagePermsSelected(config.getCleanPagePermsSelected());
            entity.setRemoveUserFromPermGrpPerm(config.isRemoveUserFromPermGrpPerm());
            entity.setDlgGrpActPerm(config.isDlgGrpActPerm());
            entity.setShowGroupInformation(config.getShowGroupInformation());
            entity.setGroupPrefixPattern(config.getGroupPrefixPattern());
            entity.setGroupSuffixPattern(config.getGroupSuffixPattern());
            entity.setGroupNameRegexp(config.getGroupNameRegexp());
            entity.setJiraRestPassword(config.getJiraRestPassword());
            entity.setJiraRestUrl(config.getJiraRestUrl());
            entity.setJiraRestUsername(config.getJiraRestUsername());
            entity.setMaxGroupIDsLimit(config.getMaxGroupIDsLimit());
            entity.setMaxUserIDsLimit(config.getMaxUserIDsLimit());
            entity.setPersonalSpaceAllowed(config.isPersonalSpaceAllowed());
            entity.setPluginDown(config.isPluginDown());
            entity.setPluginDownMsg(config.getPluginDownMsg());
            entity.setProviderType(config.getProviderType());
            entity.setUserManagerLocation(config.getUserManagerLocation());
            entity.setUserSearchEnabled(config.isUserSearchEnabled());
            entity.setDisabledUserHandling(config.getDisabledUserHandling());
            entity.setBlocklistGroups(config.getBlocklistGroups());
            entity.setGroupFilter(config.getGroupFilter());
            entity.setGroupFilterBehavior(config.getGroupFilterBehavior());
            entity.setCreateUsersEnabled(config.isCreateUsersEnabled());
            entity.setUserDirectories(config.getUserDirectories());
            entity.setExtLdapDirectories(config.getExtLdapDirectories());
            entity.setHideUserOperations(config.isHideUserOperations());
            entity.setHideGroupOperations(config.isHideGroupOperations());
            entity.setAllowAdminDeleteAudits(config.isAllowAdminDeleteAudits());
            entity.setGroupPageProcessing(config.isGroupPageProcessing());
            entity.setUserPageProcessing(config.isUserPageProcessing());
            entity.setDisableFileImport(config.getDisableFileImport());
            entity.setDisableFileExport(config.getDisableFileExport());
            entity.setIgnorePermissionCheck(config.isIgnorePermissionCheck());
            
            // The changes made by the setters above are handed to the service for persistence in
            // one call, once every field has been copied.
            fAos.saveCSUMConfigEntity(entity);
        }
            
    }

}
