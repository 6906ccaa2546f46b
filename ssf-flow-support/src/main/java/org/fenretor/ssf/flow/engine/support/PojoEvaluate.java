package org.fenretor.ssf.flow.engine.support;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.StringTokenizer;

import org.fenretor.ssf.flow.context.SipFlowContext;
import org.fenretor.ssf.flow.engine.EvaluateResult;
import org.fenretor.ssf.flow.servlet.LocalSipFlowContext;
import org.fenretor.ssf.flow.util.AnnotationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute evaluate with method call.
 * <p> This class will automatically invoke a method configurated in flow file.
 *     The method invoked by this class looks like this:<br>
 * <pre>
 * public boolean evaluate(SipFlowContext flowContext) {...}
 * <pre>
 *     
 * <p> This class would try to get instance from "objectRef" and "objectClass" attribute. 
 * <p>
 * <table border="1" cellspacing="0">
 * <tr>
 *     <th valign="top">Attribute</th>
 *     <th valign="top">Description</th>
 *     <th valign="top">Required</th>
 * </tr>
 * <tr>
 *     <td valign="top">objectClass</td>
 *     <td valign="top">Object class name. when object class can be loaded,
 *                      the instance of object will be created automatically.
 *     </td>
 *     <td valign="top">"objectClass" or "objectRef"</td>
 * </tr>
 * <tr>
 *     <td valign="top">objectRef</td>
 *     <td valign="top">Object instance name. when it was a spring bean already,
 *                      the instance will be get by flowContext.getBean() method.
 *     </td>
 *     <td valign="top">"objectClass" or "objectRef"
 *     </td>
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
 *     <td valign="top">No</td>
 * </tr>
 * <tr>
 *     <td valign="top">transitions</td>
 *     <td valign="top">Transition names, separated by "," or " ", that a returned
 *                      String may choose.</td>
 *     <td valign="top">No</td>
 * </tr>
 * <tr>
 *     <td valign="top">targetEvent</td>
 *     <td valign="top">Event id. if set, only events with this id are evaluated.</td>
 *     <td valign="top">No</td>
 * </tr>
 * <tr>
 *     <td valign="top">method</td>
 *     <td valign="top">a method name to invoke. Defaults to "evaluate". </td>
 *     <td valign="top">No</td>
 * </tr>
 * </table> 
 * 
 */
public class PojoEvaluate extends AbstractEvaluate{
    
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Instance object.
	 */
	private Object instance;
	
	/**
	 * Spring bean name.
	 */
	private String objectRef;
	
	/**
	 * Object class name.
	 */
	private String objectClass;
	
	/**
	 * Method
	 */
	private String methodName = "evaluate";
	
	/*
	 * Event id to filter.
	 */
	private String targetEvent = null;

	/**
	 * Constructor.
	 */
	public PojoEvaluate(){
	}
	
	/**
	 * Evaluate the management object.
	 *   1) create or get evaluate instance
	 *   2) invoke the method which was configurated.
	 *   3) catch the return value, and create EvaluateResult object.
	 */
	@Override
	public EvaluateResult evaluate(SipFlowContext context) {
		try {
		    Object event = context.getTargetEvent();
		    // The session filter runs first, so an event from another session never reaches the
		    // target object.
		    if ( !evaluateSession(event) ) {
		        if(logger.isDebugEnabled()){
					logger.debug("Failed to evaluate session." +
							"[" + this.sessionName + "]");	
				}	
		        return EvaluateResult.createFailedResult();
		    }
	        // The targetEvent filter below applies only to LocalSipFlowContext; for other context
	        // types it is ignored.
	        if(logger.isDebugEnabled()){
				logger.debug("targetEvent=" + this.targetEvent);	
			}	
	        /*
	         * check eventId
	         */
	        if ( this.targetEvent != null && context instanceof LocalSipFlowContext ) {
	            LocalSipFlowContext lc = (LocalSipFlowContext)context;
	            if(logger.isDebugEnabled()){
					logger.debug("eventId=" + lc.getSipFlowEvent().getId());	
				}	
	            // Event ids are compared case-sensitively, and any difference fails the
	            // evaluation.
	            if ( !this.targetEvent.equals(lc.getSipFlowEvent().getId()) ) { 
	                return EvaluateResult.createFailedResult();
	            }
	        } 

			if(logger.isDebugEnabled()){
				// Unless setObject was used, the instance is still null on the first call and is
				// logged as such.
				logger.debug("evaluate:" + "[instance=" + this.instance + "]" +
						 "[method=" + this.methodName + "]");
			}	
	        // This must run before callMethod, because getInstance fills the instance field that
	        // the call below reads.
	        Class<?> clazz = getInstance(context).getClass();
	        Method method = null;
	        Method[] methods = clazz.getMethods();				
		    for (Method m : methods) {
		        if(logger.isDebugEnabled()){
					logger.debug("evaluate:" + "[class=" + clazz + "," +
							"method=" +	m.getName() +"]");
				}	
		        // The first public method with this name wins. Overloads are not told apart.
		        if (this.methodName.equals(m.getName())) {
		            method = m;
		            break;
		        }
		    }
	        Object rv = AnnotationUtil.callMethod(
	        		context,
	        		instance,
	        		method,
	        		false,
	        		false);
			if(logger.isDebugEnabled()){
				logger.debug("evaluate:" + "[instance=" + this.instance + "]" +
						 "[method=" + method + "]" +
						 "[rv=" + rv + "]");
			}	
	        return createEvaluateResult(rv);
		} catch (SecurityException e) {
			// SecurityException is rethrown. Everything else, Errors included, becomes a failed
			// result that keeps the exception.
			throw e;
		} catch (IllegalArgumentException e) {
			return EvaluateResult.createFailedResult(e);
		} catch (ClassNotFoundException e) {
			return EvaluateResult.createFailedResult(e);
		} catch (Throwable e) {
			return EvaluateResult.createFailedResult(e);
		} 
	}

	/*
	 ***********************************************
	 *                  Setter and Getter
	 ***********************************************
	 */
	public String getMethod() {
		return methodName;
	}

	public void setMethod(String method) {
		this.methodName = method;
	}
	
	public Object getObject() {
		return instance;
	}

	public void setObject(Object obj) {
		this.instance = obj;
	}
	
	public String getObjectClas() {
		return objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}
	
	@Override
	public void addProperty(String name, String value) {
		super.addProperty(name, value);
	    if("objectClass".equalsIgnoreCase(name)){
	        setObjectClass(value);
	    }else if("objectRef".equalsIgnoreCase(name)){
	        this.objectRef = value;
	    }else if("onMatch".equalsIgnoreCase(name)){
	        // These run after super and overwrite its trimmed value with the raw one, so padding
	        // is kept. A blank session-name still matches every event, because evaluateSession
	        // trims it.
	        setOnMatch(value);
	    }else if("session-name".equalsIgnoreCase(name)){
	        this.sessionName = value;
	    }else if("targetEvent".equalsIgnoreCase(name)){
	        this.targetEvent = value;
	    }else if("method".equalsIgnoreCase(name)){
	        setMethod(value);
	    }else if("transitions".equalsIgnoreCase(name)){
	        StringTokenizer token = new StringTokenizer(value,  ", ");
			while(token.hasMoreTokens()) {
			    String t = token.nextToken();
				addTransition(t);
			}
	    }
    }
	
	/**
	 * Get an instance. 
	 * @return instance object.
	 */
	private Object getInstance(SipFlowContext context) 
		throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		if(instance == null){
		    // objectRef is preferred over objectClass. The resolved instance is cached and reused
		    // on later calls.
		    if(objectRef != null){
		        instance = context.getBean(objectRef);
		    }else{
				Class clazz = Class.forName(this.objectClass);
				if(context instanceof LocalSipFlowContext){
					// use the single bean of this type if there is one
					Map map = 
					((LocalSipFlowContext)context).getApplicationContext().getBeansOfType(clazz);
					// Zero or several beans of that type fall back to a fresh instance from the
					// no-argument constructor.
					if(map.size() == 1){
						instance = map.values().iterator().next();
					}
					if(instance == null) instance = clazz.newInstance();
				}else{
					// Other context types always get a new instance.
					instance = clazz.newInstance();
				}
		    }
		}
		if(logger.isDebugEnabled()){
			logger.debug("instance=" + this.instance);
		}	
		return instance;
	}

	@Override
	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append("PojoEvaluate:");
	    if(objectRef != null){
	        sb.append("[objectRef=" + objectRef + "],");
	    }
	    if(objectClass != null){
	        sb.append("[objectClass=" + objectClass + "],");
	    }
	    if(methodName != null){
	        sb.append("[method=" + methodName + "]");
	    }
	    return sb.toString();
	}
}
