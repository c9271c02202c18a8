/*
 * Adapts a Responder to java.io.Writer: each write appends its characters to the buffered body as
 * UTF-8.
 */
package org.rallavan.server.tda.writers;

import java.io.Writer;

import org.rallavan.servlet.tda.Responder;

/** A Writer onto the body of a response. */
public class BackwardsCompatibleBlockingWriter extends Writer {
	private final Responder resp;

	public BackwardsCompatibleBlockingWriter(Responder resp) {
		this.resp = resp;
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		resp.write(new String(cbuf, off, len), null);
	}

	/**
	 * Nothing to flush or close, since the Responder sends the body only when done is called.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
