package org.fenretor.ssf.flow.servlet;

import org.fenretor.ssf.flow.context.SipFlowContext;
import org.fenretor.ssf.flow.event.SipFlowEvent;
import org.springframework.context.ApplicationContext;

/**
 * The SipFlowContext of one flow event, with its beans from an application context.
 */
public class LocalSipFlowContext implements SipFlowContext {

	private final ApplicationContext applicationContext;
	private final SipFlowEvent sipFlowEvent;

	public LocalSipFlowContext(ApplicationContext applicationContext, SipFlowEvent sipFlowEvent) {
		this.applicationContext = applicationContext;
		this.sipFlowEvent = sipFlowEvent;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public SipFlowEvent getSipFlowEvent() {
		return sipFlowEvent;
	}

	/**
	 * @return the SIP object of the flow event.
	 */
	public Object getTargetEvent() {
		return sipFlowEvent.getEvent();
	}

	public Object getBean(String name) {
		return applicationContext.getBean(name);
	}

	@Override
	public String toString() {
		return "LocalSipFlowContext:[event=" + sipFlowEvent + "]";
	}
}
