/*
 * Serves the registration choice page. A GET renders the choices template. A POST reads the
 * submitted "operation" value and redirects either to the new-user profile page or to the
 * additional-login page for the session's user id. process wraps the queued logic step between
 * before, which opens the unit of work and sets r, and after, which commits and sends the stored
 * redirect.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

/**
 * Lets a session choose between creating a new user and adding another login to an existing one.
 */
public class Register extends Security {
	/**
	 * Holds the posted "operation" value. It stays null if that parameter never arrives.
	 */
	private String choice;
	private String newUserProfileUrl;
	private String additionalLoginUrl;

	
	public Register(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random, @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr, @Param("storage") TDAStorage storage,
				@Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
		newUserProfileUrl = rallavanUrl + "/newUserProfile";
		additionalLoginUrl = rallavanUrl + "/additionalLogin/"; // need to pass the user id on
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if (name.equals("operation"))
			choice = value;
	}

	@Override
	public void process(Responder resp) throws IOException {
		// This must run first, because it sets r, which the r.logic calls below depend on.
		super.before(resp);
		try {
			// Logic is queued by method name, so these strings must match the public methods here.
			// Any method other than GET or POST gets a 405.
			if (isGet())
				r.logic("offerRegistrationChoices");
			else if (isPost())
				r.logic("handleRegistrationChoice");
			else
				r.logic("send405");
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	public void offerRegistrationChoices(Responder resp) throws IOException, TemplateException {
		te.sendResource(resp, "registrationChoices.fm", new HashMap<>());
	}

	/**
	 * An operation value that matches neither choice, or none at all, sets no redirect, so
	 * sendResponse just completes the response.
	 */
	public void handleRegistrationChoice(Responder resp, @Slot("userid") String userid) throws IOException {
		// The userid slot is the cookie token or the freshly generated one loaded in before. For
		// example, a userid of "abc.example.com" redirects to additionalLoginUrl followed by
		// "abc.example.com".
		if ("New User".equals(choice))
			redirectTo(newUserProfileUrl);
		else if ("Additional Login".equals(choice))
			redirectTo(additionalLoginUrl + userid);
	}
}
