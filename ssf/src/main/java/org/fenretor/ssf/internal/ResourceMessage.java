package org.fenretor.ssf.internal;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Log and exception messages by code, from the properties catalog beside this class.
 */
public abstract class ResourceMessage {

	/**
	 * @return the message for the code, formatted with the arguments.
	 */
	public static String getMessage(int code, Object... args) {
		return getMessage(ResourceMessage.class, code, args);
	}

	/**
	 * @param owner class whose properties catalog, of the same name beside it, holds the code.
	 * @return the message for the code, formatted with the arguments.
	 */
	public static String getMessage(Class<?> owner, int code, Object... args) {
		ResourceBundle bundle = ResourceBundle.getBundle(owner.getName(), Locale.getDefault(), owner.getClassLoader());
		return MessageFormat.format(bundle.getString(String.valueOf(code)), args);
	}
}
