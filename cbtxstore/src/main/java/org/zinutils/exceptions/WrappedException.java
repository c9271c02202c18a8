package org.zinutils.exceptions;

public class WrappedException extends RuntimeException {
	private WrappedException(Throwable cause) {
		super(cause);
	}

	/** Hands back a RuntimeException as it is, and wraps any other exception. */
	public static RuntimeException wrap(Throwable ex) {
		if (ex instanceof RuntimeException)
			return (RuntimeException) ex;
		return new WrappedException(ex);
	}
}
