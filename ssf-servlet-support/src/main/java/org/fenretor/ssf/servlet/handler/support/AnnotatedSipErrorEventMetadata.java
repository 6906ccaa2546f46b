/*
 * Decides whether an error event matches a handler bean by first calling that bean's @SipValidator
 * methods, and otherwise deferring to the inherited matching. On the first match call, a single
 * SipValidatorInvoker is built lazily from the bean name, or from a class name that must map to
 * exactly one bean. That invoker is then shared by every later call. The Method held here is set
 * by other code and read by AnnotatedSipHandlerWrapper when it calls the matched handler.
 */
package org.fenretor.ssf.servlet.handler.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.fenretor.ssf.event.Event;
import org.springframework.context.ApplicationContext;

public class AnnotatedSipErrorEventMetadata extends SimpleSipErrorEventMetadata {
	/**
	 * Read without a lock and written only inside synchronized init. Volatile makes that write
	 * visible. After the first init it stays fixed to the first bean.
	 */
	private volatile SipValidatorInvoker validatorInvoker = null;
	private Method method = null;

	@Override
	public boolean matchByBeanName(ApplicationContext context, Event event, String beanName) {
		if ( validatorInvoker == null ) {
			Class<?> clazz = context.getType(beanName);
			init(context, clazz, beanName);
		}
		// Only a true validator answer short-circuits. False, or no validator registered for the
		// event's type, defers to the superclass.
		if ( validateInternal(context, event) ) {
			return true;
		}
		return super.matchByBeanName(context, event, beanName);
	}

	@Override
	public boolean matchByClassName(ApplicationContext context, Event event, String className){
		try {
			if ( validatorInvoker == null ) {
				Class<?> clazz = Class.forName(className);
				
				String [] beanNames = context.getBeanNamesForType(clazz, true, false);
				
				// Exactly one bean is required. Both none and more than one end in
				// IllegalArgumentException, before any invoker is created.
				if ( beanNames.length != 1 ) {
					throw new IllegalArgumentException("Cannot find the bean of type."+
							"[className=" + className + "]");
				}
				init(context, clazz, beanNames[0]);
			}
		} catch(ClassNotFoundException ex) {
			// A class that cannot be loaded gets the same message as a missing bean, without the
			// ClassNotFoundException as its cause.
			throw new IllegalArgumentException("Cannot find the bean of type."+
					"[className=" + className + "]");
		}
		if ( validateInternal(context, event) ) {
			return true;
		}
		return super.matchByClassName(context, event, className);
	}
	
	private boolean validateInternal(ApplicationContext context, Event event) {
		// No invoker means no validator to consult, so the caller falls back to the inherited
		// rule.
		if (validatorInvoker == null) {
			return false;
		}
		try {
			if (!validatorInvoker.validate(context, event)) {
				return false;
			}
			return true;
		}
		catch (IllegalAccessException e) {
			// IllegalAccessException and InvocationTargetException from the reflective call are
			// rethrown unchecked, with the original exception as the cause.
			throw new IllegalArgumentException("Cannot find the bean of type."+
					"[class=" + validatorInvoker.getClass() + "]", e);
		}
		catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Cannot find the bean of type."+
					"[class=" + validatorInvoker.getClass() + "]", e);
		}
	}
	
	/**
	 * Rechecking under the lock ensures that racing first calls create one invoker, not two.
	 */
	private synchronized void init( ApplicationContext context, Class<?> clazz, String beanName ){
		if (validatorInvoker != null) {
			return;
		}
		validatorInvoker = new SipValidatorInvoker(clazz, beanName);
	}
	
	/**
	 * The handler method used after matching. It is null unless setMethod has run.
	 */
	public Method getMethod() {
		return method;
	}
	public void setMethod(Method method) {
		this.method = method;
	}
}
