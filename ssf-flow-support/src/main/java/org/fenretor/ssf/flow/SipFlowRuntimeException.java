/*
 * Unchecked exception for a flow component that could not run; AnnotationUtil wraps a called
 * method's checked failures in it.
 */
package org.fenretor.ssf.flow;

/**
 * A flow component could not run.
 */
public class SipFlowRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SipFlowRuntimeException(String message) {
		super(message);
	}

	public SipFlowRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
