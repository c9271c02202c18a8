package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.builtin.TypeOf;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.coreimpl.FailUOWHandler;

/** Keeps, beside a stored object, the types of the secondary keysets it carries. */
public class DataStore {
	public void attachSecondaryKeyset(FLEvalContext cx, String id, String type, FailUOWHandler handler) {
		attachSecondaryKeyset(cx, id, new TypeOf(type), handler);
	}

	/** Recorded under "id/keyset/type" in the unit; fails the unit if nothing is stored under id. */
	public void attachSecondaryKeyset(FLEvalContext cx, String id, TypeOf type, FailUOWHandler handler) {
		GLUnitOfWork uow = (GLUnitOfWork) cx;
		if (uow.read(id) == null)
			handler.fail("cannot attach a keyset to " + id + ": there is nothing stored there");
		else
			uow.write(id + "/keyset/" + type, type);
	}
}
