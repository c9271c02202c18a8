/*
 * Stores each document by id in a single Couchbase collection. Objects are turned into stored
 * content and back by a transcoder built fresh for each call from the caller's context and the
 * broker. A missing document reads as null, and removing an absent one does nothing, so
 * GLUnitOfWork can apply its writes without checking first.
 */
package org.rallavan.cbtxstore;

import com.couchbase.client.core.error.DocumentNotFoundException;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.kv.GetOptions;
import com.couchbase.client.java.kv.UpsertOptions;

import org.rallavan.tdastore.TDAStorage;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.ZiwshBroker;

/** Keeps each document in a Couchbase collection, marshalled by MarshallingTranscoder. */
public class CouchbaseStorage implements TDAStorage {
	private final Collection collection;
	private final ZiwshBroker broker;

	public CouchbaseStorage(Collection collection, ZiwshBroker broker) {
		this.collection = collection;
		this.broker = broker;
	}

	@Override
	public Object read(EvalContext cx, String id) {
		try {
			// contentAs(Object.class) leaves the choice of decoded type to the transcoder.
			return collection.get(id, GetOptions.getOptions().transcoder(new MarshallingTranscoder(cx, broker))).contentAs(Object.class);
		} catch (DocumentNotFoundException ex) {
			// Absence becomes null, as TDAStorage requires, rather than an exception.
			return null;
		}
	}

	@Override
	public void write(EvalContext cx, String id, Object obj) {
		// Upsert creates or replaces, so one call serves both new and changed documents.
		collection.upsert(id, obj, UpsertOptions.upsertOptions().transcoder(new MarshallingTranscoder(cx, broker)));
	}

	@Override
	public void remove(String id) {
		try {
			collection.remove(id);
		} catch (DocumentNotFoundException ex) {
			// already gone
		}
	}
}
