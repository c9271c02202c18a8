/*
 * Finishes creating a pending domain on a GET that names a pending record, provided the server
 * host starts with "rallavan.". The host name minus that prefix is the domain. In one unit of work
 * it loads the pending record and the cross-domain credential of its user, then that user's
 * identity and root persona. It also fetches the domain's well-known key over HTTPS. The domain is
 * created only if that key matches the token stored in the pending record. The domain is made with
 * an apps arena and secondary key sets, and a reply page is sent whether the unit commits or rolls
 * back.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.builtin.TypeOf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataStore;
import org.rallavan.PendingDomain;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Domain;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.concepts.Persona;
import org.rallavan.core.fl.IdentityAndPersonaPair;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMDomain;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.secondaries.PackageByName;
import org.rallavan.secondaries.PackageByNameVersion;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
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
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.FileUtils;

public class CompleteDomain implements RequestProcessor, ProvideHostInfo, RequestMethod, RequestQueryAndPostParameters, RelationHandler {
	protected final Logger logger = LoggerFactory.getLogger("Security");
	private final TxManager txmanager;
	private final ZiIdFactory factory;
	private final DataStore ds;
	private final RallavanCore core;
	private final int port;
	private final TemplateEngine te;
	/**
	 * Host name from provideHost, for example rallavan.example.org; completeDomain refuses with
	 * 400 unless it begins with "rallavan.".
	 */
	private String rallavanDomain;
	private String method;
	private String pendingid;
	/**
	 * Set only when createDomain finds a matching token and domain; sendReply clears it if the
	 * unit ends with an error.
	 */
	boolean success = false;
	private String domain;
	/**
	 * User id read from the pending record and shown in the reply page.
	 */
	private String userid;

	public CompleteDomain(@Param("txmanager") TxManager txmanager, @Param("idfactory") ZiIdFactory factory, @Param("core") RallavanCore core, @Param("datastore") DataStore ds, @Param("prefixPort") int port, @Param("templateEngine") TemplateEngine te) {
		this.txmanager = txmanager;
		this.factory = factory;
		this.core = core;
		this.ds = ds;
		this.port = port;
		this.te = te;
	}

	public TxManager getTxManager() {
		return txmanager;
	}

	public ZiIdFactory getFactory() {
		return factory;
	}

	@Override
	public void provideHost(String name, int port) {
		rallavanDomain = name;
	}

	@Override
	public void requestMethod(String methodName) {
		this.method = methodName;
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if ("pending".equals(name))
			this.pendingid = value;
	}

	@Override
	public void process(Responder resp) throws Exception {
		// requestMethod must have been called before process; only GET is served, and anything
		// else gets 405 with no body.
		switch (method) {
		case "GET":
			completeDomain(resp);
			break;
		default:
			resp.setStatus(405);
			break;
		}
	}

	public void completeDomain(Responder resp) throws Exception {
		logger.info("attempting to complete domain " + rallavanDomain);
		if (rallavanDomain == null || !rallavanDomain.startsWith("rallavan.")) {
			resp.setStatus(400);
			resp.write("cannot create a domain if the server host does not start rallavan.", null);
			return;
		} else if (pendingid == null) {
			resp.setStatus(400);
			resp.write("must specify a value for the pending creation", null);
			return;
		}

		UnitOfWork uow = txmanager.newUnit();
		// Every "rallavan." is removed, so rallavan.example.org gives example.org; this name feeds
		// the UOWHost trait, the pending id and the well-known URL.
		domain = rallavanDomain.replace("rallavan.", "");
		uow.trait(UOWHost.class, new UOWHost(domain));
		// Allows the whole unit five seconds, labelled with the unit and "createDomain".
		resp.setTimeout(uow + " createDomain", 5, TimeUnit.SECONDS);
		Relation r = uow.relation(this);
		r.load("domain", domain);
		r.load(resp);
		// The pending record's id is built from the domain and the "pending" parameter, so a
		// pending id only matches within its own domain.
		String pid = factory.simple("pending", domain, "domain", pendingid).toString();

		// Chain of steps: pending releases findCredForPendingDomain, which loads cred; cred
		// releases findIdentityAndPersonaForExistingCreds, which loads identity and persona.
		// createDomain also waits for wktoken, declared as background so it can be filled after
		// enact.
		r.get("pending", pid);
		r.logic("findCredForPendingDomain");
		r.logic("findIdentityAndPersonaForExistingCreds");
		r.logic("createDomain");
		r.background("wktoken");
		uow.enact();  // load the credential, ready to create the domain user
		
		String wktoken = null;
		// The key fetch runs outside the unit; any exception, or a response with no body, leaves
		// wktoken null, which createDomain treats as a mismatch.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			String pt = "";
			// A port of -1 adds nothing to the URL; domain example.org with port 8443 gives
			// example.org:8443 as the host part.
			if (port != -1)
				pt = ":" + port;
			String getUrl = "https://" + domain + pt + "/.well-known/rallavan-key";
			logger.info("Attempting to GET " + getUrl);
			HttpGet get = new HttpGet(getUrl);
			HttpResponse cliresp = client.execute(get);
			if (cliresp != null && cliresp.getEntity() != null) 
				wktoken = new String(FileUtils.readAllStream(cliresp.getEntity().getContent()), "UTF-8");
			logger.info("Have token " + wktoken);
		} catch (Exception ex) {
			logger.error("failed to retrieve token from " + domain, ex);
		}
		// Loaded even when null so createDomain still runs and the unit can finish.
		r.load("wktoken", wktoken);
		// sendReply is registered for both commit and rollback so the client always gets a page;
		// waitForResult then blocks until the unit ends.
		r.whenCommitted("sendReply");
		r.whenRolledBack("sendReply");
		uow.waitForResult();
	}
	
	public void findCredForPendingDomain(UnitOfWork uow, Relation r, @Slot("pending") PendingDomain pd) throws Exception {
		// With no pending record, cred is loaded as null so the later steps still run and end with
		// no identity.
		if (domain == null || pd == null) {
			r.load("cred", null);
			return;
		}
		userid = (String) pd._field_userid((FLEvalContext)uow, null);
		// The credential id uses the URL-encoded userid, so a userid such as a@b is looked up as
		// a%40b.
		String credid = factory.simple("security", "cross.domain", "credential", URLEncoder.encode(userid, "UTF-8")).toString();
		r.get("cred", credid);
	}
	
	public void findIdentityAndPersonaForExistingCreds(Relation r, @Slot("cred") Credential cred) throws GLSException {
		// No existing credential: identity and persona are both loaded as null, so createDomain
		// will make new user records.
		if (cred == null) {
			r.load("identity", null);
			r.load("persona", null);
			return;
		}
		r.get("identity", cred.identity().toString());
		r.logic("getPersonaFromIdentity");
	}
	
	public void getPersonaFromIdentity(Relation r, @Slot("identity") Identity identity) {
		if (identity == null) {
			r.load("persona", null);
			return;
		}
		// The persona is found through the identity's root persona, in a second step after the
		// identity arrives.
		r.get("persona", identity.getRootPersona().toString());
	}
	
	public void createDomain(UnitOfWork uow, Relation r, @Slot("pending") PendingDomain pd, @Slot("wktoken") String wktoken, @Slot("identity") Identity identity, @Slot("persona") Persona persona) throws IOException, TemplateException {
		// A missing input ends the step without creating anything; success stays false and
		// sendReply reports failure.
		if (this.domain == null || pd == null || wktoken == null)
			return;
		
		FLEvalContext cx = (FLEvalContext) uow;
		// The fetched key must equal the token stored in the pending record, and the record must
		// belong to this same domain.
		if (!wktoken.equals(pd._field_token(cx, null)) || !this.domain.equals(pd._field_domain(cx, null)))
			return;
		success = true;
		userid = (String) pd._field_userid(cx, null);
		IdentityAndPersona ip;
		// An existing identity and persona are reused; otherwise a credential, identity and
		// persona are created for userid.
		if (identity == null)
			ip = createUserThings(uow, r, userid);
		else
			ip = new IdentityAndPersonaPair(identity, persona);
		
		this.actuallyCreateDomain(uow, r, ip, domain);
	}
	
	private IdentityAndPersona createUserThings(UnitOfWork uow, Relation r, String userid) {
		// The new objects take slots cred, identity and persona of this relation; the credential
		// and identity are linked both ways and the credential is saved.
		Credential cred = core.newCredential(uow, r, "cred", userid);
		IdentityAndPersona ip = core.newIdentity(uow, r, "identity", "persona");
		Identity id = ip.identity();
		logger.info("Created credential " + cred);
		logger.info("Created identity " + id);
		cred.setIdentity(id);
		id.addCredential((FLEvalContext)uow, cred);
		core.saveCredential(r, cred);
		return ip;
	}

	private Domain actuallyCreateDomain(UnitOfWork uow, Relation r, IdentityAndPersona ip, String domainName) {
		// The domain id comes from factory.unique, while the apps arena id is built from the
		// domain name alone.
		ZiId did = factory.unique("rallavan", domainName, "domain");
		JVMDomain d = new JVMDomain((FLEvalContext)uow, domainName, did, ip.identity(), ip.persona());
		r.create(did.toString(), d);

		ds.attachSecondaryKeyset((FLEvalContext)uow, did.toString(), "org.rallavan.DomainKey", new FailUOWHandler(uow));

		ZiId aaId = factory.simple("data", domainName, "arena", "apps");
		JVMArena appArena = new JVMArena((FLEvalContext)uow);
		r.create(aaId.toString(), appArena);
		// The arena is also placed in slot apparena-<domain>, for example apparena-example.org.
		r.load("apparena-"+domainName, appArena);
		// Two secondary key sets on the apps arena: one for package lookup by name and one by name
		// plus version.
		ds.attachSecondaryKeyset((FLEvalContext)uow, aaId.toString(), new TypeOf(PackageByName.class), new FailUOWHandler(uow));
		ds.attachSecondaryKeyset((FLEvalContext)uow, aaId.toString(), new TypeOf(PackageByNameVersion.class), new FailUOWHandler(uow));
		return d;
	}


	public void sendReply(UnitOfWork uow, Relation r, TxError e, Responder resp) throws IOException, TemplateException {
		// A TxError means the unit did not commit, so success is cleared even when createDomain
		// matched.
		this.success &= e == null;
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("domain", domain);
		props.put("success", success);
		props.put("userid", userid);
		te.sendResource(resp, "domainCreated.fm", props);
		resp.done();
	}

	/**
	 * Used outside the HTTP flow: it always creates new user records for initialUser, then builds
	 * the domain on them.
	 */
	public Domain createDomainOnDemand(UnitOfWork uow, Relation r, String domainName, String initialUser) {
		IdentityAndPersona ip = createUserThings(uow, r, initialUser);
		return actuallyCreateDomain(uow, r, ip, domainName);
	}
	
	public void createUserInDomain(UnitOfWork uow, Relation r, Domain domain, String user) {
		createUserThings(uow, r, user);
	}
}
