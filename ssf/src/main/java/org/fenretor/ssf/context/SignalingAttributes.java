package org.fenretor.ssf.context;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipSession;

/**
 * Attributes of the signaling being processed, kept in the scopes of the SIP servlet objects,
 * with destruction callbacks and the names and states given to signalings.
 */
public interface SignalingAttributes {

	/**
	 * The scopes an attribute may live in.
	 */
	enum ScopeType {
		/** The current SIP message. */
		SIP_MESSAGE,
		/** The SIP session of the current message. */
		SIP_SESSION,
		/** The SIP application session of the current message. */
		SIP_APPLICATION_SESSION,
		/** The flow being run. */
		SIP_FLOW
	}

	/**
	 * @return the id of the current SIP application session, or null if there is none.
	 */
	String getApplicationSessionId();

	/**
	 * Returns the attribute of the given name in the given scope.
	 * @param name attribute name.
	 * @param scope scope to look in.
	 * @return the value, or null if none is set or the scope has no target.
	 */
	Object getAttribute(String name, ScopeType scope);

	/**
	 * @return the event these attributes were created for.
	 */
	Object getOriginalEvent();

	/**
	 * @return the id of the current SIP session, or null if there is none.
	 */
	String getSessionId();

	/**
	 * Returns the signaling name given to a SIP session.
	 * @param obj a SipSession, or a SipServletMessage standing for its session.
	 * @return the name, or null if none was given.
	 */
	String getSignalingName(Object obj);

	/**
	 * Returns the state name given to a signaling.
	 * @param obj a SipSession, or a SipServletMessage standing for its session.
	 * @return the state name, or null if none was given.
	 */
	String getSignalingState(Object obj);

	/**
	 * Returns the SIP session of the current application session that was given a signaling name.
	 * @param name signaling name.
	 * @return the session, or null if none has that name.
	 */
	SipSession getSipSession(String name);

	/**
	 * Ends the current message: runs its destruction callbacks and copies the accessed
	 * attributes back to their sessions.
	 */
	void messageCompleted();

	/**
	 * Registers a callback to run when the attribute's scope ends or the attribute is removed.
	 * @param name attribute name.
	 * @param callback callback to run.
	 * @param scope scope of the attribute.
	 */
	void registerDestructionCallback(String name, Runnable callback, ScopeType scope);

	/**
	 * Removes the attribute of the given name from the given scope.
	 * @param name attribute name.
	 * @param scope scope to remove from.
	 */
	void removeAttribute(String name, ScopeType scope);

	/**
	 * Sets an attribute in the given scope.
	 * @param name attribute name.
	 * @param value value to set.
	 * @param scope scope to set in.
	 */
	void setAttribute(String name, Object value, ScopeType scope);

	/**
	 * Gives a signaling name to a SIP session.
	 * @param obj a SipSession, or a SipServletMessage standing for its session.
	 * @param name signaling name.
	 */
	void setSignalingName(Object obj, String name);

	/**
	 * Sets the state name of a signaling.
	 * @param obj a SipSession, or a SipServletMessage standing for its session.
	 * @param name state name.
	 */
	void setStateName(Object obj, String name);

	/**
	 * @return the current SIP message, or null if there is none.
	 */
	SipServletMessage getSipServletMessage();

	/**
	 * @return the current SIP session, or null if there is none.
	 */
	SipSession getSipSession();

	/**
	 * @return the current SIP application session, or null if there is none.
	 */
	SipApplicationSession getSipApplicationSession();
}
