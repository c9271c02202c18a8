/*
 * Unchecked exception for an operation with no implementation, with a default message.
 */
package org.zinutils.exceptions;

public class NotImplementedException extends RuntimeException {
	public NotImplementedException() {
		super("not implemented");
	}

	public NotImplementedException(String msg) {
		super(msg);
	}
}
