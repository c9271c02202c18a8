package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

/** A login, such as an OpenID identifier, and the identity it signs in as. */
public class Credential {
	private String id;
	private ZiId identity;

	private Credential() {
	}

	public Credential(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public ZiId identity() {
		return identity;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity.ziid();
	}

	@Override
	public String toString() {
		return id;
	}
}
