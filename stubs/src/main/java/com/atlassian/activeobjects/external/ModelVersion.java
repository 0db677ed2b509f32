/* Stand-in for Confluence's ModelVersion (the host; not rebuilt). */
package com.atlassian.activeobjects.external;

/** A data model version: a whole number; ZERO means "no model stored yet". */
public final class ModelVersion implements Comparable<ModelVersion> {
	public static final ModelVersion ZERO = new ModelVersion(0);

	private final int fVersion;

	private ModelVersion(int version) {
		fVersion = version;
	}

	public static ModelVersion valueOf(String version) {
		if (version == null || version.trim().isEmpty()) {
			return ZERO;
		}
		return new ModelVersion(Integer.parseInt(version.trim()));
	}

	public boolean isNewerThan(ModelVersion other) {
		return compareTo(other) > 0;
	}

	@Override
	public int compareTo(ModelVersion other) {
		return Integer.compare(fVersion, other.fVersion);
	}

	@Override
	public String toString() {
		return String.valueOf(fVersion);
	}
}
