/* Stand-in for Confluence's PageManager (the host; not rebuilt). */
package com.atlassian.confluence.pages;

import java.util.List;

import com.atlassian.confluence.spaces.Space;

public interface PageManager {
	List<Page> getPages(Space space, boolean currentOnly);

	Page getPage(String spaceKey, String title);
}
