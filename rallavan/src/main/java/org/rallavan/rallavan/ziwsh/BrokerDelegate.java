/*
 * Authenticates websocket connections and routes their text messages through relations in a unit
 * of work, with this object as the relation handler whose methods, named by logic(...), receive
 * loaded and fetched slots as parameters. On open, the host name picks a domain, and
 * checkDomainExists then parses the token and chains to rememberToken, which checks the secret and
 * registers the responder with the finder. Each later message goes through handle, which fetches
 * the same token again and runs dispatchMessage to pass the text to the registered entry. The
 * domain name from the latest open is kept in a field that checkDomainExists reads.
 */
package org.rallavan.rallavan.ziwsh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.core.ActualRallavanUOW;
import org.rallavan.core.concepts.Domain;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;

public class BrokerDelegate implements ZiwshListenerDelegate, RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("BrokerDelegate");
	private ZiIdFactory factory;
	private String domainName;

	public BrokerDelegate(@Param("idfactory") ZiIdFactory factory) {
		this.factory = factory;
		logger.info("Created a new BrokerDelegate");
	}
	
	@Override
	public void open(WebSocketFinder finder, EvalContext cx, String host, String token, String secret, WSResponder replyTo) {
		logger.info("opening websocket for " + token);
		replyTo.setDessication(token);
		// This cast sits outside the try, so a context that is not a GLUnitOfWork throws to the
		// caller rather than being logged.
		GLUnitOfWork uow = (GLUnitOfWork) cx;
		try {
			// Strips every occurrence of "rallavan." and "wsapi.", not just a leading one, so
			// "wsapi.rallavan.example.com" becomes "example.com". The result is kept in a field
			// because checkDomainExists reports it.
			domainName = host.replace("rallavan.", "").replace("wsapi.", "");
			UOWHost uh = new UOWHost(domainName);
			logger.info("have uh " + uh + " in rememberToken");
			uow.trait(UOWHost.class, uh);
			Relation r = uow.relation(this);
			// The domain is looked up by a unique id built from the stripped host, and a failed
			// lookup reaches checkDomainExists as a null domain.
			String did = factory.unique("rallavan", domainName, "domain").toString();
			r.get("domain", did);
			r.logic("checkDomainExists");

			// These loads carry the finder, responder, token and secret through to rememberToken,
			// which runs later on the same relation.
			r.load(finder);
			r.load(replyTo);
			r.load("token", token);
			r.load("secret", secret);
			uow.makeReady(r);
		} catch (Exception ex) {
			logger.error("Error", ex);
			uow.fatalError(ex);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void checkDomainExists(UnitOfWork uow, Relation r, @Slot("domain") Domain domain, @Slot("token") String token) throws GLSException {
		// The method returns after fatalError so that the token is not parsed for a missing
		// domain.
		if (domain == null) {
			uow.fatalError(new RuntimeException("There is no domain " + domainName));
			return;
		}
		ZiId id = parseToken(uow, token);
		logger.info("retrieving token " + id);
		// Chains a second step on the same relation: rememberToken runs once the "tok" slot is
		// fetched, and it still sees the slots loaded in open.
		r.logic("rememberToken");
		r.get("tok", id.toString());
	}
	
	/**
	 * Splits at the first dot, so "abc.example.com" gives the token "abc" in the domain
	 * "example.com"; a null token or one without a dot throws.
	 */
	private ZiId parseToken(UnitOfWork uow, String token) {
		if (token == null)
			throw new RuntimeException("no security token provided");
		int first = token.indexOf(".");
		if (first == -1)
			throw new RuntimeException("invalid token - no domain: " + token);
		String domain = token.substring(first+1);
		token = token.substring(0, first);
		return factory.simple("security", domain, "token", token);
	}

	public void rememberToken(WebSocketFinder finder, UnitOfWork uow, @Slot("token") String token, @Slot("tok") RallavanSecurityToken tok, @Slot("secret") String secret, WSResponder responder) {
		if (tok == null) {
			logger.error("there was no token " + token);
			responder.close("invalid token");
			return;
		}
		// The client's secret must equal the one stored on the fetched token before the responder
		// is registered.
		if (!secret.equals(tok.getSecret())) {
			logger.error("secret did not match for token " + token);
			responder.close("invalid secret");
			return;
		}
		logger.info("remembering responder " + responder + " for token " + token);
		// dispatchMessage relies on this registration when it calls finder.find for later
		// messages.
		finder.remember(uow, token, tok, secret, responder);
	}

	public void handle(WebSocketFinder finder, EvalContext cx, String host, String token, WSResponder responder, String text) {
		try {
			GLUnitOfWork uow = (GLUnitOfWork) cx;
			// Only "rallavan." is stripped here.
			uow.trait(UOWHost.class, new UOWHost(host.replace("rallavan.", "")));
			// A null or dotless token throws here, and failures in this method are only logged:
			// unlike open, the unit of work is not marked fatal.
			ZiId id = parseToken(uow, token);
			Relation r = uow.relation(this);
			r.load(finder);
			r.load(responder);
			r.load("id", id.toString());
			r.load("token", token);
			r.load("message", text);
			r.logic("dispatchMessage");
			// The security token is fetched again for every message, not taken from the
			// registration.
			r.get("tok", id.toString());
			uow.makeReady(r);
		} catch (Exception ex) {
			logger.error("Error", ex);
		}
	}
	
	public void dispatchMessage(UnitOfWork uow, WebSocketFinder finder, @Slot("id") String id, @Slot("token") String token, @Slot("tok") RallavanSecurityToken tok, WSResponder responder, @Slot("message") String msg) {
		if (tok == null)
			throw new RuntimeException("no security token found for " + id);
		logger.info("token " + tok.getToken() + " found with " + tok);
		WebSocketFinder.Entry e = finder.find(token, tok);
		if (e == null) {
			throw new RuntimeException("There is no handler for token " + tok.getToken());
		}
		// Installed before dispatch so that the entry handling the message sees a RallavanUOW
		// built from this token.
		uow.trait(RallavanUOW.class, new ActualRallavanUOW(tok));
		e.dispatch(uow, msg);
	}
}
