package org.fenretor.ssf.flow.engine.support;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.fenretor.ssf.flow.engine.Evaluate;
import org.fenretor.ssf.flow.engine.EvaluateResult;
import org.fenretor.ssf.flow.engine.UnknowTransitionException;
import org.fenretor.ssf.flow.util.SipFlowUtil;

/**
 * Base class for Evaluate Implementations.
 * 
 */
public abstract class AbstractEvaluate extends Evaluate {
    
	/**
	 * Event-match result.
	 */
	protected String onMatch = "success";
	
	/**
	 * session name for low-level session 
	 */
	protected String sessionName;
	
	/**
	 * Target transitions.
	 */
	protected Set<String> transitions;
	
	/**
	 * Evaluate session name.
	 * @param event target event.
	 * @return true, if event and configured session name is matched.
	 * 		   false, otherwise.
	 */
	protected boolean evaluateSession(Object event){
		// With no session name, or a blank one, every event passes.
		if(sessionName == null || sessionName.trim().length() == 0){
			return true;
		}
		String name = SipFlowUtil.getSessionName(event);
		// The comparison ignores case. A null name from the event never matches a configured name.
		return sessionName.equalsIgnoreCase(name);
	}
	
	/**
	 * @return true if a session name is configured.
	 */
	protected boolean isSession() {
		// Returns true for any non-null value, even a blank one, although evaluateSession treats a
		// blank name as unset.
		if ( sessionName != null ) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return Returns the transitions.
	 */
	public Set<String> getTransitions() {
		return transitions;
	}

	/**
	 * @param transitions The transitions to set.
	 */
	public void setTransitions(Set<String> transitions) {
		this.transitions = transitions;
	}
	
	/**
	 * Add target transition.
	 * @param transition target transition.
	 */
	protected void addTransition(String transition){
		if(transition == null) {
			return;
		}
		// Trimmed before storing, so " ok" and "ok" are one entry. The set is created on the first
		// add.
		String t = transition.trim();
		if ( this.transitions == null ) {
			this.transitions = new HashSet<String>();
		}
		this.transitions.add(t);
	}

	@Override
    public void addProperty(String name, String value) {
    	super.addProperty(name,value);
	    if ("session-name".equalsIgnoreCase(name)) {
        	if(value != null && value.trim().length() > 0){
        		this.sessionName = value.trim();
        	}
	    } else if ("onMatch".equalsIgnoreCase(name)) {
        	if(value != null && value.trim().length() > 0){
        		setOnMatch(value.trim());
        	}
	    } else if ( "transitions".equals(name) ) {
	        // Commas and spaces both split: "ok, busy retry" gives {ok, busy, retry}. The name
	        // check is case-sensitive. Subclasses that also parse "transitions" add the same names
	        // again, and the Set keeps each name once.
	        StringTokenizer token = new StringTokenizer(value, ", ");
			while (token.hasMoreTokens()) {
				if ( this.transitions == null ) {
					this.transitions = new HashSet<String>();
				}
				 this.transitions.add(token.nextToken().trim());
			}
	    }
    }

	/**
	 * Getter of onMatch addribute.
	 * @return onMatch String.
	 */
	public String getOnMatch() {
		return onMatch;
	}

	/**
	 * Setter of onMatch attribute.
	 * @param onMatch String.
	 */
	public void setOnMatch(String onMatch) {
		this.onMatch = onMatch;
	}
	
	/**
	 * Create EvaluateResult instance
	 *  - if matched EvaluateResult instance,  pass through.
	 *  - if Boolean instance and true, matched.
	 *  - if String instance, transition matching phase.
	 *  - if null given return with failed.
	 *    
	 * @param rv evaluate invoketion result.
	 * 
	 */
	protected EvaluateResult createEvaluateResult(Object rv) {
		// With no transitions configured, a null result counts as a match on onMatch. Once
		// transitions exist, null fails.
		if(rv == null && this.transitions == null){
			return EvaluateResult.createMatchedResult(this.onMatch, isSession());
		}else if(rv == null){
			return EvaluateResult.createFailedResult();
		}
		if ( rv instanceof Boolean ) {
			boolean isMatch = ((Boolean)rv).booleanValue();	
			if(isMatch){
				return EvaluateResult.createMatchedResult(this.onMatch, isSession());
			}else{
				return EvaluateResult.createFailedResult();
			}
		}else if(rv instanceof EvaluateResult){
			return (EvaluateResult)rv;
		}else if(rv instanceof String){
			// A String result must name a configured transition or the parent evaluate state.
			// Otherwise it fails with UnknowTransitionException carrying the state id.
			if(this.transitions != null && this.transitions.contains(rv)){
				return EvaluateResult.createMatchedResult((String)rv, isSession());
			}
			if(getParentEvaluateStateId() != null && getParentEvaluateStateId().equals(rv)){
				return EvaluateResult.createMatchedResult((String)rv, isSession());
			}
			return EvaluateResult.createFailedResult(
					new UnknowTransitionException("Transition Not Found." + 
							"[state=" + getId() + "]" +
							"[transition=" + rv + "]"));
		}else{
			// Any other result type, for example an Integer, also fails as an unknown transition.
			return EvaluateResult.createFailedResult(
					new UnknowTransitionException("Transition Not Found." + 
							"[state=" + getId() + "]" +
							"[transition=" + rv + "]"));
		}
	}
}
