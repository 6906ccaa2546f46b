package org.fenretor.ssf.flow.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.fenretor.ssf.flow.SipFlowRuntimeException;
import org.fenretor.ssf.flow.context.SipFlowContext;
import org.fenretor.ssf.flow.engine.support.SipFlowContextUtil;

/**
 * Calls component methods with their parameters filled from the flow context.
 */
public abstract class AnnotationUtil {

	/**
	 * Returned by callMethod instead of calling a skipped method.
	 */
	public static final String METHOD_CALL_INTERRUPTED = "org.fenretor.ssf.flow.util.METHOD_CALL_INTERRUPTED";

	/**
	 * Calls the method with each parameter filled by
	 * {@link SipFlowContextUtil#getObjectFromContext}.
	 * @param context flow context.
	 * @param instance object to call the method on.
	 * @param method method to call.
	 * @param nullable pass null for a parameter the context cannot fill.
	 * @param skip otherwise, return {@link #METHOD_CALL_INTERRUPTED} without calling the method.
	 * @return what the method returned.
	 * @throws IllegalArgumentException if there is no method, a parameter cannot be filled, or
	 *         the method cannot be called.
	 */
	public static Object callMethod(SipFlowContext context, Object instance, Method method,
			boolean nullable, boolean skip) {
		if (method == null) {
			throw new IllegalArgumentException("No method to call.[instance=" + instance + "]");
		}
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			args[i] = SipFlowContextUtil.getObjectFromContext(context, types[i]);
			if (args[i] == null && !nullable) {
				if (skip) {
					return METHOD_CALL_INTERRUPTED;
				}
				throw new IllegalArgumentException("Cannot fill the parameter.[method=" + method
						+ ",parameter=" + i + ":" + types[i].getName() + "]");
			}
		}
		try {
			return method.invoke(instance, args);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Cannot call the method.[method=" + method + "]", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new SipFlowRuntimeException("The method failed.[method=" + method + "]", cause);
		}
	}
}
