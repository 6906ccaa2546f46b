package org.fenretor.ssf.util;

/**
 * Argument checks.
 */
public abstract class AssertUtils {

	/**
	 * @throws IllegalArgumentException with the message when the object is null.
	 */
	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}
}
