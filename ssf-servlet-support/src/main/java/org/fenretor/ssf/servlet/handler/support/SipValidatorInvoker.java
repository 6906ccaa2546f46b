package org.fenretor.ssf.servlet.handler.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.fenretor.ssf.annotations.SipValidator;
import org.fenretor.ssf.event.Event;
import org.fenretor.ssf.event.EventType;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

/**
 * The SipValidatorInvoker class searches the validator method
 * for the SIP application from a specified class, and call
 * an appropriate validator if an event object is passed.
 *
 */
public class SipValidatorInvoker {
	private String beanName = null;
	private Class<?> type = null;
	private List<ValidatorHolder> holders = new LinkedList<ValidatorHolder>();
	
	/**
	 * Constructor
	 * @param type Class to search the validator method.
	 * @param beanName Bean name which has the validator method.
	 */
	public SipValidatorInvoker(Class<?> type, String beanName) {
		this.type = type;
		this.beanName = beanName;
		init();
	}
	
	/**
	 * Initialize this class. This method searches the validator methods
	 * from the target class.
	 */
	public void init() {
		// getMethods covers public methods only, inherited ones included. Their order is
		// unspecified, so the order of validators for one event type is too.
		Method[] methods = type.getMethods();
		for (Method method : methods) {
			SipValidator validator = method.getAnnotation(SipValidator.class);
			if (validator != null) {
				addValidatorInternal(validator, method);
			}
		}
	}
	
	/**
	 * Validates the event object. This method finds an appropriate
	 * validator, and call it.
	 * @param context ApplicationContext which is passed to call the validator
	 * method.
	 * @param event An event object to be validated.
	 * @return true if the event object is validated, and false otherwise.
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public boolean validate(ApplicationContext context, Event event)
	throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// The first validator for the event type that returns a Boolean decides; a null result
		// moves on to the next.
		for (ValidatorHolder holder : holders) {
			if (event.type == holder.getEventType()) {
				Class<?>[] types = holder.getParamTypes();
				Object[] args = new Object[types.length];
				int index = 0;
				for (Class<?> type : types) {
					// Each parameter is filled from a bean of its type in this context or its
					// ancestors. With several candidates, the first the map yields is used.
					Map map = BeanFactoryUtils.beansOfTypeIncludingAncestors(context, type,
																				true, false);
					if (map.size() > 0) {
						args[index] = map.values().iterator().next();
					}
					index++;
				}
				
				// Looked up on every call rather than cached, so the bean's scope is honoured.
				Object target = context.getBean(beanName);
				Object rv = holder.invoke(target, args);
				if (rv instanceof Boolean) {
					return ((Boolean)rv).booleanValue();
				}
			}
		}
		// False when no validator matches the event type, or when none returns a Boolean.
		return false;
	}
	
	private void addValidatorInternal(SipValidator validator, Method method) {
		EventType type = validator.eventType();
		holders.add(new ValidatorHolder(type, method));
	}
	
	private static class ValidatorHolder {
		private EventType type;
		private Method method;
		private Class<?>[] paramTypes;
		
		private ValidatorHolder(EventType type, Method method) {
			this.type = type;
			this.method = method;
			this.paramTypes = method.getParameterTypes();
			
			// Object and other supertypes of Boolean pass too; validate only acts on results that
			// are Boolean.
			Class<?> returnType = method.getReturnType();
			// accept primitive boolean as well as Boolean-compatible return types
			if ( !returnType.isAssignableFrom(Boolean.class) && returnType != boolean.class ) {
				throw new IllegalArgumentException("Cannot find the validator method."+
						" The validator method MUST return a boolean value."
						+ "[method=" + method + "]");
			}
		}
		
		public Object invoke(Object instance, Object[] args)
		throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			return method.invoke(instance, args);
		}
		
		public EventType getEventType() {
			return type;
		}
		
		public Method getMethod() {
			return method;
		}
		
		public Class<?>[] getParamTypes() {
			return paramTypes;
		}
	}
}
