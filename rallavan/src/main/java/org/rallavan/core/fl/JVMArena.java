package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;

/** An arena of a domain, such as the one its apps are kept in. */
public class JVMArena {
	private JVMArena() {
	}

	public JVMArena(FLEvalContext cx) {
	}
}
