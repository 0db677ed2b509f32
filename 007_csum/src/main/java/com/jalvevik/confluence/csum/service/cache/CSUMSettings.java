/*
 * Gives the shared Settings base class this plugin's fixed artifact id and display name through
 * two overrides. Spring builds the component and passes the three Atlassian services, imported
 * from the host through @ComponentImport, straight to the base constructor.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CSUMSettings extends Settings {
    /**
     * Constants that the overrides below return on every call.
     */
    private static final String artifactId = "csum";
    private static final String pluginName = "Confluence Space User Management";

    @Autowired
    public CSUMSettings(@ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport PluginAccessor pluginAccessor) {
        super(pluginLicenseManager, pluginSettingsFactory, pluginAccessor);
    }

    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @Override
    public String getPluginName() {
        return pluginName;
    }

}
