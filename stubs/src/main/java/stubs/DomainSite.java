package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a domain owner's web site: an HTTPS server on localhost serving the domain's key
 * at /.well-known/rallavan-key. Its certificate (SAN localhost) is made by keytool in the keystore
 * file, which a client trusts through javax.net.ssl.trustStore (password "changeit").
 */
public class DomainSite {
	public static HttpsServer start(int port, String keystore, String key) throws Exception {
		if (!new File(keystore).exists())
			new ProcessBuilder("keytool", "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keystore", keystore, "-storepass", "changeit", "-keypass", "changeit",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30").inheritIO().start().waitFor();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/.well-known/rallavan-key", ex -> {
			byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		return server;
	}
}
