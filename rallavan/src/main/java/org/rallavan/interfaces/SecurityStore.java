/*
 * Creates, reads, rebinds and deletes session tokens kept in a Relation under the key
 * security/<domain>/token/<id> built by the ZiIdFactory. The readers do not return a value; they
 * load a token field, or null when no token exists, into a named slot of the relation. Binding
 * looks up the cross-domain credential record, moves the token from EMPTY to REGISTERING or
 * WELLKNOWN, and writes the changed token back under the same key.
 */
package org.rallavan.interfaces;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.zinutils.utils.IRandom;

/**
 * The session tokens, each stored under the id that its cookie value "<id>.<domain>" names.
 * Methods given no Relation work through the one the RelationProvider gives.
 */
public class SecurityStore {
	private final IRandom random;
	private final ZiIdFactory factory;
	private final RelationProvider relations;

	public SecurityStore(IRandom random, ZiIdFactory factory, RelationProvider relations) {
		this.random = random;
		this.factory = factory;
		this.relations = relations;
	}

	/** An EMPTY token for the unit's domain; its id goes in the slot new_userid. */
	public void newSessionToken(UnitOfWork uow, Relation r) {
		String id = random.nextId();
		// The domain comes from the unit's UOWHost trait, and the secret is a second random id
		// drawn separately from the token id.
		r.create(factory.simple("security", uow.trait(UOWHost.class).domain(), "token", id).toString(), new RallavanSecurityToken(id, random.nextId()));
		r.load("new_userid", id);
	}

	private String key(String userid) {
		// Splits at the first dot, so "abc.localhost" gives the key security/localhost/token/abc;
		// a userid with no dot makes substring(0, -1) throw.
		int dot = userid.indexOf('.');
		return factory.simple("security", userid.substring(dot + 1), "token", userid.substring(0, dot)).toString();
	}

	private RallavanSecurityToken token(Relation r, String userid) {
		return (RallavanSecurityToken) r.read(key(userid));
	}

	private void fill(Relation r, String slot, String userid, Function<RallavanSecurityToken, Object> field) {
		RallavanSecurityToken t = token(r, userid);
		// A missing token loads null rather than throwing, so each of the four getters below
		// reports an unknown session as a null slot.
		r.load(slot, t == null ? null : field.apply(t));
	}

	public void getTokenState(Relation r, String slot, String userid) {
		fill(r, slot, userid, RallavanSecurityToken::state);
	}

	public void getTokenSecret(Relation r, String slot, String userid) {
		fill(r, slot, userid, RallavanSecurityToken::getSecret);
	}

	public void getCredentialFor(Relation r, String slot, String userid) {
		fill(r, slot, userid, RallavanSecurityToken::credential);
	}

	public void getIdentityFor(Relation r, String slot, String userid) {
		fill(r, slot, userid, RallavanSecurityToken::identity);
	}

	public void getIdentity(Relation r, String slot, ZiId id) {
		r.get(slot, id.toString());
	}

	/** WELLKNOWN with its identity when the credential is stored with one; else REGISTERING with it. */
	public void bindSessionToCredential(UnitOfWork uow, String userid, String cred) {
		Relation r = relations.getRelation();
		RallavanSecurityToken t = token(r, userid);
		Credential c = (Credential) r.read(factory.simple("security", "cross.domain", "credential", URLEncoder.encode(cred, StandardCharsets.UTF_8)).toString());
		if (c != null && c.identity() != null)
			t.bind(CredState.WELLKNOWN, cred, c.identity());
		else
			t.bind(CredState.REGISTERING, cred, null);
		// The token must already exist for this userid, since t is dereferenced by bind; the
		// changed token replaces the old one under the same key.
		r.update(key(userid), t);
	}

	public void bindSessionToIdentity(UnitOfWork uow, String userid, Identity identity) {
		Relation r = relations.getRelation();
		RallavanSecurityToken t = token(r, userid);
		// Keeps the credential the session is already bound to and replaces only the state, which
		// becomes WELLKNOWN, and the identity.
		t.bind(CredState.WELLKNOWN, t.credential(), identity.ziid());
		r.update(key(userid), t);
	}

	public void deleteToken(Relation r, String userid) {
		r.delete(key(userid));
	}
}
