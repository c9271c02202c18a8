package org.flasck.jvm.builtin;

/** Names a type; stored as a document, so it keeps the name rather than the class. */
public class TypeOf {
	private String name;

	private TypeOf() {
	}

	public TypeOf(Class<?> type) {
		this(type.getName());
	}

	public TypeOf(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
