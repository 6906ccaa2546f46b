package org.fenretor.ssf.flow.internal;

import org.fenretor.ssf.internal.ResourceMessage;

/**
 * Log and exception messages of the flow components by code, from the properties catalog beside
 * this class.
 */
public abstract class SipFlowResourceMessage {

	/**
	 * @return the message for the code, formatted with the arguments.
	 */
	public static String getMessage(int code, Object... args) {
		return ResourceMessage.getMessage(SipFlowResourceMessage.class, code, args);
	}
}
