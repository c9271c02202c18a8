/*
 * Names the cookies a processor wants, then receives each one the request carries.
 */
package org.rallavan.servlet.tda;

public interface CookieAware {
	String[] cookiesWanted();

	void cookie(String name, String value);
}
