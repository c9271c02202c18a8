/*
 * Runs a second login for someone already signed in and joins it to that user's identity. A GET
 * creates a fresh session cookie and sends the spawnLogin page. A POST takes the earlier session
 * id from the "old" parameter and checks that the current token is WELLKNOWN and the old one is
 * still REGISTERING. It then attaches the old session's desired credential to the current
 * identity. Each step is a named logic method that the relation runs once the slots in its @Slot
 * parameters are filled, so the order of loads decides the order of execution.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;

import org.flasck.jvm.FLEvalContext;
import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.NotImplementedException;
import org.zinutils.utils.IRandom;

public class AdditionalLogin extends Security implements RequestPathParameters {
	/**
	 * Session id of the earlier login, set by stringValue from the "old" parameter; it stays null
	 * when the parameter is absent, and handleNewState answers that with 404.
	 */
	private String old;
	private final String loginCompleteUrl;

	public AdditionalLogin(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random, @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr, @Param("storage") TDAStorage storage, @Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
		// Redirect target after a successful join: a base of B gives B/loginComplete.
		this.loginCompleteUrl = rallavanUrl + "/loginComplete";
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if (name.equals("old"))
			old = value;
	}

	public void process(Responder resp) throws IOException, GLSException {
		super.before(resp);
		try {
			// Only GET and POST schedule real work; any other method schedules send405. The call
			// to after(resp) is skipped if scheduling throws, and handleException answers instead.
			if (isGet())
				r.logic("forkAdditionalLogin");
			else if (isPost())
				r.logic("joinUsers");
			else
				r.logic("send405");
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	public void forkAdditionalLogin(Responder resp) throws IOException, TemplateException, GLSException {
		setNewUserId();
		r.logic("sendResourceAfterGeneratingCookie");
	}

	/**
	 * There is an implicit dependency on the generated userid.  We are waiting for the cookie to be sent (which is done by setNewUserId) ...
	 * but we make that dependency explicit by requiring an unused slot to be filled.
	 * @param resp
	 * @param dependencyOnGeneratingCookie
	 * @throws IOException
	 * @throws TemplateException
	 */
	public void sendResourceAfterGeneratingCookie(Responder resp, @Slot("generated_userid") String dependencyOnGeneratingCookie) throws IOException, TemplateException {
		te.sendResource(resp, "spawnLogin.fm", new HashMap<String, Object>());
	}

	/**
	 * Fetches the state of the current session's token into slot newstate, which releases
	 * handleNewState.
	 */
	public void joinUsers(Responder resp) throws IOException, NotReadyException, GLSException {
		securityStore.getTokenState(r, "newstate", userid);
		r.logic("handleNewState");
	}

	public void handleNewState(Responder resp, @Slot("newstate") CredState cs) throws IOException, NotReadyException, GLSException {
		// The current user must already be registered (WELLKNOWN) to take another login; otherwise
		// it answers 409 and schedules nothing more.
		if (cs != CredState.WELLKNOWN) {
			logger.info("cookie " + userid + " was not registered");
			resp.setStatus(409);
			resp.write("Cannot join to a user who is not registered\n", null);
			return;
		} else if (old == null || old.length() < 1) {
			logger.info("no valid session id was passed in as argument to join");
			resp.setStatus(404);
			return;
		}

		// These four lookups are queued together: oldstate and identityId feed handleOldState,
		// while desiredCred and the identity that handleOldState loads feed doTheJoin.
		securityStore.getTokenState(r, "oldstate", old);
		r.logic("handleOldState");
		securityStore.getCredentialFor(r, "desiredCred", old);
		securityStore.getIdentityFor(r, "identityId", userid);
		r.logic("doTheJoin");
	}

	public void handleOldState(Responder resp, @Slot("oldstate") CredState oldState, @Slot("identityId") ZiId idid) throws IOException, NotReadyException {
		// Only a token still REGISTERING can be joined; returning here leaves slot identity
		// unfilled, so doTheJoin never receives all its inputs.
		if (oldState != CredState.REGISTERING) {
			logger.info("pending token " + userid + " was not in registering state");
			resp.setStatus(409);
			resp.write("Cannot register a user who is already registered\n", null);
			return;
		}

		securityStore.getCredentialFor(r, "oldCred", old);
		// Filling slot identity is the last input doTheJoin waits for.
		securityStore.getIdentity(r, "identity", idid);
	}

	/**
	 * Creates a credential for the old session's desired login and attaches it to the
	 * existing identity of the current user.
	 */
	public void doTheJoin(UnitOfWork uow, Relation r, Responder resp, @Slot("desiredCred") String desiredCred, @Slot("identity") Identity id) throws IOException {
		try {
			// The new credential goes into slot newCred, is linked both ways with the identity,
			// and both records are written back under their ids before the redirect.
			Credential cred = core.newCredential(uow, r, "newCred", desiredCred);
			logger.info("Have existing credential " + cred);
			logger.info("Have existing identity " + id.ziid());
			cred.setIdentity(id);
			id.addCredential((FLEvalContext)uow, cred);
			r.update(cred.id(), cred);
			r.update(id.ziid().toString(), id);
			redirectTo(this.loginCompleteUrl);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	@Override
	public void hasSegment(String segment) {
		// Path segments and numeric parameters are not accepted here; only string parameters are
		// handled.
		throw new NotImplementedException();
	}

	@Override
	public void integerValue(String name, int value, ParameterSource source) {
		throw new NotImplementedException();
	}

	@Override
	public void doubleValue(String name, double value, ParameterSource source) {
		throw new NotImplementedException();
	}
}
