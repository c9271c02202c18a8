/*
 * Writes a Java value to a Jackson generator. It recurses through collections and maps and hands
 * any other object to a nested ObjectMarshaller that records the class name, so JsonExtractor can
 * rebuild it.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonGenerator;

import java.util.Collection;
import java.util.Map;

import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.ZiwshBroker;

/** Writes field values: plain JSON for strings, numbers, booleans, enums, lists and maps; any other object nested. */
public class JsonFieldsMarshaller {
	/**
	 * Shared with ObjectMarshaller, which writes its braces and field names through it.
	 */
	final JsonGenerator gen;

	public JsonFieldsMarshaller(JsonGenerator gen, ZiwshBroker broker, CollectingState state) {
		this.gen = gen;
	}

	void value(EvalContext cx, Object v) throws Exception {
		// Integer and Long are written as whole numbers, while any other Number, such as a Float,
		// is written as a double; an enum is written as its name.
		if (v == null)
			gen.writeNull();
		else if (v instanceof String || v instanceof Enum)
			gen.writeString(v instanceof Enum ? ((Enum<?>) v).name() : (String) v);
		else if (v instanceof Boolean)
			gen.writeBoolean((Boolean) v);
		else if (v instanceof Integer || v instanceof Long)
			gen.writeNumber(((Number) v).longValue());
		else if (v instanceof Number)
			gen.writeNumber(((Number) v).doubleValue());
		else if (v instanceof Collection) {
			gen.writeStartArray();
			for (Object o : (Collection<?>) v)
				value(cx, o);
			gen.writeEndArray();
		} else if (v instanceof Map) {
			gen.writeStartObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				// Keys go through String.valueOf, so a key 1 comes back as "1".
				gen.writeFieldName(String.valueOf(e.getKey()));
				value(cx, e.getValue());
			}
			gen.writeEndObject();
		} else
			new ObjectMarshaller(this, true).marshal(cx, v);
	}
}
