package org.fenretor.ssf.servlet.handler.support;

import java.util.EnumSet;
import java.util.Set;

import org.fenretor.ssf.event.Event;
import org.fenretor.ssf.event.EventType;
import org.fenretor.ssf.servlet.handler.MappingMetadata;
import org.springframework.context.ApplicationContext;

/**
 * The plain mapping: the handler's bean name and the event types it was configured for. An event
 * matches when its type is one of them.
 */
public class SimpleMappingMetadata implements MappingMetadata {

	private String handlerName;

	private final Set<EventType> eventTypes = EnumSet.noneOf(EventType.class);

	public String getHandlerName() {
		return handlerName;
	}

	public void setHandlerName(String handlerName) {
		this.handlerName = handlerName;
	}

	/**
	 * @param eventTypes the event types this mapping matches; none by default.
	 */
	public void setEventTypes(Set<EventType> eventTypes) {
		this.eventTypes.clear();
		this.eventTypes.addAll(eventTypes);
	}

	public boolean matchByBeanName(ApplicationContext context, Event event, String beanName) {
		return eventTypes.contains(event.type);
	}

	public boolean matchByClassName(ApplicationContext context, Event event, String className) {
		return eventTypes.contains(event.type);
	}
}
