/*
 * Boots the server. It loads the settings, connects to a Couchbase bucket, and fills a map of
 * named parts that RequestHost.construct resolves against @Param names. It then starts an HTTP
 * server and a websocket server on the loopback address. The HTTP server routes eight fixed paths
 * to their processors, and the websocket server hands connections to a BrokerDelegate built from
 * the same parts. start returns the map so that callers, such as the tests, can build processors
 * outside a request.
 */
package org.rallavan.server;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.transactions.TransactionDurabilityLevel;
import com.couchbase.transactions.Transactions;
import com.couchbase.transactions.config.TransactionConfigBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.flasck.jvm.container.FLEnvironment;
import org.openid4java.consumer.ConsumerManager;
import org.rallavan.DataStore;
import org.rallavan.cbtxstore.CouchbaseStorage;
import org.rallavan.cbtxstore.uow.CouchbaseTxManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.rallavan.ziwsh.BrokerDelegate;
import org.rallavan.servlet.AdditionalLogin;
import org.rallavan.servlet.CompleteDomain;
import org.rallavan.servlet.Login;
import org.rallavan.servlet.LoginCompleteAction;
import org.rallavan.servlet.Logout;
import org.rallavan.servlet.NewUserProfile;
import org.rallavan.servlet.OpenIdCallbackAction;
import org.rallavan.servlet.Register;
import org.rallavan.servlet.SecurityRelationProvider;
import org.rallavan.tdastore.support.UOWExecutor;
import org.zinutils.utils.SecureIRandom;

/**
 * The start: reads the settings file (the first argument), connects to Couchbase, makes the named
 * parts, and serves HTTP on httpPort and websockets on wsPort. The system property "couchbase",
 * if set, overrides the connection string of the settings.
 */
public class SecurityServer {
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		settings.load(new FileReader(args[0]));
		start(settings);
	}

	/** Starts both servers and returns the named parts. */
	public static Map<String, Object> start(Properties s) throws Exception {
		// The couchbase system property, when set, wins over the settings file; the user, password
		// and bucket come only from the settings.
		Cluster cluster = Cluster.connect(System.getProperty("couchbase", s.getProperty("couchbase")), s.getProperty("couchbase.user"), s.getProperty("couchbase.password"));
		Bucket bucket = cluster.bucket(s.getProperty("couchbase.bucket"));
		// Blocks for up to 30 seconds until the bucket is ready, before any part that uses it is
		// made.
		bucket.waitUntilReady(Duration.ofSeconds(30));
		// The keys are the names that @Param annotations ask for, so renaming a key breaks every
		// constructor that uses it.
		Map<String, Object> parts = new HashMap<>();
		SecureIRandom random = new SecureIRandom();
		ZiIdFactory idfactory = new ZiIdFactory();
		parts.put("rallavanUri", s.getProperty("rallavanUri"));
		// A missing or non-numeric prefixPort makes Integer.parseInt throw, which aborts start-up.
		parts.put("prefixPort", Integer.parseInt(s.getProperty("prefixPort")));
		parts.put("random", random);
		parts.put("idfactory", idfactory);
		parts.put("consumerManager", new ConsumerManager());
		parts.put("storage", new CouchbaseStorage(bucket.defaultCollection(), SecurityServer.class::getClassLoader));
		parts.put("core", new RallavanCore(random, idfactory));
		parts.put("securityStore", new SecurityStore(random, idfactory, new SecurityRelationProvider()));
		parts.put("templateEngine", new TemplateEngine());
		parts.put("datastore", new DataStore());
		parts.put("env", new FLEnvironment());
		parts.put("exec", Executors.newCachedThreadPool());
		parts.put("uowexec", new UOWExecutor());
		// The durability level defaults to MAJORITY; a name that is not a
		// TransactionDurabilityLevel constant makes valueOf throw.
		parts.put("nativeTransactions", Transactions.create(cluster, TransactionConfigBuilder.create()
				.durabilityLevel(TransactionDurabilityLevel.valueOf(s.getProperty("couchbase.durability", "MAJORITY"))).build()));
		// construct reads the map as it stands at this call, so every part the transaction manager
		// asks for must already be present; the manager itself is added only afterwards.
		CouchbaseTxManager txmanager = (CouchbaseTxManager) RequestHost.construct(CouchbaseTxManager.class, parts);
		parts.put("txmanager", txmanager);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(s.getProperty("httpPort"))), 0);
		// A cached thread pool runs requests concurrently, not one at a time on the server's
		// dispatch thread.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", new RequestHost(parts).route("/login", Login.class).route("/openid_callback", OpenIdCallbackAction.class)
				.route("/loginComplete", LoginCompleteAction.class).route("/register", Register.class).route("/newUserProfile", NewUserProfile.class)
				.route("/additionalLogin/{old}", AdditionalLogin.class).route("/logout", Logout.class).route("/completeDomain", CompleteDomain.class));
		http.start();
		// The BrokerDelegate is built after txmanager is in the map, so its constructor can ask
		// for the manager, and the websocket host runs its calls in units from that same manager.
		WebSocketHost ws = new WebSocketHost(Integer.parseInt(s.getProperty("wsPort")), txmanager, (BrokerDelegate) RequestHost.construct(BrokerDelegate.class, parts));
		ws.start();
		return parts;
	}
}
