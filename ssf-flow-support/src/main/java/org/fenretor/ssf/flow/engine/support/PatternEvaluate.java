package org.fenretor.ssf.flow.engine.support;

import org.fenretor.ssf.flow.context.SipFlowContext;
import org.fenretor.ssf.flow.engine.EvaluateResult;
import org.fenretor.ssf.flow.pattern.Operator;
import org.fenretor.ssf.flow.util.SipFlowUtil;

/**
 * This component would invoke a matching of operation.
 * <p>
 * <table border="1" cellspacing="0">
 * <tr>
 *     <th valign="top">Attribute</th>
 *     <th valign="top">Description</th>
 *     <th valign="top">Required</th>
 * </tr>
 * <tr>
 *     <td valign="top">session-name</td>
 *     <td valign="top">A session name. if set, only matched events that have the same
 *                      session name assigned to this flow.
 *                      
 *     </td>
 *     <td valign="top"> No</td>
 * </tr>
 * <tr>
 *     <td valign="top">onMatch</td>
 *     <td valign="top">Transition name that would be choosen when this component
 *                      accepted an event successfully.</td>
 *     <td valign="top">No
 *     </td>
 * </tr>
 * </table> 
 * 
 */
public class PatternEvaluate extends AbstractEvaluate{
    
	/**
	 * Pattern for operation matching.
	 */
	private Operator operator;
	
	/**
	 * Constructor.
	 */
	public PatternEvaluate(){
	}
	
	/**
	 * Match the target event with the configured operator.
	 * @see SipFlowUtil#isMatch
	 */
	@Override
	public EvaluateResult evaluate(SipFlowContext context) {
	    try {
			// The operator is passed as configured, together with this component and the target
			// event.
			if(SipFlowUtil.isMatch(this, context.getTargetEvent(), this.operator)){
				// isSession tells the result whether a session name was configured.
				return EvaluateResult.createMatchedResult(this.onMatch, isSession());
			}else{
				return EvaluateResult.createFailedResult();
			}
	    } catch (Throwable t) {
	    	// Any Throwable raised while matching, Errors included, is returned as a failed result
	    	// instead of propagating.
	    	return EvaluateResult.createFailedResult(t);
	    }
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}
}
