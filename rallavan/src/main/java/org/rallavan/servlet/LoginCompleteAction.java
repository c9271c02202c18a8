/*
 * Answers a GET at the end of a login for the current session's token. It fetches the token's
 * secret and state together, and once both are loaded it either sends the user to the register
 * page or returns the token and secret. A token still REGISTERING gets the redirect; any other
 * state gets the token and secret as X-Rallavan-Token and X-Rallavan-Secret headers and in the
 * loginCompleted page. Any method other than GET schedules send405.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class LoginCompleteAction extends Security {
	private final String registerUrl;

	public LoginCompleteAction(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random, @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr, @Param("storage") TDAStorage storage, @Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
		this.registerUrl = rallavanUrl + "/register";
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet())
				r.logic("createSessionWithUserRecordOrIndicateNotRegistered");
			else
				r.logic("send405");
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	public void createSessionWithUserRecordOrIndicateNotRegistered(Responder resp) throws GLSException {
		// Both lookups are queued together; handleTokenState runs once secret and state are both
		// filled.
		securityStore.getTokenSecret(r, "secret", userid);
		securityStore.getTokenState(r, "state", userid);
		r.logic("handleTokenState");
	}

	public void handleTokenState(Responder resp, @Slot("secret")String secret, @Slot("state") CredState state) throws IOException, TemplateException {
		logger.info("cred for " + userid + " is in state " + state);
		// A token still REGISTERING has not finished sign-up, so it goes to the register page;
		// every other state, EMPTY included, gets the headers and the page.
		if (state == CredState.REGISTERING) {
			redirectTo(registerUrl);
		} else {
			logger.info("Sending back cookie " + userid + " as the Rallavan Token header with its secret");
			resp.setHeader("X-Rallavan-Token", userid);
			resp.setHeader("X-Rallavan-Secret", secret);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("userid", userid);
			model.put("secret", secret);
			te.sendResource(resp, "loginCompleted.fm", model);
		}
	}
}
