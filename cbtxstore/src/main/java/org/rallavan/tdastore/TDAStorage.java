package org.rallavan.tdastore;

import org.rallavan.ziwsh.intf.EvalContext;

/** Where a unit's documents are kept; read gives null for a missing document. */
public interface TDAStorage {
	Object read(EvalContext cx, String id);

	void write(EvalContext cx, String id, Object obj);

	void remove(String id);
}
