package org.fenretor.ssf.flow.engine;

/**
 * A component chose a transition that it was not configured with.
 */
public class UnknowTransitionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnknowTransitionException(String message) {
		super(message);
	}
}
