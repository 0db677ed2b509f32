package com.jalvevik.confluence.csum.api;

import com.jalvevik.confluence.csum.api.beans.ConfigBean;

/**
 * Interface to the config manager.
 *
 *
 */
public interface ITConfigManager {

	/**
	 * Get configuration bean.
	 * @return ConfigBean
	 */
	ConfigBean getConfiguration();
	/**
	 * Set the configuration.
	 * @param config	The config bean
	 */
	void setConfiguration(ConfigBean config);



}
