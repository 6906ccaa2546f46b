package org.fenretor.ssf.flow.engine;

/**
 * Result of an action: whether it succeeded, the transition to take, and its value or cause.
 */
public class ActionResult {

	private final boolean success;
	private final String transition;
	private final Object value;
	private final Throwable cause;

	private ActionResult(boolean success, String transition, Object value, Throwable cause) {
		this.success = success;
		this.transition = transition;
		this.value = value;
		this.cause = cause;
	}

	public static ActionResult createSuccessResult(String transition, Object value) {
		return new ActionResult(true, transition, value, null);
	}

	/**
	 * @param cause what went wrong, may be null.
	 */
	public static ActionResult createErrorResult(String transition, Throwable cause) {
		return new ActionResult(false, transition, null, cause);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getTransition() {
		return transition;
	}

	public Object getValue() {
		return value;
	}

	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return "ActionResult:[success=" + success + ",transition=" + transition + ",value=" + value
				+ ",cause=" + cause + "]";
	}
}
