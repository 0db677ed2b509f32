/*
 * Checks that the bundled Active Directory LDAP example template can be read from the classpath
 * under csum/ldap-templates. doCreateDefaultAdLdap returns "input" when the file is found and read
 * as UTF-8, and returns null and logs an error when it is missing.
 */
package com.jalvevik.confluence.csum.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultAdLdapUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultAdLdapUtil.class);
    private static final String LDAP_EXAMPLE_DIR = "csum/ldap-templates";

    @Autowired
    public DefaultAdLdapUtil() {

    }


    public String doCreateDefaultAdLdap() throws IOException {
    	String ret = null;
     	String resourceName = "example-ldap-activedirectory.xml";
    	String asXml = null;
        // try-with-resources closes the stream, and an IOException while reading propagates to the
        // caller. The text read is only tested for null.
        try (final InputStream resourceAsStream = getClass().getClassLoader().
        		getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName)) {
            if (resourceAsStream != null) {
            	LOG.info("Creating by Active Directory example");
                asXml = IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
            }
        }
        if (asXml != null) {
        	ret = "input";
        } else {
        	LOG.error("Failed to populate xml data structure");
        }
        return ret;
    }
   
    
}
