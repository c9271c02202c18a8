/*
 * Shared base for the security request processors. The host, method, parameters and userid cookie
 * arrive through the interface callbacks and are kept in fields. A subclass's process calls
 * before, which opens a unit of work, checks the domain, and either reuses the cookie's session id
 * or makes a new one. It then queues its own steps on the relation by method name and calls after,
 * which enacts the unit and waits. The reply is sent by sendResponse on commit, or replaced by a
 * 400 on rollback. A thread-local points at the current processor so its relation can be reached
 * statically.
 */
package org.rallavan.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import org.openid4java.consumer.ConsumerManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Domain;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.utils.IRandom;

public abstract class Security implements RequestProcessor, ProvideHostInfo, RequestMethod, RequestQueryAndPostParameters, CookieAware, RelationHandler {
	/**
	 * getRelation reads this, so it must be set on the calling thread before any static lookup of
	 * the relation.
	 */
	protected static final ThreadLocal<Security> security = new ThreadLocal<>();
	protected final IRandom random;
	protected final Logger logger = LoggerFactory.getLogger("Security");
	protected final ConsumerManager consumer;
	protected final TemplateEngine te;
	protected final RallavanCore core;
	protected final ThreadAwareTxManager txmanager;
	protected final SecurityStore securityStore;
	private String methodName;
	/**
	 * The raw userid cookie value, shaped token.domain; it is null when the request had no such
	 * cookie.
	 */
	protected String userid;
	protected UnitOfWork uow;
	protected Relation r;
	/**
	 * Redirect target for sendResponse; null means a plain completed reply.
	 */
	private String wantRedir;
	protected String domain;
	private ZiIdFactory factory;

	public Security(IRandom random, ConsumerManager consumer, TxManager txmanager, RallavanCore core, SecurityStore securityStore, TemplateEngine te, ZiIdFactory factory) {
		this.random = random;
		this.consumer = consumer;
		// The cast requires the TxManager passed in to be a ThreadAwareTxManager, otherwise
		// construction throws ClassCastException.
		this.txmanager = (ThreadAwareTxManager) txmanager;
		this.core = core;
		this.securityStore = securityStore;
		this.te = te;
		this.factory = factory;
	}

	@Override
	public void provideHost(String name, int port) {
		logger.info("Request has come in on " + name + " and " + port);
		// Strips "rallavan." from the host, e.g. "rallavan.example.com" gives "example.com". replace
		// removes every occurrence, not only a leading one.
		domain = name.replace("rallavan.", "");
	}

	@Override
	public void requestMethod(String methodName) {
		this.methodName = methodName;
	}

	protected boolean isGet() {
		return "GET".equals(methodName);
	}

	protected boolean isPost() {
		return "POST".equals(methodName);
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Parameters are ignored unless a subclass overrides this
	}

	@Override
	public String[] cookiesWanted() {
		return new String[] { "userid" };
	}
	
	@Override
	public void cookie(String name, String value) {
		if (name.equals("userid")) {
			userid = value;
			logger.info("cookie '" + name + "' has value " + userid);
		}
	}
	
	protected void before(Responder resp) {
		try {
			uow = txmanager.newUnit();
			uow.trait(UOWHost.class, new UOWHost(domain));
			// time out after 5 seconds
			resp.setTimeout(uow.id() + " " + methodName + " " + getClass().getName(), 5, TimeUnit.SECONDS);
			r = uow.relation(this);
			security.set(this);
			// Asks for the Domain entity under a unique id built from the host's domain;
			// checkDomainExists then receives it in the domain slot, null if it does not exist.
			r.get("domain", factory.unique("rallavan", domain, "domain").toString());
			r.load(resp);
			r.logic("checkDomainExists");
			logger.info("Security Servlet handling " + methodName + " " + getClass().getName());
			logger.info("userid = " + userid);
			// A returning session keeps its cookie id; otherwise a fresh token is made, and
			// needed_new records which case applied.
			if (userid != null) {
				r.load("userid", userid);
				r.load("needed_new", false);
			} else {
				setNewUserId();
				r.load("needed_new", true);
			}
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public void checkDomainExists(UnitOfWork uow, @Slot("domain") Domain domain) {
		// A missing domain fails the whole unit of work, so after reports the error instead of
		// replying normally.
		if (domain == null)
			uow.fatalError(new RuntimeException("There is no domain " + this.domain));
	}

	public void setNewUserId() throws GLSException {
		securityStore.newSessionToken(uow, r);
		r.logic("applyUserIdCookie");
	}

	public void applyUserIdCookie(Responder resp, Relation r, @Slot("domain") Domain domain, @Slot("new_userid") String userid) {
		// With no domain no cookie is issued; checkDomainExists already fails the unit in that
		// case.
		if (domain == null)
			return;
		// The cookie value is the new token id followed by a dot and the domain name, the form
		// parseToken splits back apart.
		String token = userid + "." + domain.domainName();
		logger.info("Created new session with token " + token);
		resp.setCookie("userid", token).setPath("/");
		r.load("userid", token);
		r.load("generated_userid", token);
	}
	
	protected void after(Responder resp) throws GLSException {
		// The reply waits for the unit's outcome: a commit runs sendResponse and a rollback runs
		// clearResponse.
		r.whenCommitted("sendResponse");
		r.whenRolledBack("clearResponse");
		uow.enact();
		// Blocks this thread until the unit finishes, then detaches the unit from the thread.
		uow.waitForResult();
		txmanager.currentThreadUOW(null);
		if (uow.hadError())
			resp.handleError(uow.getError());		
	}

	protected void redirectTo(String url) {
		wantRedir = url;
	}
	
	public void sendResponse(Responder resp) throws IOException {
		if (wantRedir != null)
			resp.redirectTo(wantRedir);
		else
			resp.done();
	}
	
	public void clearResponse(Responder resp) throws IOException {
		resp.setStatus(400);
		resp.done();
	}

	// Split a token into its domain and name parts
	protected ZiId parseToken(String token) {
		// Splits at the first dot so a dotted domain stays whole: "abc.example.com" gives token
		// "abc" and domain "example.com".
		int first = token.indexOf(".");
		if (first == -1)
			throw new RuntimeException("invalid token - no domain: " + token);
		String domain = token.substring(first+1);
		token =  token.substring(0, first);
		return factory.simple("security", domain, "token", token);
	}

	protected void handleException(Responder resp, Exception ex) throws IOException {
		// IO failures are rethrown to the caller; any other exception becomes a plain-text 500
		// reply.
		if (ex instanceof IOException)
			throw (IOException)ex;
		logger.error("Failure in " + getClass(), ex);
		resp.setStatus(500);
		resp.setContentType("text/plain");
		PrintWriter w = new PrintWriter(new BackwardsCompatibleBlockingWriter(resp));
		w.println("Internal server error");
		w.flush();
		// Detaches the unit from the thread here too, since the exception may have stopped after
		// before it did so.
		txmanager.currentThreadUOW(null);
	}

	public void send405(Responder resp) {
		resp.setStatus(405);
	}

	public static Relation getRelation() {
		return security.get().r;
	}
}
