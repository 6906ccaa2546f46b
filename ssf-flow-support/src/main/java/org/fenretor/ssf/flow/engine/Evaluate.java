package org.fenretor.ssf.flow.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fenretor.ssf.flow.context.SipFlowContext;

/**
 * Base of the evaluate components a flow engine runs.
 */
public abstract class Evaluate {

	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	/**
	 * Id of the state this component belongs to.
	 */
	private String id;

	/**
	 * Id of the evaluate state this component is nested in, null at top level.
	 */
	private String parentEvaluateStateId;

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
	 * Evaluates the event the flow is running on.
	 * @param context context of the flow being run.
	 * @return the result, matched with its transition or failed.
	 */
	public abstract EvaluateResult evaluate(SipFlowContext context);

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentEvaluateStateId() {
		return parentEvaluateStateId;
	}

	public void setParentEvaluateStateId(String parentEvaluateStateId) {
		this.parentEvaluateStateId = parentEvaluateStateId;
	}
}
