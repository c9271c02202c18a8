/*
 * Writes an object's instance fields, skipping static and transient ones, as a JSON object. Each
 * value goes through the shared JsonFieldsMarshaller, so a nested object comes back here for its
 * own fields.
 */
package org.rallavan.ziwsh.jvm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.rallavan.ziwsh.intf.EvalContext;

/** Writes an object as a JSON object of its fields, led by its class name when withClass is set. */
public class ObjectMarshaller {
	private final JsonFieldsMarshaller fm;
	private final boolean withClass;

	public ObjectMarshaller(JsonFieldsMarshaller fm, boolean withClass) {
		this.fm = fm;
		this.withClass = withClass;
	}

	public void marshal(EvalContext cx, Object obj) throws Exception {
		fm.gen.writeStartObject();
		if (withClass)
			fm.gen.writeStringField("_class", obj.getClass().getName());
		for (Field f : fields(obj.getClass())) {
			fm.gen.writeFieldName(f.getName());
			fm.value(cx, f.get(obj));
		}
		fm.gen.writeEndObject();
	}

	static List<Field> fields(Class<?> cls) {
		List<Field> ret = new ArrayList<>();
		// Walks up the hierarchy, stopping before Object, with subclass fields first;
		// setAccessible lets the marshaller and JsonExtractor read and set private fields.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
					f.setAccessible(true);
					ret.add(f);
				}
		return ret;
	}
}
