package org.fenretor.ssf.flow.util;

import java.util.Iterator;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipSession;

import org.fenretor.ssf.context.signal.SignalingStateHolder;
import org.fenretor.ssf.flow.engine.Evaluate;
import org.fenretor.ssf.flow.pattern.Operator;

/**
 * Session names and pattern matching for the flow components.
 */
public abstract class SipFlowUtil {

	/**
	 * Returns the signaling name that a flow gave the SipSession of the event, as the state
	 * holders stored on its application session keep it.
	 * @param event a SipServletMessage, or a SipSession.
	 * @return the name, or null if it has none.
	 */
	public static String getSessionName(Object event) {
		SipSession session = null;
		if (event instanceof SipServletMessage) {
			session = ((SipServletMessage) event).getSession();
		} else if (event instanceof SipSession) {
			session = (SipSession) event;
		}
		if (session == null) {
			return null;
		}
		SipApplicationSession appSession = session.getApplicationSession();
		for (Iterator<String> names = appSession.getAttributeNames(); names.hasNext();) {
			Object value = appSession.getAttribute(names.next());
			if (value instanceof SignalingStateHolder) {
				String name = ((SignalingStateHolder) value).getSignalingName(session);
				if (name != null) {
					return name;
				}
			}
		}
		return null;
	}

	/**
	 * @return true if the operator matches the event and, where the component was given a
	 *         session-name, the event's session name equals it, ignoring case.
	 */
	public static boolean isMatch(Evaluate component, Object event, Operator operator) {
		if (!operator.match(event)) {
			return false;
		}
		String sessionName = component.getProperty("session-name");
		if (sessionName == null || sessionName.trim().length() == 0) {
			return true;
		}
		return sessionName.trim().equalsIgnoreCase(getSessionName(event));
	}
}
