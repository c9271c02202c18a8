/*
 * Collects values into a CollectingState; asList returns that same list, so later collects show
 * through it.
 */
package org.rallavan.ziwsh.jvm;

import java.util.List;

import org.rallavan.ziwsh.intf.EvalContext;

public class ListTraverser {
	private final CollectingState state;

	public ListTraverser(EvalContext cx, CollectingState state) {
		this.state = state;
	}

	void collect(Object value) {
		state.add(value);
	}

	public List<Object> asList() {
		return state;
	}
}
