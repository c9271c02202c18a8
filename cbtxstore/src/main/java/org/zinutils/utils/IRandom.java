package org.zinutils.utils;

public interface IRandom {
	/** A new random id of letters and digits, with no dot. */
	String nextId();
}
