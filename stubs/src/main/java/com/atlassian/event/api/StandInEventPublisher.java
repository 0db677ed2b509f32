/* Stand-in for atlassian-event's EventPublisher service (the host; not rebuilt). */
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls, in the publishing thread, every public one-argument method annotated {@link EventListener}
 * of the registered listeners whose parameter type accepts the event. A listener's failure is logged
 * and does not stop the others.
 */
public class StandInEventPublisher implements EventPublisher {
	private static final System.Logger LOG = System.getLogger(StandInEventPublisher.class.getName());

	private final List<Object> fListeners = new CopyOnWriteArrayList<>();

	@Override
	public void publish(Object event) {
		// A null event reaches no listener here, whereas atlassian-event rejects it.
		for (Object listener : fListeners) {
			for (Method m : listener.getClass().getMethods()) {
				if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1
						&& m.getParameterTypes()[0].isInstance(event)) {
					try {
						m.invoke(listener, event);
					} catch (InvocationTargetException e) {
						LOG.log(System.Logger.Level.ERROR, "Listener " + m + " failed on " + event, e.getCause());
					} catch (IllegalAccessException e) {
						LOG.log(System.Logger.Level.ERROR, "Listener " + m + " not callable", e);
					}
				}
			}
		}
	}

	@Override
	public void register(Object listener) {
		if (fListeners.stream().noneMatch(l -> l == listener)) {
			fListeners.add(listener);
		}
	}

	@Override
	public void unregister(Object listener) {
		fListeners.removeIf(l -> l == listener);
	}
}
