package org.flasck.jvm;

public interface FLEvalContext {
	/** A context that acts inside the same unit as this one. */
	FLEvalContext bindSubContext(Object to);
}
