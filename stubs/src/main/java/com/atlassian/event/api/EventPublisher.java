/* Stand-in for atlassian-event's EventPublisher (the host; not rebuilt). */
package com.atlassian.event.api;

public interface EventPublisher {
	void publish(Object event);

	void register(Object listener);

	void unregister(Object listener);
}
