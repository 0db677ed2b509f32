package com.jalvevik.confluence.csum.action;

/**
 * Only show and hide are defined.
 */
public interface ICSUMDataDefs {

    /**
     * what to do with disabled users
     */
    public enum DISABLED_USER_HANDLING {
        /**
         * The name matches the literal "show" that getConfig stores as the default disabled-user
         * handling.
         */
        show, // show them as normal
        hide // don't show them
    }

    /**
     * where a group rename takes effect
     */
    public enum RENAME_GROUP_SCOPES {
        GLOBAL, LOCAL
    }

    /**
     * where permissions are cleaned up after a group rename
     */
    public enum RENAME_GROUP_CLEANUP_SCOPES {
        GLOBAL, LOCAL, OFF
    }

}
