/*
 * Dispatches an event to the handler beans recorded in the inherited metadata set. For each entry,
 * it fetches the bean by handler name and pulls the method from whichever annotated metadata type
 * the entry is. It then calls that method through MethodAutowireUtil with the context, the event
 * and its type.
 */
package org.fenretor.ssf.servlet.handler.support;

import java.lang.reflect.Method;

import org.fenretor.ssf.event.EventType;
import org.fenretor.ssf.servlet.handler.MappingMetadata;
import org.springframework.context.ApplicationContext;

/**
 * Handler wrapper implementation for the annotated mapping.
 *
 *
 */
public class AnnotatedSipHandlerWrapper extends SipHandlerWrapper {
	/**
	 * Also kept here, besides being passed to super, because handle uses it both to look up beans
	 * and as an argument to each call.
	 */
	private ApplicationContext context = null;
	public AnnotatedSipHandlerWrapper(ApplicationContext context) {
		super(context);
		this.context = context;
	}

	/**
	 * Every entry in the set is invoked in iteration order. Only the last call's return value is
	 * kept, so with three entries the first two results are discarded.
	 */
	public Object handle(Object evt, EventType type) {
		Object rv = null;
		for (MappingMetadata metadata : set) {
			String beanName = metadata.getHandlerName();
			// The bean is fetched from the context on every event, not cached.
			Object obj = context.getBean(beanName);
			Method method = getMethodFromMetadata(metadata);
			rv = MethodAutowireUtil.callMethod(context, obj, method, evt, type);
			
		}
		// Null when the set is empty.
		return rv;
	}

	/**
	 * Each annotated metadata type keeps its own Method with no shared supertype for getMethod, so
	 * the type is found by instanceof in a fixed order of seven checks.
	 */
	private Method getMethodFromMetadata(MappingMetadata metadata) {
		if (metadata instanceof AnnotatedSipServletRequestMetadata) {
			AnnotatedSipServletRequestMetadata m =
				(AnnotatedSipServletRequestMetadata)metadata;
			return m.getMethod();
		}
		else if (metadata instanceof AnnotatedSipServletResponseMetadata) {
			AnnotatedSipServletResponseMetadata m =
				(AnnotatedSipServletResponseMetadata)metadata;
			return m.getMethod();
		}
		else if (metadata instanceof AnnotatedSipSessionMetadata) {
			AnnotatedSipSessionMetadata m =
				(AnnotatedSipSessionMetadata)metadata;
			return m.getMethod();
		}
		else if (metadata instanceof AnnotatedSipApplicationSessionMetadata) {
			AnnotatedSipApplicationSessionMetadata m =
				(AnnotatedSipApplicationSessionMetadata)metadata;
			return m.getMethod();
		}
		else if (metadata instanceof AnnotatedSipErrorEventMetadata) {
			AnnotatedSipErrorEventMetadata m =
				(AnnotatedSipErrorEventMetadata) metadata;
			return m.getMethod();
		}
		else if (metadata instanceof AnnotatedServletTimerMetadata) {
			AnnotatedServletTimerMetadata m =
				(AnnotatedServletTimerMetadata) metadata;
			return m.getMethod();
		}
		else if (metadata instanceof AnnotatedDispatcherMetadata) {
			AnnotatedDispatcherMetadata m =
				(AnnotatedDispatcherMetadata) metadata;
			return m.getMethod();
		}
		// Any other metadata type yields no method, and that null is passed on to callMethod.
		return null;
	}
}
