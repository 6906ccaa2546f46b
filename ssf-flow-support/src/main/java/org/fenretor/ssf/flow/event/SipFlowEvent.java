package org.fenretor.ssf.flow.event;

/**
 * An event that drives a flow: its id and the SIP object it carries.
 */
public class SipFlowEvent {

	private final String id;
	private final Object event;

	/**
	 * @param id event id, compared with a component's targetEvent.
	 * @param event the SIP object, such as a SipServletRequest.
	 */
	public SipFlowEvent(String id, Object event) {
		this.id = id;
		this.event = event;
	}

	public String getId() {
		return id;
	}

	public Object getEvent() {
		return event;
	}

	@Override
	public String toString() {
		return "SipFlowEvent:[id=" + id + ",event=" + event + "]";
	}
}
