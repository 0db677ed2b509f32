/* Stand-in for Confluence's ProfilePictureInfo (the host; not rebuilt): every user has the default picture. */
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
	private final String fUriReference;

	public ProfilePictureInfo(String uriReference) {
		fUriReference = uriReference;
	}

	public boolean isExternal() {
		return false;
	}

	public String getUriReference() {
		return fUriReference;
	}
}
