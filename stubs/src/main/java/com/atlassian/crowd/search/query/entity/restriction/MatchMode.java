/* Stand-in for Crowd's MatchMode (the host; not rebuilt). */
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
	CONTAINS
}
