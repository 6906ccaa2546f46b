package org.fenretor.ssf.context.signal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipSession;

/**
 * State of the signalings of one flow, kept on the SIP application session: the session scoped
 * beans, and the name and current state given to each SIP session, all keyed by SipSession id.
 */
public class SignalingStateHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Prefix of the application session attribute that holds a flow's state holder. */
	public static final String STATE_HOLDER = SignalingStateHolder.class.getName();

	private final Map<String, Map<String, SignalingBeanContainer>> beans =
		new HashMap<String, Map<String, SignalingBeanContainer>>();
	private final Map<String, String> signalingNames = new HashMap<String, String>();
	private final Map<String, String> stateNames = new HashMap<String, String>();

	public SignalingStateHolder() {
	}

	/**
	 * @return the container of the session's bean, or null; a null session holds nothing.
	 */
	public SignalingBeanContainer getBean(String name, SipSession session) {
		if (session == null) {
			return null;
		}
		Map<String, SignalingBeanContainer> map = beans.get(session.getId());
		return map == null ? null : map.get(name);
	}

	public void setBean(String name, SignalingBeanContainer container, SipSession session) {
		if (session == null) {
			return;
		}
		Map<String, SignalingBeanContainer> map = beans.get(session.getId());
		if (map == null) {
			map = new HashMap<String, SignalingBeanContainer>();
			beans.put(session.getId(), map);
		}
		map.put(name, container);
	}

	public void removeBean(String name, SipSession session) {
		if (session == null) {
			return;
		}
		Map<String, SignalingBeanContainer> map = beans.get(session.getId());
		if (map != null) {
			map.remove(name);
		}
	}

	/**
	 * @param obj a SipSession, or a SipServletMessage standing for its session.
	 */
	public void setSignalingName(Object obj, String name) {
		signalingNames.put(sessionId(obj), name);
	}

	public String getSignalingName(Object obj) {
		return signalingNames.get(sessionId(obj));
	}

	public void setStateName(Object obj, String name) {
		stateNames.put(sessionId(obj), name);
	}

	public String getStateName(Object obj) {
		return stateNames.get(sessionId(obj));
	}

	/**
	 * @return the session of the application session that was given this signaling name, or null.
	 */
	public SipSession getSipSession(SipApplicationSession appSession, String name) {
		if (appSession == null || name == null) {
			return null;
		}
		for (Map.Entry<String, String> entry : signalingNames.entrySet()) {
			if (name.equals(entry.getValue())) {
				SipSession session = appSession.getSipSession(entry.getKey());
				if (session != null) {
					return session;
				}
			}
		}
		return null;
	}

	private static String sessionId(Object obj) {
		SipSession session = null;
		if (obj instanceof SipSession) {
			session = (SipSession) obj;
		} else if (obj instanceof SipServletMessage) {
			session = ((SipServletMessage) obj).getSession();
		}
		return session == null ? null : session.getId();
	}
}
