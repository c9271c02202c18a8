package org.rallavan.interfaces;

/** EMPTY: not logged in; REGISTERING: logged in with a credential no identity has; WELLKNOWN: bound to an identity. */
public enum CredState {
	EMPTY, REGISTERING, WELLKNOWN
}
