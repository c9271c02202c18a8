/*
 * Keeps a domain's name and id and, as ids only, its owning identity and persona; domainName
 * returns the stored name.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.core.concepts.Domain;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.Persona;
import org.rallavan.intf.ZiId;

/** A domain and its owner. */
public class JVMDomain implements Domain {
	private String name;
	private ZiId id;
	private ZiId owner;
	private ZiId ownerPersona;

	private JVMDomain() {
	}

	/**
	 * The owner and ownerPersona are dereferenced here, so neither may be null; only their ids are
	 * kept.
	 */
	public JVMDomain(FLEvalContext cx, String name, ZiId id, Identity owner, Persona ownerPersona) {
		this.name = name;
		this.id = id;
		this.owner = owner.ziid();
		this.ownerPersona = ownerPersona.ziid();
	}

	@Override
	public String domainName() {
		return name;
	}
}
