package org.rallavan.tdastore.gls;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.cbtxstore.gls.TxError;

/**
 * The slots and loaded values that one handler's logic methods take as their parameters, inside
 * one unit of work.
 */
public class Relation {
	private final GLUnitOfWork uow;
	final RelationHandler handler;
	private final Map<String, Object> slots = new HashMap<>();
	private final List<Object> loaded = new ArrayList<>();

	public Relation(GLUnitOfWork uow, RelationHandler handler) {
		this.uow = uow;
		this.handler = handler;
	}

	/** Fills the slot with what is stored under id as this unit sees it, or null. */
	public void get(String slot, String id) {
		load(slot, uow.read(id));
	}

	public Object read(String id) {
		return uow.read(id);
	}

	public void load(String slot, Object value) {
		slots.put(slot, value);
		uow.run();
	}

	public void load(Object value) {
		loaded.add(value);
		uow.run();
	}

	public boolean has(String slot) {
		return slots.containsKey(slot);
	}

	public void logic(String method) throws GLSException {
		uow.queue(this, method(method));
	}

	/** The unit does not end while this slot is empty. */
	public void background(String slot) {
		uow.background(this, slot);
	}

	public void create(String id, Object obj) {
		uow.write(id, obj);
	}

	public void update(String id, Object obj) {
		uow.write(id, obj);
	}

	public void delete(String id) {
		uow.write(id, null);
	}

	public void whenCommitted(String method) throws GLSException {
		uow.whenEnded(this, method(method), true);
	}

	public void whenRolledBack(String method) throws GLSException {
		uow.whenEnded(this, method(method), false);
	}

	private Method method(String name) throws GLSException {
		for (Method m : handler.getClass().getMethods())
			if (m.getName().equals(name))
				return m;
		throw new GLSException(handler.getClass().getName() + " has no public method " + name);
	}

	/** The arguments for m, or null while a slot it waits for is empty or a value it takes is missing. */
	public Object[] args(Method m, TxError error) {
		Parameter[] ps = m.getParameters();
		Object[] ret = new Object[ps.length];
		for (int i = 0; i < ps.length; i++) {
			Slot slot = ps[i].getAnnotation(Slot.class);
			Class<?> type = ps[i].getType();
			if (slot != null) {
				if (!slots.containsKey(slot.value()))
					return null;
				ret[i] = slots.get(slot.value());
			} else if (type.isInstance(uow))
				ret[i] = uow;
			else if (type == Relation.class)
				ret[i] = this;
			else if (type == TxError.class)
				ret[i] = error;
			else {
				ret[i] = loaded.stream().filter(type::isInstance).findFirst().orElse(null);
				if (ret[i] == null)
					return null;
			}
		}
		return ret;
	}

	public Object invoke(Method m, Object[] args) throws Exception {
		return m.invoke(handler, args);
	}
}
