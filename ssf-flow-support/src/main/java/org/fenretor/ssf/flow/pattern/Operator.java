package org.fenretor.ssf.flow.pattern;

/**
 * The pattern a PatternEvaluate matches events with; whoever builds the flow supplies it.
 */
public interface Operator {

	/**
	 * @return true if the event matches.
	 */
	boolean match(Object event);
}
