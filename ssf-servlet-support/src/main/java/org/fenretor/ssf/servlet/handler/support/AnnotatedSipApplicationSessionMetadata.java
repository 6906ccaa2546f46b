/*
 * Decides whether an application-session event matches a handler bean by first asking that bean's
 * @SipValidator methods, and only when they do not accept the event falling back to the inherited
 * matching. Both match methods build one SipValidatorInvoker on their first call and reuse it
 * afterwards: from the bean name, or from a class that must resolve to exactly one bean. The
 * Method field is separate from matching; it is set from outside and read by
 * AnnotatedSipHandlerWrapper to call the handler.
 */
package org.fenretor.ssf.servlet.handler.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.fenretor.ssf.event.Event;
import org.springframework.context.ApplicationContext;

public class AnnotatedSipApplicationSessionMetadata extends SimpleSipApplicationSessionMetadata {
	/**
	 * Volatile so that the unlocked null checks see an invoker published by the synchronized init.
	 * Once set it is never replaced, so later calls naming another bean still validate against the
	 * first one.
	 */
	private volatile SipValidatorInvoker validatorInvoker = null;
	private Method method = null;

	@Override
	public boolean matchByBeanName(ApplicationContext context, Event event, String beanName) {
		if ( validatorInvoker == null ) {
			Class<?> clazz = context.getType(beanName);
			init(context, clazz, beanName);
		}
		// A true validator result ends the match here. False, which includes the case of no
		// validator for this event type, falls through to the superclass rule.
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
				// Zero beans and several beans both fail. For example, two beans of the class give
				// a length of 2 and an IllegalArgumentException.
				if ( beanNames.length != 1 ) {
					throw new IllegalArgumentException("Cannot find the bean of type."+
							"[className=" + className + "]");
				}
				init(context, clazz, beanNames[0]);
			}
		} catch(ClassNotFoundException ex) {
			// An unloadable class is reported the same way as a missing bean, and the
			// ClassNotFoundException is not attached as the cause.
			throw new IllegalArgumentException("Cannot find the bean of type."+
					"[className=" + className + "]");
		}
		if ( validateInternal(context, event) ) {
			return true;
		}
		return super.matchByClassName(context, event, className);
	}
	
	private boolean validateInternal(ApplicationContext context, Event event) {
		// With no invoker built there are no validators to ask, so the result is false and the
		// caller uses the inherited match.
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
			// Reflective failures while calling the validator, including exceptions it throws
			// itself, become an unchecked IllegalArgumentException that keeps the original as its
			// cause.
			throw new IllegalArgumentException("Cannot find the bean of type."+
					"[class=" + validatorInvoker.getClass() + "]", e);
		}
		catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Cannot find the bean of type."+
					"[class=" + validatorInvoker.getClass() + "]", e);
		}
	}
	
	/**
	 * The second null check under the lock means that concurrent first calls build only one
	 * invoker. A caller that loses the race returns and uses the winner's invoker.
	 */
	private synchronized void init( ApplicationContext context, Class<?> clazz, String beanName ){
		if (validatorInvoker != null) {
			return;
		}
		validatorInvoker = new SipValidatorInvoker(clazz, beanName);
	}
	
	/**
	 * The handler method to run after a match. It is null until setMethod is called.
	 */
	public Method getMethod() {
		return method;
	}
	public void setMethod(Method method) {
		this.method = method;
	}
}
