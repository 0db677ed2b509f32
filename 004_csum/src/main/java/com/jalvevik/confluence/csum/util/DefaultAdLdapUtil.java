/*
 * Loads the bundled Active Directory LDAP example XML from the classpath and passes its text to
 * the LDAP hydration manager, which restores an LDAP configuration entity from it. The result is
 * "input" when the resource was found and restored, and null when the resource is missing, in
 * which case an error is logged.
 */
package com.jalvevik.confluence.csum.util;

import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ldap.LDAPHydrationManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultAdLdapUtil {
	
	private final LDAPHydrationManager fLDAPHydrationManager;
	
	@Autowired
	public DefaultAdLdapUtil(LDAPHydrationManager ldapHydrationManager) {
        super();
        this.fLDAPHydrationManager = ldapHydrationManager;
    }
	private static final Logger LOG = LogManager.getLogger(DefaultAdLdapUtil.class);

    private static final String LDAP_EXAMPLE_DIR = "csum/ldap-templates";

    public String doCreateDefaultAdLdap() throws JAXBException, IOException {
		String ret = null;
        String resourceName = "example-ldap-activedirectory.xml";

        String asXml = null;
        // The class loader resolves "csum/ldap-templates/example-ldap-activedirectory.xml" and
        // returns null when it is not on the classpath, so asXml stays null and the error branch
        // runs.
        InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName);
        if (resourceAsStream != null) {
            // A default was provided
            LOG.info("Creating by Active Directory example");
            
            // The finally block closes the stream even if reading fails; an IOException from
            // reading or closing goes to the caller.
            try {
            	asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
            }
            finally {
            	resourceAsStream.close();
            }
        } 
        if (asXml != null) {
           // A JAXBException raised while restoring from the XML goes to the caller, and ret stays
           // unset.
           CSUMLdapConfigEntity configEntity = fLDAPHydrationManager.restoreLDAPFromXml(asXml);
           configEntity.getID();

            boolean fIsEdit = false;

            // "input" is the only non-null result, so callers can treat null as failure.
            ret = "input";
        } else {
            LOG.error("Failed to populate xml data structure");
        }
		return ret;
	}

}
