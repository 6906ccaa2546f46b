package org.fenretor.ssf.servlet.handler.support;

import java.lang.reflect.Method;

/**
 * The mapping of ServletTimer events to a handler method.
 */
public class AnnotatedServletTimerMetadata extends SimpleMappingMetadata {

	private Method method = null;

	/**
	 * Method AnnotatedSipHandlerWrapper calls for this mapping; null until setMethod is called.
	 */
	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}
}
