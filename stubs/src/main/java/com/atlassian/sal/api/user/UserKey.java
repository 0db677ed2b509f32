/* Stand-in for SAL's UserKey (the host; not rebuilt). */
package com.atlassian.sal.api.user;

import java.io.Serializable;
import java.util.Objects;

public final class UserKey implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String fValue;

	public UserKey(String value) {
		// Null is kept here; SAL's UserKey rejects a null value.
		fValue = value;
	}

	public String getStringValue() {
		return fValue;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UserKey && Objects.equals(fValue, ((UserKey) o).fValue);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fValue);
	}

	@Override
	public String toString() {
		return fValue;
	}
}
