package com.jalvevik.confluence.csum.ao;

import com.jalvevik.confluence.csum.service.cache.ICachedConfig;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * The columns come from ICachedConfig's accessors, so adding an accessor there changes this table.
 */
@Table("config")
public interface CSUMConfigEntity extends Entity, ICachedConfig {
    // All config accessors are inherited from ICachedConfig.
}
