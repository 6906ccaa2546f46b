/*
 * Immutable pair of a flow's id and start state, given to FlowRouter implementations when the flow
 * is deployed and undeployed.
 */
package org.fenretor.ssf.flow.definition;

/**
 * A deployed flow.
 */
public class FlowDefinition {

	private final String id;
	private final StateDefinition startState;

	public FlowDefinition(String id, StateDefinition startState) {
		this.id = id;
		this.startState = startState;
	}

	public String getId() {
		return id;
	}

	public StateDefinition getStartState() {
		return startState;
	}

	@Override
	public String toString() {
		return "FlowDefinition:[id=" + id + "]";
	}
}
