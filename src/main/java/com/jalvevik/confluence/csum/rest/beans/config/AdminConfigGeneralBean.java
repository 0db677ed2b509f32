/*
 * Holds three general settings: whether personal space management is allowed, whether the add-on
 * is deactivated, and the downtime message. Binding reads and writes them through the public
 * getter/setter pairs.
 */
package com.jalvevik.confluence.csum.rest.beans.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "adminConfigGeneralBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class AdminConfigGeneralBean {

    private boolean personalSpaceManagementAllowed;
    private boolean addonDeactivated;
    private String addonDowntimeMessage;

    /**
     * The empty constructor lets binding create an instance before calling setters; fields left
     * unset stay false or null.
     */
    public AdminConfigGeneralBean() { }

    /**
     * The arguments are positional and the first two are both boolean, so swapping them compiles
     * without complaint.
     */
    public AdminConfigGeneralBean(boolean personalSpaceManagementAllowed, boolean addonDeactivated,
            String addonDowntimeMessage) {
        this.personalSpaceManagementAllowed = personalSpaceManagementAllowed;
        this.addonDeactivated = addonDeactivated;
        this.addonDowntimeMessage = addonDowntimeMessage;
    }

    public boolean getPersonalSpaceManagementAllowed() { return personalSpaceManagementAllowed; }
    public void setPersonalSpaceManagementAllowed(boolean personalSpaceManagementAllowed) {
        this.personalSpaceManagementAllowed = personalSpaceManagementAllowed;
    }
    
    public boolean getAddonDeactivated() { return addonDeactivated; }
    public void setAddonDeactivated(boolean addonDeactivated) {
        this.addonDeactivated = addonDeactivated;
    }
    
    public String getAddonDowntimeMessage() { return addonDowntimeMessage; }
    public void setAddonDowntimeMessage(String addonDowntimeMessage) {
        this.addonDowntimeMessage = addonDowntimeMessage;
    }
}
