/*
 * Holds an identity and a persona as a record, whose generated accessors satisfy the
 * IdentityAndPersona interface.
 */
package org.rallavan.core.fl;

import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.concepts.Persona;

public record IdentityAndPersonaPair(Identity identity, Persona persona) implements IdentityAndPersona {
}
