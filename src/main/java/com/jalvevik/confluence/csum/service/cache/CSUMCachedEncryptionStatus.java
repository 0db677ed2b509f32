/*
 * Holds two boolean status flags that are fixed at construction and cannot change. The class is
 * serializable through its interface, which is why the serial warning is suppressed.
 */
package com.jalvevik.confluence.csum.service.cache;

@SuppressWarnings("serial")
public class CSUMCachedEncryptionStatus implements ICSUMCachedEncryptionStatus {

	private final boolean fHasSharedHomeAccess;
	private final boolean fSltFileExists;

	public CSUMCachedEncryptionStatus(final boolean hasSharedHomeAccess, final boolean sltFileExists) {
		fHasSharedHomeAccess = hasSharedHomeAccess;
		fSltFileExists = sltFileExists;
	}

	@Override
	public boolean getHasSharedHomeAccess() {
		return fHasSharedHomeAccess;
	}

	@Override
	public boolean getSltFileExists() {
		return fSltFileExists;
	}
}
