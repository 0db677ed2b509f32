/* Stand-in for Confluence's SpaceManager implementation (the host; not rebuilt), over the stand-in's store. */
package com.atlassian.confluence.spaces;

import java.util.List;
import java.util.stream.Collectors;

import standin.Store;

public class StandInSpaceManager implements SpaceManager {
	private final Store fStore;

	public StandInSpaceManager(Store store) {
		fStore = store;
	}

	@Override
	public Space getSpace(String key) {
		return fStore.getSpace(key);
	}

	@Override
	public List<Space> getAllSpaces() {
		return fStore.getSpaces();
	}

	@Override
	public List<Space> getAllSpaces(SpacesQuery query) {
		return fStore.getSpaces().stream()
				.filter(s -> query.getSpaceType() == null || s.getSpaceType() == query.getSpaceType())
				.filter(s -> query.getUser() == null || query.getPermission() == null
						|| fStore.hasPermission(query.getUser().getName(), query.getPermission(), s))
				.collect(Collectors.toList());
	}

	/**
	 * Every key, known or not, gets one fixed default logo here, whereas Confluence gives a
	 * space's uploaded logo.
	 */
	@Override
	public SpaceLogo getLogoForSpace(String key) {
		return () -> "/images/logo/default-space-logo.svg";
	}
}
