/*
 * Gives read-only, serializable access to two cached boolean status flags.
 */
package com.jalvevik.confluence.csum.service.cache;

import java.io.Serializable;

public interface ICSUMCachedEncryptionStatus extends Serializable {

	boolean getHasSharedHomeAccess();

	boolean getSltFileExists();
}
