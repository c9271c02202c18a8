package org.rallavan;

import org.flasck.jvm.FLEvalContext;

/** A request for a new domain, filed from outside: the domain, the key its site must serve, and its owner's credential. */
public class PendingDomain {
	private String userid;
	private String token;
	private String domain;

	public Object _field_userid(FLEvalContext cx, Object arg) {
		return userid;
	}

	public Object _field_token(FLEvalContext cx, Object arg) {
		return token;
	}

	public Object _field_domain(FLEvalContext cx, Object arg) {
		return domain;
	}
}
