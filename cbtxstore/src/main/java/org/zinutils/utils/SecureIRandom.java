/*
 * Makes ids from 16 SecureRandom bytes as 32 lowercase hex characters, so no dot appears.
 */
package org.zinutils.utils;

import java.security.SecureRandom;
import java.util.HexFormat;

public class SecureIRandom implements IRandom {
	private final SecureRandom random = new SecureRandom();

	@Override
	public String nextId() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}
}
