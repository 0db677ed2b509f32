/*
 * Encrypts the credentials of stored LDAP configs once. upgradeLDAPConfigs acts only when configs
 * exist and the CSUM home folder exists without slt.properties. It then creates the SecurityUtils
 * that encrypt relies on and pages through all configs in batches of 100. For each config it
 * encrypts the password, username and test lookup username, then saves it. Since SecurityUtils
 * creates the slt file, a later call finds that file and logs that the configs are already
 * encrypted.
 */
package com.jalvevik.confluence.csum.ldap;

import com.atlassian.confluence.setup.BootstrapManager;
import com.jalvevik.confluence.csum.ao.CSUMLdapConfigEntity;
import com.jalvevik.confluence.csum.ao.ICSUMActiveObjectService;
import com.jalvevik.confluence.csum.service.CSUMEncryptionException;
import com.jalvevik.confluence.csum.util.CSUMFileUtil;
import com.jalvevik.confluence.csum.util.SecurityUtils;

import java.io.File;
import java.io.IOException;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConfigEncryptionUpgrader  {
    private static final Logger LOG = LoggerFactory.getLogger(LdapConfigEncryptionUpgrader.class);

    private static final int BATCH_SIZE = 100;

    /**
     * These fields are static, so every instance shares them. The constructor overwrites
     * fCSUMFileUtil and fAos. fSecurityUtils is set only in upgradeLDAPConfigs, before encrypt
     * reads it.
     */
    private static SecurityUtils fSecurityUtils;
    private static CSUMFileUtil fCSUMFileUtil;
    private static ICSUMActiveObjectService fAos;
    private final BootstrapManager fBootstrapManager;
    private final String fServerId;

    public LdapConfigEncryptionUpgrader(BootstrapManager bootstrapManager, ICSUMActiveObjectService activeObjects, String serverId) {
        // SecurityUtils creates the slt file, so upgradeLDAPConfigs makes it only after finding none
        fBootstrapManager = bootstrapManager;
        fServerId = serverId;
        fCSUMFileUtil = new CSUMFileUtil(bootstrapManager);
        fAos = activeObjects;
    }

	/**
	 * Synchronized on this instance, so calls on the same object run one at a time.
	 */
	public synchronized void upgradeLDAPConfigs() {
        if (fCSUMFileUtil != null) {
            int ldapConfigCount = fAos.getLdapConfigCount();

            if (ldapConfigCount > 0) {
                File csumHomeDir = fCSUMFileUtil.getConfluenceHomeCSUMFolder();
                File slt = new File(csumHomeDir, "slt.properties");
                // A missing CSUM folder also leads to the "already encrypted" branch, not only an
                // existing slt file.
                if ((csumHomeDir.exists()) && ((!slt.exists()))) {
                    LOG.info("Starting the upgrade task...");
                    // Must run before encryptLdapConfigs, because encrypt reads fSecurityUtils.
                    fSecurityUtils = new SecurityUtils(fBootstrapManager, fServerId);
                    encryptLdapConfigs();
                    LOG.info("Upgrade task complete.");
                } else {
                    LOG.info("Ldap Configs already encrypted");
                }
            } else {
                LOG.info("No Ldap Config Entities to encrypt");
            }
        }
	}

    private void encryptLdapConfigs() {
        int batchStart = 0;
        // The count is read again here. For 250 configs the pages start at offsets 0, 100 and 200;
        // the offset then reaches 300, which is above the count, so the loop ends.
        int ldapConfigCount=fAos.getLdapConfigCount();

        do {
            CSUMLdapConfigEntity[] ldapConfigEntities = fAos
                    .getLdapConfigForQuery(Query.select().
                            limit(BATCH_SIZE).
                            offset(batchStart));

            if (ldapConfigEntities != null) {
                try {
                    encrypt(ldapConfigEntities);
                } catch (Exception e) {
                    String msg = "Exception when retrieving LDAP Config entities:  " + e.getLocalizedMessage();
                    LOG.error(msg, e);
                }
            }
            batchStart += BATCH_SIZE;

        } while (batchStart <= ldapConfigCount);

    }

    private void encrypt(CSUMLdapConfigEntity[] ldapConfigEntities) {
        for (CSUMLdapConfigEntity aLDAPConfig: ldapConfigEntities) {
            try {

                // All three values are encrypted before the single save call, so an entity whose
                // encryption fails partway is not saved.
                String unencryptedPassword = aLDAPConfig.getPassword();
                String encryptedPassword = fSecurityUtils.encryptString(unencryptedPassword);
                aLDAPConfig.setPassword(encryptedPassword);

                String unEncryptedUsername = aLDAPConfig.getUsername();
                String encryptedUsername = fSecurityUtils.encryptString(unEncryptedUsername);
                aLDAPConfig.setUsername(encryptedUsername);

                String unencryptedTestLookupUser = aLDAPConfig.getTestLookupUsername();
                String encryptedTestLookupUser = fSecurityUtils.encryptString(unencryptedTestLookupUser);
                aLDAPConfig.setTestLookupUsername(encryptedTestLookupUser);

                fAos.saveLdapConfig(aLDAPConfig);
            } catch (IOException | CSUMEncryptionException e) {
                String msg = "Failed to Update Config due to IOException. A likely cause is that the user credentials"
                        + " failed to be encrypted dueto a lack of"
                        + " Encryption SLT. Please review permissions on the CONFLUENCE_HOME/data/csumDirectory:"
                        + e.getLocalizedMessage();
                LOG.error(msg, e);
            }
        }
    }
}
