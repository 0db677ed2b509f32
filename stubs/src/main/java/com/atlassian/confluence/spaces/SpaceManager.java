/* Stand-in for Confluence's SpaceManager (the host; not rebuilt). */
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
	Space getSpace(String key);

	List<Space> getAllSpaces();

	List<Space> getAllSpaces(SpacesQuery query);

	SpaceLogo getLogoForSpace(String key);

	/** The logo of a space. */
	interface SpaceLogo {
		String getDownloadPath();
	}
}
