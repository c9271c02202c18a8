package org.rallavan.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.concepts.Persona;
import org.rallavan.core.fl.IdentityAndPersonaPair;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.zinutils.utils.IRandom;

/** Makes the credentials, identities and personas that users sign in with. */
public class RallavanCore {
	private final IRandom random;
	private final ZiIdFactory factory;

	public RallavanCore(IRandom random, ZiIdFactory factory) {
		this.random = random;
		this.factory = factory;
	}

	/** A credential for cred in the slot; saveCredential writes it. */
	public Credential newCredential(UnitOfWork uow, Relation r, String slot, String cred) {
		Credential ret = new Credential(factory.simple("security", "cross.domain", "credential", URLEncoder.encode(cred, StandardCharsets.UTF_8)).toString());
		r.load(slot, ret);
		return ret;
	}

	/** A new identity and its root persona, both created in the unit and put in their slots. */
	public IdentityAndPersona newIdentity(UnitOfWork uow, Relation r, String identitySlot, String personaSlot) {
		Persona persona = new Persona(factory.simple("core", "cross.domain", "persona", random.nextId()));
		Identity identity = new Identity(factory.simple("core", "cross.domain", "identity", random.nextId()), persona.ziid());
		r.create(identity.ziid().toString(), identity);
		r.create(persona.ziid().toString(), persona);
		r.load(identitySlot, identity);
		r.load(personaSlot, persona);
		return new IdentityAndPersonaPair(identity, persona);
	}

	public void saveCredential(Relation r, Credential cred) {
		r.create(cred.id(), cred);
	}
}
