/*
 * Marks where a parameter came from: the query string, a form body or a route path segment.
 */
package org.rallavan.servlet.tda;

public enum ParameterSource {
	QUERY, POST, PATH
}
