package org.rallavan.core.concepts;

import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.intf.ZiId;

/** A user: the ids of the credentials that sign in as it, and of its root persona. */
public class Identity {
	private ZiId id;
	private ZiId rootPersona;
	private List<String> credentials = new ArrayList<>();

	private Identity() {
	}

	public Identity(ZiId id, ZiId rootPersona) {
		this.id = id;
		this.rootPersona = rootPersona;
	}

	public ZiId ziid() {
		return id;
	}

	public void addCredential(FLEvalContext cx, Credential cred) {
		credentials.add(cred.id());
	}

	public ZiId getRootPersona() {
		return rootPersona;
	}

	@Override
	public String toString() {
		return id + " " + credentials;
	}
}
