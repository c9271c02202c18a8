/*
 * Registers a new user profile for a session. A GET renders the userProfile.fm template as the
 * form, a POST runs a chain of relation steps, and any other method gets 405. registerNewUser asks
 * the security store for the session's token state. handleTokenState refuses with 409 unless that
 * state is REGISTERING, and otherwise fetches the wanted credential. doRegistration then creates
 * the credential, identity and persona, links them and binds the session. The profilename
 * parameter is captured before process runs and is stored on the new persona.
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
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class NewUserProfile extends Security {
	private final String loginCompleteUrl;
	/**
	 * Set from the profilename request parameter; it stays null if the parameter is absent, and it
	 * is written to the persona as it is.
	 */
	private String pname;

	public NewUserProfile(@Param("rallavanUri") String rallavanUri, @Param("random") IRandom random, @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr, @Param("storage") TDAStorage storage,
				@Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
		loginCompleteUrl = rallavanUri + "/loginComplete";
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if (name.equals("profilename"))
			pname = value;
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet())
				r.logic("offerProfileRegistrationForm");
			else if (isPost())
				r.logic("registerNewUser");
			else
				r.logic("send405");
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	public void offerProfileRegistrationForm(Responder resp) throws IOException, TemplateException {
		te.sendResource(resp, "userProfile.fm", new HashMap<>());
	}

	public void registerNewUser() throws IOException, NotReadyException, GLSException  {
		// The state is not returned here; it is delivered into the "state" slot, which
		// handleTokenState receives once it is ready.
		securityStore.getTokenState(r, "state", userid);
		r.logic("handleTokenState");
	}
	
	public void handleTokenState(Responder resp, @Slot("state") CredState cs) throws IOException, NotReadyException, GLSException {
		if (cs != CredState.REGISTERING) {
			logger.info("cookie " + userid + " was not in registering state");
			resp.setStatus(409);
			resp.write("Cannot register a user who is already registered\n", null);
			return;
		}
		// Only sessions still in REGISTERING reach this point; the credential they asked for
		// arrives in the desiredCred slot for doRegistration.
		securityStore.getCredentialFor(r, "desiredCred", userid);
		r.logic("doRegistration");
	}
	
	public void doRegistration(UnitOfWork uow, @Slot("desiredCred") String desiredCred) throws GLSException {
		// Create the credential and a new identity with its persona, then bind the session to that identity
		logger.info("creating new credential for " + userid);
		
		Credential cred = core.newCredential(uow, r, "cred", desiredCred);
		IdentityAndPersona ip = core.newIdentity(uow, r, "identity", "persona");
		Identity id = ip.identity();
		logger.info("have credential " + cred);
		logger.info("Have new identity " + id);
		// The link goes both ways, from credential to identity and from identity to credential,
		// before the credential is saved.
		cred.setIdentity(id);
		id.addCredential((FLEvalContext) uow, cred);
		core.saveCredential(r, cred);
		// Binds the session named by the userid cookie to the new identity within this unit of
		// work.
		securityStore.bindSessionToIdentity(uow, userid, id);
		ip.persona().setField("profilename", pname);
		// The url is loaded into the relation and also kept for sendResponse, which redirects
		// there only once the unit of work commits.
		r.load("url", loginCompleteUrl);
		redirectTo(loginCompleteUrl);
	}
}
