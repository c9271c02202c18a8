/*
 * Holds one session's token id and secret, both fixed at construction, plus its credential state,
 * credential and identity, which bind replaces together. A new token starts EMPTY with no
 * credential and no identity.
 */
package org.rallavan.openid.fl;

import org.rallavan.interfaces.CredState;
import org.rallavan.intf.ZiId;

/** A session: its id and secret, and the credential and identity it is bound to. */
public class RallavanSecurityToken {
	private String token;
	private String secret;
	private CredState state = CredState.EMPTY;
	private String credential;
	private ZiId identity;

	private RallavanSecurityToken() {
	}

	public RallavanSecurityToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	/**
	 * All three fields change in one call, so a REGISTERING bind with a null identity also clears
	 * any identity set before.
	 */
	public void bind(CredState state, String credential, ZiId identity) {
		this.state = state;
		this.credential = credential;
		this.identity = identity;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}

	public CredState state() {
		return state;
	}

	public String credential() {
		return credential;
	}

	public ZiId identity() {
		return identity;
	}
}
