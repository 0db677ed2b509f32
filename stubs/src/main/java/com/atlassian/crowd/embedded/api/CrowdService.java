/* Stand-in for Crowd's CrowdService (the host; not rebuilt). */
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.query.entity.EntityQuery;

public interface CrowdService {
	<T> Iterable<T> search(EntityQuery<T> query);
}
