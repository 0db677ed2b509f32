/* Stand-in for SAL's I18nResolver (the host; not rebuilt). */
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
	String getText(String key);

	String getText(String key, Serializable... arguments);
}
