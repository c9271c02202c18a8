/*
 * Ends a session. Each request opens a unit of work through Security.before, queues the logout
 * step on the relation, then commits and replies through after. Any failure becomes a 500 reply in
 * handleException. The logout step clears the userid cookie and deletes the stored token for the
 * session id read from that cookie.
 */
package org.rallavan.servlet;

import java.io.IOException;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class Logout extends Security {

	public Logout(@Param("random") IRandom random, @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr, @Param("storage") TDAStorage storage,
				@Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore,
				@Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			r.logic("logout");
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	public void logout(Responder resp) {
		resp.clearCookie("userid");
		// The token is deleted through the relation r, so it belongs to the unit of work that
		// after enacts.
		securityStore.deleteToken(r, userid);
	}
}
