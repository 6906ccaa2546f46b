package org.fenretor.ssf.event;

/**
 * The kinds of SIP servlet events that handler mappings cover.
 */
public enum EventType {
	SIP_SERVLET_REQUEST,
	SIP_SERVLET_RESPONSE,
	SIP_SESSION,
	SIP_APPLICATION_SESSION,
	SIP_ERROR_EVENT,
	SERVLET_TIMER
}
