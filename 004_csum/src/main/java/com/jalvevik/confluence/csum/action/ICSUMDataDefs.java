package com.jalvevik.confluence.csum.action;

public interface ICSUMDataDefs {

    /**
     * what to do with disabled users
     */
    public enum DISABLED_USER_HANDLING {
        show, // show them as normal
        hide // don't show them
    }

}
