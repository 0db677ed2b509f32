/*
 * Maps configuration parameters to an Active Objects table named config; every accessor comes from
 * ICSUMConfigEntityDef, and this type only widens two string columns.
 */
package com.jalvevik.confluence.csum.ao;

import com.jalvevik.confluence.csum.ao.defs.ICSUMConfigEntityDef;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Object entity for Confluence User Management configuration parameters.
 *
 */
@Table("config")
public interface CSUMConfigEntity extends ICSUMConfigEntityDef, Entity {

	/**
	 * Unlimited length, so a long down message is not held to the default string column size.
	 */
	@Override
	@StringLength(StringLength.UNLIMITED)
	void setPluginDownMsg(String pluginDownMsg);

	/**
	 * Unlimited because this comma-separated list grows with each blocklisted group name.
	 */
	@Override
	@StringLength(StringLength.UNLIMITED)
	void setBlocklistGroups(String blocklistGroups);

}
