package org.fenretor.ssf.event;

/**
 * An event being dispatched: its type and the SIP object it stands for.
 */
public class Event {

	public final EventType type;

	private final Object source;

	/**
	 * @param type kind of the event.
	 * @param source the SIP object, such as a SipServletRequest.
	 */
	public Event(EventType type, Object source) {
		this.type = type;
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "Event:[type=" + type + ",source=" + source + "]";
	}
}
