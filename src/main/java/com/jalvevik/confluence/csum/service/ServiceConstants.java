/*
 * Names of the default Confluence and Jira user groups.
 */
package com.jalvevik.confluence.csum.service;

public interface ServiceConstants {
    public static final String CONFLUENCE_USERS_GROUP_NAME = "confluence-users";
    public static final String JIRA_USERS_GROUP_NAME = "jira-users";
}
