package org.fenretor.ssf.flow.engine.support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.annotation.Resource;

import org.fenretor.ssf.flow.SipFlowRuntimeException;
import org.fenretor.ssf.flow.annotation.Evaluate;
import org.fenretor.ssf.flow.context.SipFlowContext;
import org.fenretor.ssf.flow.engine.EvaluateResult;
import org.fenretor.ssf.flow.internal.SipFlowResourceMessage;
import org.fenretor.ssf.flow.util.AnnotationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute evaluate with call method annotation.
 * <p> This class will automatically invoke a method 
 *     annotated with {@link org.fenretor.ssf.flow.annotation.Evaluate}<br>
 *     without configuring method.
 *     The method invoked by this class looks like this:<br>
 * <pre>
 * public boolean xxxx(SipFlowContext flowContext, [[Event]]) {...}
 * <pre>
 *     
 * <p> This class would try to get instance from "objectRef" and "objectClass" attribute.
 *     When the object instance was created, this class try to set instance to a Field
 *     annotated with {@link javax.annotation.Resource} before the method is called.<br>
 *     However, if you'd like to invoke a method with specific arguments, please configure
 *     {@link org.fenretor.ssf.flow.engine.support.PojoEvaluate} as an component intead of this class.
 * <p>
 * <table border="1" cellspacing="0">
 * <tr>
 *     <th valign="top">Attribute</th>
 *     <th valign="top">Description</th>
 *     <th valign="top">Required</th>
 * </tr>
 * <tr>
 *     <td valign="top">objectRef</td>
 *     <td valign="top">A object name that was registerd to spring container.
 *     </td>
 *     <td valign="top">Yes</td>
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
 * <tr>
 *     <td valign="top">transitions</td>
 *     <td valign="top">Transition names, separated by "," or " ", that a returned
 *                      String may choose.</td>
 *     <td valign="top">No</td>
 * </tr>
 * </table>
 * 
 */
public class AnnotatedPojoEvaluate  extends AbstractEvaluate {
    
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
	public AnnotatedPojoEvaluate() {
	}
	
	/**
	 * Evaluate the management object.
	 *   1) get evaluate instance
	 *   2) invoke the annotated method.
	 *   3) catch the return value, and create EvaluateResult object.
	 */
	@Override
	public EvaluateResult evaluate(SipFlowContext context) {
		try {
		    if ( !evaluateSession(context.getTargetEvent()) ) {
		        return EvaluateResult.createFailedResult();
		    }
	        Object instance = getInstance(context);
	        Class clazz = instance.getClass();
	        
	        // Only fields declared on the instance's own class are injected; inherited @Resource
	        // fields are not.
	        Field[] fields = clazz.getDeclaredFields();
	        for(Field field : fields) { 
				if(field.isAnnotationPresent(Resource.class)) {					
					Resource resource = field.getAnnotation(Resource.class);
					Class type = field.getType();
					
					field.setAccessible(true);
					
					try {
						// An object of the field's type held by the context takes precedence over
						// a bean lookup by name.
						Object obj = SipFlowContextUtil.getObjectFromContext(context, type);
						if ( obj != null ) {
							field.set(instance,obj);	
						} else {
							String beanName = resource.name();
							// An empty @Resource name falls back to the field name.
							if ( beanName == null || "".equals(beanName) ) {
								beanName = field.getName();	
							}					
							field.set(instance, context.getBean(beanName));
						}
					} finally {
						// This sits in finally, so accessibility is reset even when injection
						// throws.
						field.setAccessible(false);							
					}
				}
	        }
	        
	        // Public methods, inherited ones included, come in no fixed order. The first @Evaluate
	        // method whose result is not the marker decides.
	        Method[] methods = clazz.getMethods();
	        for(Method method : methods) { 
				if(method.isAnnotationPresent(Evaluate.class)) {						
					try {							
						Evaluate eval = 
						method.getAnnotation(Evaluate.class);
						boolean nullable = eval.nullable();
						boolean isSkip = eval.skip();
						
			            Object rv = AnnotationUtil.callMethod(
			            		context,
			            		instance,
			            		method,
			            		nullable,
			            		isSkip);
						// A marker result is skipped so the next annotated method can answer.
						if(!AnnotationUtil.METHOD_CALL_INTERRUPTED.equals(rv)) {
							return createEvaluateResult(rv);
						}
					} catch (Exception e) {
					    // An Exception from the invoked method becomes a failed result that keeps
					    // the exception.
					    return EvaluateResult.createFailedResult(e);
					}
				}
	        }
			
			// No annotated method produced a result, so a plain failed result is returned.
			logger.warn(SipFlowResourceMessage.getMessage(301, clazz));
			return EvaluateResult.createFailedResult();
		} catch (Throwable t) {
			// Catches everything else, Errors included, such as the AssertionError raised by
			// createEvaluateResult. It is logged at warn level and returned as a failed result.
			logger.warn(SipFlowResourceMessage.getMessage(302, context), t);
			return EvaluateResult.createFailedResult(t);
		}
	}

	/**
	 * Add a property to this componet class.
	 * @param name property name.
	 * @param value property value to set.
	 */
	@Override
	public void addProperty(String name, String value) {
	    super.addProperty(name,value);
	    if("objectClass".equalsIgnoreCase(name)){
	        setObjectClass(value);
	    }else if("objectRef".equalsIgnoreCase(name)){
	        setObjectRef(value);
	    }else if("transitions".equalsIgnoreCase(name)){
	        StringTokenizer token = new StringTokenizer(value,  ", ");
			while(token.hasMoreTokens()){
				String t = token.nextToken();
				addTransition(t);
			}
	    }
    }

    /**
     * Get instance object.
     * @return target instance object.
     */
    public Object getInstance(SipFlowContext context){
        // Only objectRef is consulted. Without it the SipFlowRuntimeException reaches the
        // Throwable handler in evaluate.
        if(this.objectRef == null) {
        	logger.warn(SipFlowResourceMessage.getMessage(303, context));
        	throw new SipFlowRuntimeException(SipFlowResourceMessage.getMessage(303, context));
        }
        return context.getBean(this.objectRef);
    }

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
    
    @Override
    protected EvaluateResult createEvaluateResult(Object rv) {
		if ( rv != null && rv instanceof String) {
			String transition = (String)rv;
			// This is checked only when assertions are enabled (-ea). AssertionError is an Error,
			// so it skips the inner catch for Exception and lands in the outer Throwable handler.
			assert(this.transitions.contains(transition)):"unknown transition:" + rv;
		}
		return super.createEvaluateResult(rv);
    }
    
	/**
	 * for debugging
	 */
	@Override
	public String toString(){
	    StringBuilder sb = new StringBuilder("AnnotatedPojoEvaluate");
	    sb.append("[objectRef=" + objectRef + "]");
		if (transitions != null) {
			sb.append("[transitions=" + transitions + "]");
		}
	    return sb.toString();
	}
}
