package org.fenretor.ssf.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.fenretor.ssf.event.EventType;

/**
 * Marks a handler bean method that decides, by returning a boolean, whether an event of the given
 * type goes to that handler. Its parameters are filled from the beans of the application context.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SipValidator {

	/**
	 * @return the type of the events this validator decides on.
	 */
	EventType eventType();
}
