package org.fenretor.ssf.flow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method that an AnnotatedPojoAction component calls.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {

	/**
	 * @return true to pass null for a parameter the context cannot fill.
	 */
	boolean nullable() default false;

	/**
	 * @return true to skip this method, rather than fail, when a parameter cannot be filled.
	 */
	boolean skip() default false;
}
