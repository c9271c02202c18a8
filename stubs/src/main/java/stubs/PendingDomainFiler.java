package stubs;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the outside system that files a request for a new domain: it writes the pending
 * domain document straight into the bucket of the running CouchbaseServer, as the JSON that the
 * server's storage reads back as a PendingDomain.
 */
public class PendingDomainFiler {
	public static void file(String bucket, String domain, String pending, String userid, String token) {
		String json = "{\"_class\":\"org.rallavan.PendingDomain\",\"userid\":" + quote(userid) + ",\"token\":" + quote(token) + ",\"domain\":" + quote(domain) + "}";
		CouchbaseServer.mock.getBuckets().get(bucket).storeItem("pending/" + domain + "/domain/" + pending, json.getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
