/*
 * Checked exception that Relation throws when a handler lacks a named public method.
 */
package org.rallavan.tdastore.gls;

public class GLSException extends Exception {
	public GLSException(String msg) {
		super(msg);
	}
}
