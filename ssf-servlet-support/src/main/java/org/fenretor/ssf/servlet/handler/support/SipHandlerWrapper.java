package org.fenretor.ssf.servlet.handler.support;

import java.util.LinkedHashSet;
import java.util.Set;

import org.fenretor.ssf.event.EventType;
import org.fenretor.ssf.servlet.handler.MappingMetadata;
import org.springframework.context.ApplicationContext;

/**
 * Calls the handlers of the mappings it was given.
 */
public abstract class SipHandlerWrapper {

	/**
	 * The mappings to call, in the order they were added.
	 */
	protected final Set<MappingMetadata> set = new LinkedHashSet<MappingMetadata>();

	private final ApplicationContext applicationContext;

	public SipHandlerWrapper(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void addMappingMetadata(MappingMetadata metadata) {
		set.add(metadata);
	}

	/**
	 * Handles an event.
	 * @param evt the SIP object of the event.
	 * @param type kind of the event.
	 * @return the handler's result.
	 */
	public abstract Object handle(Object evt, EventType type);
}
