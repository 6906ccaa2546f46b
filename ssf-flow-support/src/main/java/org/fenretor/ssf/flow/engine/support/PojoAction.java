package org.fenretor.ssf.flow.engine.support;

import java.lang.reflect.Method;

import org.fenretor.ssf.flow.context.SipFlowContext;
import org.fenretor.ssf.flow.engine.ActionResult;
import org.fenretor.ssf.flow.util.AnnotationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute action with method call.
 * <p> This class will automatically invoke a method configurated in flow file.
 *     The method invoked by this class looks like this:<br>
 * <pre>
 * public ActionResult execute(SipFlowContext flowContext) {...}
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
 *     <td valign="top">"objectClass" or "objectRef". If given, it is used instead of objectClass. </td>
 * </tr>
 * <tr>
 *     <td valign="top">success</td>
 *     <td valign="top">result value of this action component when the process was successfully done.
 *     </td>
 *     <td valign="top">No </td>
 * </tr>
 * <tr>
 *     <td valign="top">error</td>
 *     <td valign="top">result value of this action component a exception was occured while process.</td>
 *     <td valign="top">No </td>
 * </tr>
 * <tr>
 *     <td valign="top">method</td>
 *     <td valign="top">a method name to invoke. Defaults to "execute". </td>
 *     <td valign="top">No </td>
 * </tr>
 * </table> 
 * 
 */
public class PojoAction extends AbstractAction{
    
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Instance object.
	 */
	private Object instance;
	
	/**
	 * Object class name.
	 */
	private String objectClass;
	
	/**
	 * Spring bean name.
	 */
	private String objectRef;
	
	/**
	 * Method.
	 */
	private String methodName = "execute";
	
    /**
     * Constructor.
     */
	public PojoAction() {
	}
	
	/**
	 * Invoke the configured method on the instance.
	 *   - on reflection errors return the "error" result. 
	 */
	@Override
	public ActionResult execute(SipFlowContext context) {
		try {
			Method method = null;
	        // The lookup happens once. The instance is then kept in the field and reused by every
	        // later execution.
	        Object instance = getInstance(context);
	        Class clazz = instance.getClass();
	        if(logger.isDebugEnabled()){
				logger.debug("execute:" + "class=" + clazz + "," +
						 "methodName=" + methodName);
			}	
		    Method[] methods = clazz.getMethods();	
			// The first public method whose name equals methodName is taken. Overloads are not
			// told apart, and getMethods returns them in no fixed order.
			for(Method m : methods) { 
				if(logger.isDebugEnabled()){
					logger.debug("execute:" + "m=" + m);
				}	
				if(this.methodName.equals(m.getName())){
					method = m;
					break;
				}
		    }
	        // Neither nullable nor skip is set for this call.
	        Object rv = AnnotationUtil.callMethod(
	        		context,
	        		instance,
	        		method,
	        		false,
	        		false);
			
	        return createActionResult(rv);
		} catch (SecurityException e) {
			// SecurityException is rethrown. The listed reflection exceptions become the
			// configured error transition, and any other exception reaches the caller.
			throw e;
		} catch (IllegalArgumentException e) {
			return ActionResult.createErrorResult(this.error, e);
		} catch (ClassNotFoundException e) {
			return ActionResult.createErrorResult(this.error, e);
		} catch (InstantiationException e) {
			return ActionResult.createErrorResult(this.error, e);
		} catch (IllegalAccessException e) {
			return ActionResult.createErrorResult(this.error, e);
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
		// super already handles exact "success" and "error". These case-insensitive checks also
		// accept "Success" or "ERROR", and setting the same value twice has no further effect.
		super.addProperty(name, value);
	    if("objectClass".equalsIgnoreCase(name)){
	        setObjectClass(value);
	    }else if("objectRef".equalsIgnoreCase(name)){
	        this.objectRef = value;
	    }else if("success".equalsIgnoreCase(name)){
	        setSuccess(value);
	    }else if("error".equalsIgnoreCase(name)){    
	        setError(value);
	    }else if("method".equalsIgnoreCase(name)){
	        setMethod(value);
	    }
    }
	
	/**
	 * Get an instance. 
	 * @return instance object.
	 * @throws IllegalStateException if no instance could be obtained.
	 */
	private Object getInstance(SipFlowContext context) 
		throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		if(instance == null){
		    // objectRef is preferred over objectClass when both are set.
		    if(objectRef != null){
		        instance = context.getBean(objectRef);
		    }else{
		        Class cls = Class.forName(this.objectClass);
		        // This needs an accessible no-argument constructor.
		        instance = cls.newInstance();
		    }
		}
		// This also catches a bean lookup that returned null.
		if(instance == null) throw new IllegalStateException("Cannot create the instance." +
				"[objectRef=" + objectRef + ", objectClass=" + objectClass + "]");
		return instance;
	}
}
