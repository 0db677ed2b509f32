/*
 * Finds and prepares the CSUM folder under the Confluence shared home, where uploaded files are
 * stored, and creates uniquely named files inside it. The shared-home path is looked up lazily
 * from the bootstrap manager and cached on the instance once found. Each public method logs
 * problems and returns null instead of throwing.
 */
package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSUMFileUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(CSUMFileUtil.class);
    private static final String CSUM = "CSUM";
    /**
     * Cached shared-home path. It stays null until a non-empty path is found, so a failed lookup
     * is retried on the next call.
     */
    private String fConfluenceSharedHomePath;
    private final BootstrapManager fBootstrapManager;

    public CSUMFileUtil(BootstrapManager bootstrapManager)
    {
        fBootstrapManager = bootstrapManager;
    }

    /**
     * Only fills the cache. Each missing piece (manager, home file, or empty path) is logged and
     * leaves the field null.
     */
    private void determineConfluenceHomeLocationAndPathIfRequired()
    {
        if (this.fConfluenceSharedHomePath == null)
        {
            if (this.fBootstrapManager != null)
            {
                File sharedHomeFile = fBootstrapManager.getSharedHome();

                if (sharedHomeFile != null)
                {
                    String sharedHomeFilePath = sharedHomeFile.getPath();

                    if (StringUtils.isNotEmpty(sharedHomeFilePath))
                    {
                        this.fConfluenceSharedHomePath = sharedHomeFilePath;
                    }
                    else
                    {
                        LOG.error("Confluence shared home folder file path could not be found");
                    }
                }
                else
                {
                    LOG.error("Confluence shared home folder file could not be found");
                }
            }
            else
            {
                LOG.error("Confluence ApplicationProperties is null");
            }
        }
    }

    /**
     * Returns the CSUM subfolder only when it exists and is writable, creating it first if absent;
     * otherwise returns null.
     */
    public File getConfluenceHomeCSUMFolder()
    {
        File resultCsumFolder = null;

        this.determineConfluenceHomeLocationAndPathIfRequired();

        if (StringUtils.isNotEmpty(this.fConfluenceSharedHomePath))
        {
            LOG.debug("First attempting to find Confluence shared home 'csum' folder");

            File csumFolder = new File(this.fConfluenceSharedHomePath, CSUM);

            if (!csumFolder.exists())
            {
                LOG.debug("Falling back to attempt to create Confluence shared home 'csum' folder");

                // mkdir creates only the last level, so the shared-home folder itself must already
                // exist. After a failed mkdir, the existence check below still runs and decides
                // the result.
                if (!csumFolder.mkdir())
                {
                    LOG.error("Failed to create Confluence shared home 'csum' folder. Check Confluence home permissions");
                }
            }

            if (csumFolder.exists())
            {
                if (csumFolder.canWrite())
                {
                    LOG.debug("Confluence shared home 'csum' folder file object has been found and is writeable");

                    resultCsumFolder = csumFolder;
                }
                else
                {
                    LOG.error("Confluence shared home 'csum' folder file object has been found but is not writeable. Check Confluence shared home permissions");
                }
            }
            else
            {
                LOG.error("Confluence shared home 'csum' folder file object could not be found");
            }
        }
        else
        {
            LOG.error("Confluence shared home folder file object path could not be found");
        }

        return resultCsumFolder;
    }

    /**
     * Creates an empty file with a generated unique name in the CSUM folder. For example, prefix
     * csv and suffix .csv give csv, then generated digits, then .csv. Returns null on a short
     * prefix, a missing folder or an I/O failure.
     */
    public File createFileWithinConfluenceSharedHomeCsumFolder(String prefix, String suffix)
    {
        File createdFile = null;

        // File.createTempFile rejects prefixes shorter than three characters, so those are caught
        // here and logged instead. A null suffix is passed on, and createTempFile then uses .tmp.
        if (StringUtils.isNotEmpty(prefix) && prefix.length() >= 3)
        {
            File sharedHomeCsumFolder = this.getConfluenceHomeCSUMFolder();

            if (sharedHomeCsumFolder != null)
            {
                try
                {
                    createdFile = File.createTempFile(prefix, suffix, sharedHomeCsumFolder);
                }
                catch(IOException ioException)
                {
                    LOG.error("Exception while creating File within Confluence shared home 'csum' folder", ioException);
                }
            }
            else
            {
                LOG.error("Confluence shared home 'csum' folder file object could not be found");
            }
        }
        else
        {
            LOG.error("Prefix must be latest 3 characters long but is currently: " + prefix);
        }

        return createdFile;
    }
}
