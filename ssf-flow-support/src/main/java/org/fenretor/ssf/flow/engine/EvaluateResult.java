package org.fenretor.ssf.flow.engine;

/**
 * Result of an evaluate: matched with the transition to take, or failed, with its cause if any.
 */
public class EvaluateResult {

	private final boolean matched;
	private final String transition;
	private final boolean session;
	private final Throwable cause;

	private EvaluateResult(boolean matched, String transition, boolean session, Throwable cause) {
		this.matched = matched;
		this.transition = transition;
		this.session = session;
		this.cause = cause;
	}

	/**
	 * @param session true if the evaluate was bound to a session name.
	 */
	public static EvaluateResult createMatchedResult(String transition, boolean session) {
		return new EvaluateResult(true, transition, session, null);
	}

	public static EvaluateResult createFailedResult() {
		return new EvaluateResult(false, null, false, null);
	}

	public static EvaluateResult createFailedResult(Throwable cause) {
		return new EvaluateResult(false, null, false, cause);
	}

	public boolean isMatched() {
		return matched;
	}

	public String getTransition() {
		return transition;
	}

	public boolean isSession() {
		return session;
	}

	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return "EvaluateResult:[matched=" + matched + ",transition=" + transition + ",session=" + session
				+ ",cause=" + cause + "]";
	}
}
