/*
 * Completes an OpenID 2 login at the callback URL. Before process runs, the request's full URL
 * with query and each parameter are handed in and kept. A GET then verifies the provider's
 * response against that URL with the ConsumerManager, and other methods get 405. On success, the
 * identity claimed in the auth response is bound to the session as its credential and the reply
 * redirects to loginComplete. On failure the reply is a 403 page.
 */
package org.rallavan.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.openid4java.association.AssociationException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.MessageException;
import org.openid4java.message.ParameterList;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GoingToBlock;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class OpenIdCallbackAction extends Security implements NeedFullURLWithQuery {
	/**
	 * Holds the callback parameters in the shape ParameterList takes, with one value per name.
	 */
	private final Map<String, String[]> map = new HashMap<>();
	private final String loginCompleteUrl;
	/**
	 * Must be set through fullURLWithQuery before handleOpenID2Callback runs, because verification
	 * compares it with the return_to URL in the response.
	 */
	private String fullUrl;

	public OpenIdCallbackAction(@Param("rallavanUri") String rallavanUri, @Param("random") IRandom random, @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmanager,
				@Param("storage") TDAStorage storage, @Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmanager, core, securityStore, te, factory);
		loginCompleteUrl = rallavanUri + "/loginComplete";
	}

	@Override
	public void fullURLWithQuery(String url) {
		this.fullUrl = url;
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// only the latest value for each name is kept
		map.put(name, new String[] { value });
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet())
				r.logic("handleOpenID2Callback");
			else
				r.logic("send405");
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	@GoingToBlock
	public void handleOpenID2Callback(Responder resp) throws IOException, MessageException, DiscoveryException, AssociationException, NotReadyException {
		// Sets the thread-local again so Security.getRelation returns this request's relation on
		// whichever thread runs this step.
		security.set(this);
		ParameterList responseparams = new ParameterList(map);
		logger.info("OpenID2Callback called with " + map);
		VerificationResult verification;
		Identifier verified;
		// Verification runs while holding the ConsumerManager's lock, so concurrent callbacks
		// using the same manager run one at a time.
		synchronized (consumer) {
			logger.info("verifying that " + responseparams.getParameterValue("openid.return_to") + " matches " + fullUrl);
			verification = consumer.verify(fullUrl, responseparams, null);
			verified = verification.getVerifiedId();
			if (verified == null && fullUrl.startsWith("http:")) {
				String httpsUrl = "https" + fullUrl.substring(4);
				logger.info("Auth failed with http; trying again with https");
				verification = consumer.verify(httpsUrl, responseparams, null);
				verified = verification.getVerifiedId();
			}
		}
		if (verified == null) {
			resp.setStatus(403);
			resp.write("<html><body>Login failed because verification failed.  Really?</body></html>", null);
		} else {
			logger.info("verified user " + verified);
			// A non-null verified id comes from a positive assertion, which is what the cast to
			// AuthSuccess relies on.
			AuthSuccess authResp = (AuthSuccess) verification.getAuthResponse();
			String cred = authResp.getIdentity();
			logger.info("Decided credential was for " + cred);
			// The claimed identity string is stored as the session's credential within the open
			// unit of work; the redirect goes out only after that unit commits.
			securityStore.bindSessionToCredential(uow, userid, cred);
			redirectTo(loginCompleteUrl);
		}
	}
}
