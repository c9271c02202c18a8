/*
 * Receives each decoded request parameter by name and value, tagged with its source.
 */
package org.rallavan.servlet.tda;

public interface RequestQueryAndPostParameters {
	void stringValue(String name, String value, ParameterSource source);
}
