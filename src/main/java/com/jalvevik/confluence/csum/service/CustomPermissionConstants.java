/*
 * Constants shared across the plugin: the plugin key, the SPACEKEY placeholder used in the default
 * prefix for new group names (the suffix is empty), the manager locations and the resource bundle
 * key.
 */
package com.jalvevik.confluence.csum.service;

public interface CustomPermissionConstants {

	public static final String PLUGIN_KEY = "sample.author.confluence.permissionmgmt";

    public static final String SPACEKEY = "SPACEKEY";

    public static final String DEFAULT_NEW_GROUP_NAME_PREFIX = SPACEKEY + "-";
    public static final String DEFAULT_NEW_GROUP_NAME_SUFFIX = "";

    public enum MANAGER_LOCATIONS { Confluence, Jira };
    
    public static final String RESOURCE_BUNDLE_KEY = "csumresources";
}
