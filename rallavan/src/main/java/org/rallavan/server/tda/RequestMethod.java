/*
 * Lets a processor receive the HTTP method name, such as GET or POST.
 */
package org.rallavan.server.tda;

public interface RequestMethod {
	void requestMethod(String methodName);
}
