package org.rallavan.servlet.tda;

/** Is given the {name} segments of its route through stringValue. */
public interface RequestPathParameters extends RequestQueryAndPostParameters {
	void hasSegment(String segment);

	void integerValue(String name, int value, ParameterSource source);

	void doubleValue(String name, double value, ParameterSource source);
}
