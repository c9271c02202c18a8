/*
 * Runs a local OpenID 2 provider whose /op endpoint approves every authentication request without
 * asking any user, unlike a real provider, while every other path serves one identity page
 * pointing at /op.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.server.ServerManager;

/**
 * Stand-in for an OpenID 2 provider, on openid4java's ServerManager: GET /<name> is the identity
 * page of <name>, and /op answers associate, check_authentication and checkid_setup, approving
 * every claimed identity by redirecting to the return_to address.
 */
public class OpenIdProvider {
	public static HttpServer start(int port) throws IOException {
		String endpoint = "http://127.0.0.1:" + port + "/op";
		ServerManager sm = new ServerManager();
		sm.setOPEndpointUrl(endpoint);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			String body = "<html><head><link rel=\"openid2.provider\" href=\"" + endpoint + "\"/></head><body>an identity</body></html>";
			int status = 200;
			try {
				if (ex.getRequestURI().getPath().equals("/op")) {
					String query = ex.getRequestMethod().equals("POST") ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
					ParameterList params = ParameterList.createFromQueryString(query);
					String mode = params.getParameterValue("openid.mode");
					Message reply = "associate".equals(mode) ? sm.associationResponse(params) : "check_authentication".equals(mode) ? sm.verify(params) : sm.authResponse(params, null, null, true);
					if ("checkid_setup".equals(mode)) {
						status = 302;
						ex.getResponseHeaders().set("Location", reply.getDestinationUrl(true));
					}
					body = reply.keyValueFormEncoding();
				}
			} catch (Exception e) {
				status = 400;
				body = e.toString();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		return server;
	}
}
