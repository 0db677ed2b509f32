package com.jalvevik.confluence.csum.service;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of settings.
 *
 */
@Component
public class CSUMSettings extends Settings {
	
	// Member variables
	private final static String artifactId = "csum";
	private final static String pluginName = "Confluence Space User Management";

    /**
     * @param pluginLicenseManager -- container interface that is used to retrieve information that is important for the correct running and display of add-on
     * @param pluginSettingsFactory -- interface is used to create/or use already available plug-in settings
     */
    @Autowired
    public CSUMSettings(@ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport PluginSettingsFactory pluginSettingsFactory, @ComponentImport PluginAccessor pluginAccessor) {
    	// The superclass receives all three container services. This class only supplies the fixed
    	// artifact id and plugin name through the overrides below.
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
