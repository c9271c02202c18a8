package org.rallavan.core.concepts;

import java.util.LinkedHashMap;
import java.util.Map;

import org.rallavan.intf.ZiId;

/** How an identity shows itself: named fields such as its profilename. */
public class Persona {
	private ZiId id;
	private Map<String, Object> fields = new LinkedHashMap<>();

	private Persona() {
	}

	public Persona(ZiId id) {
		this.id = id;
	}

	public ZiId ziid() {
		return id;
	}

	public void setField(String name, Object value) {
		fields.put(name, value);
	}
}
