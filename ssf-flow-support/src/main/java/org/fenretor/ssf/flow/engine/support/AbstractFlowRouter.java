package org.fenretor.ssf.flow.engine.support;

import org.fenretor.ssf.flow.definition.FlowDefinition;
import org.fenretor.ssf.flow.definition.StateDefinition;
import org.fenretor.ssf.flow.engine.exec.FlowRouter;
import org.fenretor.ssf.flow.event.SipFlowEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for FlowRouter implementation.
 * 
 */
public abstract class AbstractFlowRouter implements FlowRouter {
    
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
     * Constructor.
     */
    public AbstractFlowRouter(){}

    /**
     * Get target flow id.
     * @param event sip flow event.
     * @return target flow id, null if not found.
     */
    public abstract String getTargetFlowId(SipFlowEvent event);

    /**
     * Called when a flow was deployed.
     */
    public void flowDeployed(FlowDefinition definition){
    	// definition must not be null, because getStartState is called before the debug check.
    	// These hooks only log, so subclasses may override them without calling super.
    	StateDefinition state = definition.getStartState();
		if(logger.isDebugEnabled()) {
			logger.debug("flowDeployed:[definition=" + definition +"]," +
						 "[startState=" + state + "]");
		}
    }

    /**
     * Called when a flow was undeployed.
     */
    public void flowUndeployed(FlowDefinition definition){
    	StateDefinition state = definition.getStartState();
		if(logger.isDebugEnabled()) {
			logger.debug("flowUneployed:[definition=" + definition +"]," +
						 "[startState=" + state + "]");
		}
    }
}
