/*
 * Receives the request's full URL, including any query string, before processing.
 */
package org.rallavan.servlet.tda;

public interface NeedFullURLWithQuery {
	void fullURLWithQuery(String url);
}
