package org.fenretor.ssf.flow.definition;

/**
 * A state of a deployed flow.
 */
public class StateDefinition {

	private final String id;

	public StateDefinition(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "StateDefinition:[id=" + id + "]";
	}
}
