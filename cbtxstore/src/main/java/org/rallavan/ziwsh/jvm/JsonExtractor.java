/*
 * Turns JSON back into Java values in two stages. The static readers build plain maps, lists,
 * strings, longs, doubles and booleans from a Jackson parser. unmarshal then converts that tree,
 * rebuilding typed objects, and hands the result to a traverser. Class names resolve through the
 * given loader, and fields come from the same list that ObjectMarshaller writes from, so both
 * sides agree on field names.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.rallavan.ziwsh.intf.EvalContext;

/**
 * Reads back what ObjectMarshaller writes: an object with "_class" becomes an instance of that
 * class (made through its no-argument constructor), with each field converted to the field's type.
 */
public class JsonExtractor {
	private final ClassLoader loader;
	private final boolean strict;

	/** strict: a field that the class does not have fails the read rather than being skipped. */
	public JsonExtractor(ClassLoader loader, boolean strict) {
		this.loader = loader;
		this.strict = strict;
	}

	/** Reads the rest of an object whose START_OBJECT has been read. */
	public static Map<String, Object> readObject(JsonParser jp) throws IOException {
		Map<String, Object> ret = new LinkedHashMap<>();
		// Loops until a token is not a field name, normally this object's END_OBJECT, and leaves
		// the parser on it, so an enclosing array or object loop moves on correctly.
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			// Steps onto the value so readValue sees its first token.
			jp.nextToken();
			ret.put(name, readValue(jp));
		}
		return ret;
	}

	private static Object readValue(JsonParser jp) throws IOException {
		switch (jp.currentToken()) {
		case START_OBJECT:
			return readObject(jp);
		case START_ARRAY:
			List<Object> list = new ArrayList<>();
			while (jp.nextToken() != JsonToken.END_ARRAY)
				list.add(readValue(jp));
			return list;
		case VALUE_STRING:
			return jp.getText();
		case VALUE_NUMBER_INT:
			// Every integer comes back as a long; convert narrows it only for an int target, so a
			// count of 3 reads as 3L, then 3.
			return jp.getLongValue();
		case VALUE_NUMBER_FLOAT:
			return jp.getDoubleValue();
		case VALUE_TRUE:
		case VALUE_FALSE:
			return jp.getBooleanValue();
		default:
			// JSON null, and any token not listed above, reads as null.
			return null;
		}
	}

	public void unmarshal(EvalContext cx, ListTraverser trav, Map<String, Object> flds) throws Exception {
		// Converting against Object.class means that at the top only a map with _class becomes a
		// typed object; anything else stays as read.
		trav.collect(convert(flds, Object.class));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object convert(Object v, Class<?> type) throws Exception {
		// A map carrying _class is rebuilt as an object whatever the target type.
		if (v instanceof Map && ((Map<?, ?>) v).containsKey("_class"))
			return object((Map<String, Object>) v);
		if (v instanceof Map) {
			Map<String, Object> ret = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
				ret.put(e.getKey(), convert(e.getValue(), Object.class));
			return ret;
		}
		if (v instanceof List) {
			List<Object> ret = new ArrayList<>();
			for (Object o : (List<?>) v)
				ret.add(convert(o, Object.class));
			return ret;
		}
		// Enum names come back through valueOf; an unknown name throws IllegalArgumentException.
		if (v instanceof String && type.isEnum())
			return Enum.valueOf((Class<Enum>) type, (String) v);
		// Only int or Integer targets take intValue and double or Double targets take doubleValue;
		// any other target gets the number as read, such as 0.5 staying a Double.
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == int.class || type == Integer.class)
				return n.intValue();
			if (type == double.class || type == Double.class)
				return n.doubleValue();
		}
		return v;
	}

	private Object object(Map<String, Object> m) throws Exception {
		// Initializes the class through the given loader, so the class must be visible to it.
		Class<?> cls = Class.forName((String) m.get("_class"), true, loader);
		Constructor<?> ctor = cls.getDeclaredConstructor();
		// Needs a no-argument constructor, which may be private, as TypeOf's is.
		ctor.setAccessible(true);
		Object ret = ctor.newInstance();
		List<Field> fields = ObjectMarshaller.fields(cls);
		for (Map.Entry<String, Object> e : m.entrySet()) {
			// fields lists subclass fields first, so when a name is shadowed the subclass's field
			// is the one set.
			Field f = fields.stream().filter(x -> x.getName().equals(e.getKey())).findFirst().orElse(null);
			// Each value is converted against the field's declared type; unknown keys are skipped
			// unless strict, and _class itself never counts as unknown.
			if (f != null)
				f.set(ret, convert(e.getValue(), f.getType()));
			else if (strict && !e.getKey().equals("_class"))
				throw new IllegalArgumentException(cls.getName() + " has no field " + e.getKey());
		}
		return ret;
	}
}
