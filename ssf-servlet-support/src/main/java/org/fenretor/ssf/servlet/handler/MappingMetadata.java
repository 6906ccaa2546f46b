package org.fenretor.ssf.servlet.handler;

import org.fenretor.ssf.event.Event;
import org.springframework.context.ApplicationContext;

/**
 * Maps events to a handler bean.
 */
public interface MappingMetadata {

	/**
	 * @return the bean name of the handler.
	 */
	String getHandlerName();

	/**
	 * @return true if the event goes to the handler bean of that name.
	 */
	boolean matchByBeanName(ApplicationContext context, Event event, String beanName);

	/**
	 * @return true if the event goes to the handler bean of that class.
	 */
	boolean matchByClassName(ApplicationContext context, Event event, String className);
}
