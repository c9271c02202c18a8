package stubs;

import com.couchbase.mock.Bucket;
import com.couchbase.mock.BucketConfiguration;
import com.couchbase.mock.CouchbaseMock;

import java.util.List;

/**
 * Stand-in for Couchbase Server: starts the served CouchbaseMock with one node and one bucket,
 * whose user is the bucket name with the bucket's password. Plain KV operations work on it;
 * transactional document operations do not.
 */
public class CouchbaseServer {
	static CouchbaseMock mock;

	public static String start(String bucket, String password) throws Exception {
		BucketConfiguration config = new BucketConfiguration();
		config.name = bucket;
		config.password = password;
		config.type = Bucket.BucketType.COUCHBASE;
		config.numNodes = 1;
		config.numReplicas = 0;
		config.numVBuckets = 64;
		config.hostname = "127.0.0.1";
		mock = new CouchbaseMock(0, List.of(config));
		mock.start();
		mock.waitForStartup();
		return "couchbase://127.0.0.1:" + mock.getCarrierPort(bucket) + "=kv,127.0.0.1:" + mock.getHttpPort() + "=manager";
	}

}
