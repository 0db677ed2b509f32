package com.jalvevik.confluence.csum.service;

import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGeneralBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigGroupBean;
import com.jalvevik.confluence.csum.rest.beans.config.AdminConfigUserBean;

import java.util.List;

/**
 * Validation contract for the group, user and general admin config sections. Each validate method
 * returns every problem found as readable messages, and an empty list means the data can be saved.
 * isRegExpValid reports whether a pattern compiles.
 */
public interface AdminConfigService {

    /**
     * Check an AdminConfigGroupBean configuration to make sure it is valid
     *
     * @param adminConfigGroupBean The configuration to check
     * @return Zero or more error messages depending on if the configuration is valid, as a List of Strings
     */
    List<String> validateConfigGroupData(AdminConfigGroupBean adminConfigGroupBean);

    /**
     * Check an AdminConfigUserBean configuration to make sure it is valid
     *
     * @param adminConfigUserBean The configuration to check
     * @return Zero or more error messages depending on if the configuration is valid, as a List of Strings
     */
    List<String> validateConfigUserData(AdminConfigUserBean adminConfigUserBean);

    /**
     * Check an AdminConfigGeneralBean configuration to make sure it is valid
     *
     * @param adminConfigGeneralBean The configuration to check
     * @return Zero or more error messages depending on if the configuration is valid, as a List of Strings
     */
    List<String> validateConfigGeneralData(AdminConfigGeneralBean adminConfigGeneralBean);

    /**
     * Check a regular expression is valid
     *
     * @param regExpInput The regular expression to check
     * @return true when the regular expression is valid, otherwise false
     */
    boolean isRegExpValid(String regExpInput);
}
