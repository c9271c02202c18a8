/*
 * Pairs an identity with one of its personas; IdentityAndPersonaPair is a record holding both.
 */
package org.rallavan.core.concepts;

public interface IdentityAndPersona {
	Identity identity();

	Persona persona();
}
