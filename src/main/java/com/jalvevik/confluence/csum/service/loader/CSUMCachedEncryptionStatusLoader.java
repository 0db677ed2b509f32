/*
 * Produces the encryption status cache value by checking the filesystem: whether the CSUM folder
 * under the Confluence home can be both read and written, and whether a readable slt.properties
 * file exists in it. The cache key is not used, and both flags stay false when the file helper or
 * the folder is null.
 */
package com.jalvevik.confluence.csum.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.confluence.setup.BootstrapManager;
import com.jalvevik.confluence.csum.service.cache.CSUMCachedEncryptionStatus;
import com.jalvevik.confluence.csum.service.cache.ICSUMCachedEncryptionStatus;
import com.jalvevik.confluence.csum.util.CSUMFileUtil;

import jakarta.annotation.Nonnull;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSUMCachedEncryptionStatusLoader - determines whether the csum home directory can be read/written
 * and whether a readable slt file exists in it.
 */
public class CSUMCachedEncryptionStatusLoader implements CacheLoader<String, ICSUMCachedEncryptionStatus> {

	/**
	 * Static and replaced on each constructor call, so all instances share the helper built from
	 * the latest BootstrapManager.
	 */
	private static CSUMFileUtil fCsumFileUtil;
	private static final Logger LOG = LoggerFactory.getLogger(CSUMCachedEncryptionStatusLoader.class);

	public CSUMCachedEncryptionStatusLoader(BootstrapManager bootstrapManager) {
		fCsumFileUtil = new CSUMFileUtil(bootstrapManager);
	}

	@Override
	@Nonnull
	public ICSUMCachedEncryptionStatus load(@Nonnull String key) {
		long start = System.currentTimeMillis();
		boolean hasHomeAccess = false;
		boolean hasSltFile = false;
		if(fCsumFileUtil!=null) {
			File confluenceHomeCSUMFolder = fCsumFileUtil.getConfluenceHomeCSUMFolder();
			if(confluenceHomeCSUMFolder!=null) {
				// Both permissions are required; a folder that can only be read reports no home
				// access.
				hasHomeAccess = confluenceHomeCSUMFolder.canRead() && confluenceHomeCSUMFolder.canWrite();
				File csumSLT = new File(confluenceHomeCSUMFolder, "slt.properties");
				hasSltFile = csumSLT.exists() && csumSLT.canRead();
			}
		}

		long loadTime = System.currentTimeMillis() - start;
		LOG.debug("CacheLoadTime for " + CSUMCachedEncryptionStatus.class.getName() + " was: " + loadTime + " mS");
		return new CSUMCachedEncryptionStatus(hasHomeAccess, hasSltFile);
	}
}
