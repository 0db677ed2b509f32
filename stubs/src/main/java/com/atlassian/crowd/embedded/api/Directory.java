/* Stand-in for Crowd's Directory (the host; not rebuilt). */
package com.atlassian.crowd.embedded.api;

public interface Directory {
	Long getId();

	String getName();

	String getImplementationClass();

	boolean isActive();
}
