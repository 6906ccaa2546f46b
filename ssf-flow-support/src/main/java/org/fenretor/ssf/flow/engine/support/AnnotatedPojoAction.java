package org.fenretor.ssf.flow.engine.support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.fenretor.ssf.flow.SipFlowRuntimeException;
import org.fenretor.ssf.flow.context.SipFlowContext;
import org.fenretor.ssf.flow.engine.ActionResult;
import org.fenretor.ssf.flow.internal.SipFlowResourceMessage;
import org.fenretor.ssf.flow.util.AnnotationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute action with method call annotation.
 * <p> This class will automatically invoke a method
 *     annotated with {@link org.fenretor.ssf.flow.annotation.Action}
 *     without configuring method.
 *     The method invoked by this class looks like this:<br>
 * <pre>
 * public ActionResult xxxx(SipFlowContext flowContext, [[Event]]) {...}
 * <pre>
 *     
 * <p> This class would try to get instance from "objectRef" and "objectClass" attribute.
 *     When the object instance was created, this class try to set instance to a Field
 *     annotated with {@link javax.annotation.Resource} before the method is called.<br>
 *     However, if you'd like to invoke a method with specific arguments, please configure
 *     {@link org.fenretor.ssf.flow.engine.support.PojoAction} as an component intead of this class. 
 * <p>
 * <table border="1" cellspacing="0">
 * <tr><th valign="top">Attribute</th>
 *     <th valign="top">Description</th>
 *     <th valign="top">Required</th>
 * </tr>
 * <tr><td valign="top">objectClass</td>
 *     <td valign="top">Object class name. when object class can be loaded,
 *                      the instance of object will be created automatically. 
 *     </td>
 *     <td valign="top">"objectClass" or "objectRef"
 *     </td>
 * </tr>
 * <tr><td valign="top">objectRef</td>
 *     <td valign="top">Object instance name. when it was a spring bean already,
 *                      the instance will be get by flowContext.getBean() method.
 *     </td>
 *     <td valign="top">"objectClass" or "objectRef"
 *     </td>
 * </tr>
 * <tr><td valign="top">success</td>
 *     <td valign="top">Result value of this action component 
 *                      when the process was successfully done. </td>
 *     <td valign="top">no</td>
 * </tr>
 * <tr><td valign="top">error</td>
 *     <td valign="top">Result value of this action component
 *                      a exception was occured while process.</td>
 *     <td valign="top">no</td>
 * </tr>
 * </table> 
 * 
 */
public class AnnotatedPojoAction extends AbstractAction {
    
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Spring bean name. 
	 */
	private String objectRef;
	
	/**
	 * An object class.
	 */
	private String objectClass;
    
    /**
     * Constructor.
     */
	public AnnotatedPojoAction() {
	}
	
	@Override
	public ActionResult execute(SipFlowContext context) {
		try {
	        // The instance is resolved on every call; nothing is cached in this class.
	        Object instance = getInstance(context);
	        Class clazz = instance.getClass();
	        
	        // Only fields declared on the instance's own class are injected; inherited @Resource
	        // fields are left as they are.
	        Field[] fields = clazz.getDeclaredFields();
	        for(Field field : fields) { 
				if(field.isAnnotationPresent(Resource.class)) {					
					Resource resource = field.getAnnotation(Resource.class);
					Class type = field.getType();
					
					field.setAccessible(true);
					
					try {
						// An object of the field's type held by the context wins. The bean is
						// looked up by name only when the context has none.
						Object obj = SipFlowContextUtil.getObjectFromContext(context, type);
						if ( obj != null ) {
							field.set(instance,obj);	
						} else {
							String beanName = resource.name();
							// An empty @Resource name falls back to the field name, so a field
							// "dao" is filled from bean "dao".
							if ( beanName == null || "".equals(beanName) ) {
								beanName = field.getName();	
							}					
							field.set(instance, context.getBean(beanName));
						}						
					} finally {
						// This sits in finally, so accessibility is reset even when the lookup or
						// the set throws.
						field.setAccessible(false);							
					}
				}
	        }
	        
	        // getMethods returns public methods, inherited ones included, in no fixed order. With
	        // several @Action methods, the first one not returning the marker decides the result.
	        Method[] methods = clazz.getMethods();
	        for(Method method : methods) { 
				if(method.isAnnotationPresent(org.fenretor.ssf.flow.annotation.Action.class)) {	
					try {							
						org.fenretor.ssf.flow.annotation.Action action = 
						method.getAnnotation(org.fenretor.ssf.flow.annotation.Action.class);
						boolean nullable = action.nullable();
						boolean isSkip = action.skip();
							
						Object rv = AnnotationUtil.callMethod(
				        		context,
				        		instance,
				        		method,
				        		nullable,
				        		isSkip);

						// A result equal to this marker string is not turned into a result, and
						// the next annotated method is tried.
						if(!AnnotationUtil.METHOD_CALL_INTERRUPTED.equals(rv)){
							return createActionResult(rv);
						}				        

					} catch (Exception e) {
						// A failure in the invoked method gives the configured error transition.
						return ActionResult.createErrorResult(this.error, e);
					}
				}
	        }
			
			// Reached only when no annotated method produced a result.
			logger.warn(SipFlowResourceMessage.getMessage(321, clazz));
			return ActionResult.createErrorResult(this.error, null);
		} catch (Throwable t) {
			// Any other failure, including a missing objectRef, is logged and mapped to the
			// configured error transition.
			logger.error(SipFlowResourceMessage.getMessage(322, context), t);
			return ActionResult.createErrorResult(this.error, t);
		}
	}

	/**
	 * Add property
	 * @param name
	 * @param value 
	 */
	@Override
	public void addProperty(String name, String value) {
		super.addProperty(name, value);
	    if("objectClass".equalsIgnoreCase(name)){
	        setObjectClass(value);
	    }else if("objectRef".equalsIgnoreCase(name)){
	        setObjectRef(value);
	    }
    }
	
	/**
     * Get instance object.
     * @return target instance object.
     * @throws Exception failed to create instance 
     */
    public Object getInstance(SipFlowContext context) throws Exception{
        // objectRef is preferred; without it the instance is created from objectClass. With
        // neither this throws, and execute returns the error result.
        if(this.objectRef == null && this.objectClass == null) {
        	logger.warn(SipFlowResourceMessage.getMessage(323, context));
        	throw new SipFlowRuntimeException(SipFlowResourceMessage.getMessage(323, context));
        }
        if(this.objectRef == null) {
        	return Class.forName(this.objectClass).newInstance();
        }
        return context.getBean(this.objectRef);
    }

    //**********************************************
    // Setter and Getter Method
    //**********************************************
    public String getObjectRef() {
        return objectRef;
    }

    public void setObjectRef(String objectRef) {
        this.objectRef = objectRef;
    }
    
    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    /**
	 * for debugging
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("AnnotatedPojoAction:" + "[objectRef=" + objectRef + "]");
		return sb.toString();
	}
}
