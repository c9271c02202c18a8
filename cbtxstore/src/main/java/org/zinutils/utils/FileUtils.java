/*
 * Reads a whole stream into bytes, closing it even when the read fails.
 */
package org.zinutils.utils;

import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	public static byte[] readAllStream(InputStream is) throws IOException {
		try (is) {
			return is.readAllBytes();
		}
	}
}
