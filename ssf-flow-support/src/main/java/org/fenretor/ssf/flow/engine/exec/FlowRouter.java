package org.fenretor.ssf.flow.engine.exec;

import org.fenretor.ssf.flow.definition.FlowDefinition;
import org.fenretor.ssf.flow.event.SipFlowEvent;

/**
 * Chooses the flow an event goes to, and hears of flows being deployed and undeployed.
 */
public interface FlowRouter {

	/**
	 * @return the id of the flow the event goes to, null if none.
	 */
	String getTargetFlowId(SipFlowEvent event);

	void flowDeployed(FlowDefinition definition);

	void flowUndeployed(FlowDefinition definition);
}
