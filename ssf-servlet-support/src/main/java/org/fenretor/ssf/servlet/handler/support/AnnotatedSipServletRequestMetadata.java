/*
 * Matches SIP request events to a handler bean. It first consults the bean's @SipValidator methods
 * and uses the superclass matching only if they do not return true. A single SipValidatorInvoker
 * is created lazily on the first match call, from a bean name or from a class resolved to exactly
 * one bean, and is reused for every later event. The separate Method field is assigned externally
 * and read by AnnotatedSipHandlerWrapper to invoke the handler.
 */
package org.fenretor.ssf.servlet.handler.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.fenretor.ssf.event.Event;
import org.springframework.context.ApplicationContext;

public class AnnotatedSipServletRequestMetadata extends SimpleSipServletRequestMetadata {
	/**
	 * Volatile because the match methods test it without locking while init assigns it under a
	 * lock. It is bound once to the first bean seen and never reassigned.
	 */
	private volatile SipValidatorInvoker validatorInvoker = null;
	private Method method = null;

	@Override
	public boolean matchByBeanName(ApplicationContext context, Event event, String beanName) {
		if ( validatorInvoker == null ) {
			Class<?> clazz = context.getType(beanName);
			init(context, clazz, beanName);
		}
		// True from a validator wins outright. A false result, including when no validator matches
		// the event type, goes on to the inherited check.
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
				// Only a unique bean is accepted. None, or several beans of one class, throw
				// IllegalArgumentException.
				if ( beanNames.length != 1 ) {
					throw new IllegalArgumentException("Cannot find the bean of type."+
							"[className=" + className + "]");
				}
				init(context, clazz, beanNames[0]);
			}
		} catch(ClassNotFoundException ex) {
			// A ClassNotFoundException is turned into the same missing-bean error, and its cause
			// is dropped.
			throw new IllegalArgumentException("Cannot find the bean of type."+
					"[className=" + className + "]");
		}
		if ( validateInternal(context, event) ) {
			return true;
		}
		return super.matchByClassName(context, event, className);
	}
	
	private boolean validateInternal(ApplicationContext context, Event event) {
		// Without an invoker there is nothing to validate with, so false sends the caller to the
		// superclass match.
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
			// Reflection errors from the validator call are rethrown as IllegalArgumentException,
			// keeping the original as the cause.
			throw new IllegalArgumentException("Cannot find the bean of type."+
					"[class=" + validatorInvoker.getClass() + "]", e);
		}
		catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Cannot find the bean of type."+
					"[class=" + validatorInvoker.getClass() + "]", e);
		}
	}
	
	/**
	 * The recheck under the lock stops two concurrent first calls from each building an invoker.
	 */
	private synchronized void init( ApplicationContext context, Class<?> clazz, String beanName ){
		if (validatorInvoker != null) {
			return;
		}
		validatorInvoker = new SipValidatorInvoker(clazz, beanName);
	}
	
	/**
	 * The handler method to call once matched. It is null until setMethod supplies it.
	 */
	public Method getMethod() {
		return method;
	}
	public void setMethod(Method method) {
		this.method = method;
	}
}
