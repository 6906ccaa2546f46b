package org.fenretor.ssf.flow.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fenretor.ssf.flow.context.SipFlowContext;

/**
 * Base of the action components a flow engine runs.
 */
public abstract class Action {

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	/**
	 * Records an attribute given to this component in the flow file.
	 * @param name attribute name.
	 * @param value attribute value.
	 */
	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * @return the value of the attribute, or null if none was given.
	 */
	public String getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Runs the action.
	 * @param context context of the flow being run.
	 * @return the result, with the transition to take.
	 */
	public abstract ActionResult execute(SipFlowContext context);
}
