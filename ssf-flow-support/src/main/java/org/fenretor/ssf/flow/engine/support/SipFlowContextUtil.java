package org.fenretor.ssf.flow.engine.support;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.sip.SipServletMessage;

import org.fenretor.ssf.flow.context.SipFlowContext;
import org.fenretor.ssf.flow.servlet.LocalSipFlowContext;

/**
 * Finds the objects a flow context holds.
 */
public abstract class SipFlowContextUtil {

	/**
	 * Returns the first object of the type that the context holds: the context itself, its target
	 * event, for a SIP message target its SipSession and SipApplicationSession, and for a
	 * LocalSipFlowContext its SipFlowEvent and ApplicationContext.
	 * @param context flow context.
	 * @param type requested type.
	 * @return the object, or null if none fits.
	 */
	public static Object getObjectFromContext(SipFlowContext context, Class<?> type) {
		List<Object> candidates = new ArrayList<Object>();
		candidates.add(context);
		Object event = context.getTargetEvent();
		candidates.add(event);
		if (event instanceof SipServletMessage) {
			candidates.add(((SipServletMessage) event).getSession());
			candidates.add(((SipServletMessage) event).getApplicationSession());
		}
		if (context instanceof LocalSipFlowContext) {
			candidates.add(((LocalSipFlowContext) context).getSipFlowEvent());
			candidates.add(((LocalSipFlowContext) context).getApplicationContext());
		}
		for (Object candidate : candidates) {
			if (type.isInstance(candidate)) {
				return candidate;
			}
		}
		return null;
	}
}
