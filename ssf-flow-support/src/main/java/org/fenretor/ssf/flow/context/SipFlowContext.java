package org.fenretor.ssf.flow.context;

/**
 * What a flow component runs on.
 */
public interface SipFlowContext {

	/**
	 * @return the SIP object the flow is running on.
	 */
	Object getTargetEvent();

	/**
	 * @return the bean of that name.
	 */
	Object getBean(String name);
}
