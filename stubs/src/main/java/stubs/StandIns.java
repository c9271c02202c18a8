package stubs;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Starts every stand-in that the server's settings file names: Couchbase (its connection string
 * written to couchbaseFile), the OpenID provider, the domain owner's site, and one pending domain.
 */
public class StandIns {
	public static void main(String[] args) throws Exception {
		Properties s = new Properties();
		s.load(new FileReader(args[0]));
		String bucket = s.getProperty("couchbase.bucket");
		String conn = CouchbaseServer.start(bucket, s.getProperty("couchbase.password"));
		OpenIdProvider.start(Integer.parseInt(s.getProperty("openidPort")));
		DomainSite.start(Integer.parseInt(s.getProperty("prefixPort")), s.getProperty("keystore"), s.getProperty("siteKey"));
		PendingDomainFiler.file(bucket, s.getProperty("pendingDomain"), s.getProperty("pending"), s.getProperty("pendingUser"), s.getProperty("siteKey"));
		Files.writeString(Path.of(s.getProperty("couchbaseFile")), conn);
		System.out.println("stand-ins started; Couchbase at " + conn);
	}
}
