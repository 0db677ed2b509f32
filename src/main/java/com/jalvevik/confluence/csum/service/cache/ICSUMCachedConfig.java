/*
 * Makes the config entity's accessor contract serializable for caching.
 */
package com.jalvevik.confluence.csum.service.cache;

import com.jalvevik.confluence.csum.ao.defs.ICSUMConfigEntityDef;

import java.io.Serializable;

public interface ICSUMCachedConfig extends ICSUMConfigEntityDef,Serializable {
}
