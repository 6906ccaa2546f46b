package org.fenretor.ssf.servlet.handler.support;

import java.lang.reflect.Method;
import java.util.Map;

import org.fenretor.ssf.event.EventType;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;

/**
 * Calls handler methods with their parameters filled in.
 */
public abstract class MethodAutowireUtil {

	/**
	 * Calls the handler method. An EventType parameter gets the type, one that the event is an
	 * instance of gets the event, any other the first bean of its type in the context or its
	 * ancestors, else null.
	 * @return what the method returned.
	 * @throws java.lang.reflect.UndeclaredThrowableException wrapping a checked exception of the
	 *         method; unchecked ones pass through.
	 */
	public static Object callMethod(ApplicationContext context, Object handler, Method method, Object evt,
			EventType type) {
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			if (types[i] == EventType.class) {
				args[i] = type;
			} else if (types[i].isInstance(evt)) {
				args[i] = evt;
			} else {
				Map<?, ?> beans = BeanFactoryUtils.beansOfTypeIncludingAncestors(context, types[i], true, false);
				if (!beans.isEmpty()) {
					args[i] = beans.values().iterator().next();
				}
			}
		}
		return ReflectionUtils.invokeMethod(method, handler, args);
	}
}
