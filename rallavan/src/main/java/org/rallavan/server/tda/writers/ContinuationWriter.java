/*
 * A BackwardsCompatibleBlockingWriter under another name, adding no behaviour of its own.
 */
package org.rallavan.server.tda.writers;

import org.rallavan.servlet.tda.Responder;

public class ContinuationWriter extends BackwardsCompatibleBlockingWriter {
	public ContinuationWriter(Responder resp) {
		super(resp);
	}
}
