/*
 * Lets a processor receive the request's host name and port, parsed from the Host header.
 */
package org.rallavan.server.tda;

public interface ProvideHostInfo {
	void provideHost(String name, int port);
}
