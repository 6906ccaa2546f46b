package org.fenretor.ssf.flow.engine.support;

import org.fenretor.ssf.flow.engine.Action;
import org.fenretor.ssf.flow.engine.ActionResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Action implementations.
 * 
 */
public abstract class AbstractAction extends Action {
	
	/**
	 * getClass() is the runtime subclass, so log lines are attributed to the concrete action
	 * rather than to this base class.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Action's result when the process was successed.
	 */
	protected String success = "success";
	
	/**
	 * Action's result when the process was failed.
	 */
	protected String error = "error";
	
	/**
	 * Constructor.
	 */
	public AbstractAction() {
	}
	
	/*
	 ***********************************************
	 * 						 Setter and Getter
	 ***********************************************
	 */
	   
    /**
     * Get success transition.
     * @return success transition.
     */
    public String getSuccess() {
        return this.success;
    }

    /**
     * Set success transition.
     * @param success success transition.
     */
    public void setSuccess(String success) {
        this.success = success;
    }

    /**
     * Get error transition.
     * @return error transition.
     */
    public String getError() {
        return this.error;
    }

    /**
     *  Set error transition.
     * @param error error transition.
     */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * Add property
     * @param name
     * @param value 
     */
    @Override
    public void addProperty(String name, String value){
    	// super runs first so the base Action also records the property. Names are matched
    	// case-sensitively here, and a null name throws NullPointerException.
    	super.addProperty(name, value);
        if(name.equals("success")) {
        	setSuccess(value);
        } else if(name.equals("error")) {    
        	setError(value);
        }
    }	    
    
    /*
	 ***********************************************
	 * 					Utility method
	 ***********************************************
	 */
    /**
     * Create ActionResult as execute result.
     *   1) if null pass, return with success
     *   2) if instance  is ActionResult, return.
     *   3) if instance is String,  return for success String.
     *   4) otherwize return with success
     * @param obj returned instance.
     * @return ActionResult instance.
     */
    protected ActionResult createActionResult(Object obj){
    	ActionResult res = null;
    	if(obj == null){
    		// A null result, for example from a void method, falls back to the configured success
    		// transition.
    		res = ActionResult.createSuccessResult(this.success, null);
    	}else if(obj instanceof ActionResult){
    		res = (ActionResult)obj;
    	}else if(obj instanceof String){
    		// A returned String is both the transition name and the result value: returning "busy"
    		// gives a success result on transition "busy".
    		res = ActionResult.createSuccessResult((String)obj, obj);
    	}else {
    		res = ActionResult.createSuccessResult(this.success, obj);
    	}
    	// The guard keeps the message string from being built when trace is off.
    	if(logger.isTraceEnabled()) {
    		logger.trace("createActionResult:[obj=" + obj + ",result=" + res + "]");
    	}
    	return res;
    }
}
