/*
 * Drives units from CouchbaseTxManager against a Couchbase server that is started once for the
 * class. A Handler's methods log what ran. Each test wires a relation's slots, logic and end
 * callbacks, enacts the unit and waits, then checks the log, the stored documents or the unit's
 * error. Runnable::run is passed as the executor, which runs each task at once on the calling
 * thread.
 */
package org.rallavan.cbtxstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.codec.RawJsonTranscoder;
import com.couchbase.client.java.kv.GetOptions;
import com.couchbase.client.java.kv.UpsertOptions;
import com.couchbase.transactions.AttemptContextReactive;
import com.couchbase.transactions.Transactions;
import com.couchbase.transactions.config.TransactionConfigBuilder;
import com.couchbase.transactions.TransactionDurabilityLevel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.flasck.jvm.container.FLEnvironment;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.cbtxstore.uow.CouchbaseTxManager;
import org.rallavan.cbtxstore.uow.CouchbaseUOW;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.UOWExecutor;

import stubs.CouchbaseServer;

public class CouchbaseTxManagerTest {
	enum Colour { RED, BLUE }

	/**
	 * Has a field of each kind the marshallers handle, including a nested Sample, so one round
	 * trip covers every branch.
	 */
	static class Sample {
		String name;
		int count;
		double ratio;
		boolean flag;
		/**
		 * Left null to check that null survives the round trip.
		 */
		Object nothing;
		Colour colour;
		List<Object> list;
		Map<String, Object> map;
		Sample inner;
	}

	/**
	 * Public, like its methods, because Relation looks logic up by name through getMethods.
	 */
	public static class Handler implements RelationHandler {
		final List<String> log = new ArrayList<>();

		/**
		 * Loading y from inside logic re-enters run, which returns at once while the queue loop is
		 * running.
		 */
		public void first(Relation r, @Slot("x") String x) {
			log.add("first " + x);
			r.load("y", x + "!");
		}

		public void second(@Slot("y") String y, @Slot("x") String x) {
			log.add("second " + y);
		}

		/**
		 * Its slot is never filled, so it stays queued; only background slots hold a unit open.
		 */
		public void never(@Slot("missing") String m) {
			log.add("never");
		}

		/**
		 * The unit is given because it is an instance of the parameter type, so this method can
		 * run as soon as the unit is enacted.
		 */
		public void fails(UnitOfWork uow) {
			throw new IllegalStateException("broken");
		}

		/**
		 * On commit the error argument is null, so the log reads "committed null".
		 */
		public void committed(TxError e) {
			log.add("committed " + e);
		}

		/**
		 * On rollback the TxError wraps the exception the method threw, so getCause gives its
		 * message.
		 */
		public void rolledBack(TxError e) {
			log.add("rolledBack " + e.getCause().getMessage());
		}
	}

	static Collection collection;
	static CouchbaseTxManager txm;

	@BeforeClass
	public static void start() throws Exception {
		Cluster cluster = Cluster.connect(CouchbaseServer.start("test", "secret"), "test", "secret");
		cluster.bucket("test").waitUntilReady(Duration.ofSeconds(30));
		collection = cluster.bucket("test").defaultCollection();
		// Durability NONE keeps commits from waiting on replicas.
		Transactions tx = Transactions.create(cluster, TransactionConfigBuilder.create().durabilityLevel(TransactionDurabilityLevel.NONE).build());
		// The class-loader method reference serves as the ZiwshBroker.
		txm = new CouchbaseTxManager(new FLEnvironment(), new CouchbaseStorage(collection, CouchbaseTxManagerTest.class::getClassLoader), Runnable::run, new UOWExecutor(), tx);
	}

	@Test
	public void logicWaitsForItsSlotsRunsOnceInOrderAndCommits() throws Exception {
		UnitOfWork u = txm.newUnit();
		Handler h = new Handler();
		Relation r = u.relation(h);
		r.logic("second");
		r.logic("never");
		r.logic("first");
		r.background("x");
		Sample doc = new Sample();
		r.create("doc1", doc);
		// y is filled before enact, and nothing runs until the unit is enacted.
		r.load("y", "early");
		assertEquals(List.of(), h.log);
		u.enact();
		// second and first both still lack x, and the empty background slot x holds the unit open.
		assertEquals(List.of(), h.log);
		// The final read expects this later change to be stored, so the written object is what the
		// unit stores at the end.
		doc.name = "changed before the end";
		// Filling x runs second with y "early", then first; with x now filled, the unit ends and
		// commits.
		r.load("x", "late");
		// Registered after the unit has ended, so it runs at once, and the whenRolledBack that
		// follows is dropped.
		r.whenCommitted("committed");
		r.whenRolledBack("rolledBack");
		u.waitForResult();
		assertEquals(List.of("second early", "first late", "committed null"), h.log);
		assertEquals("changed before the end", ((Sample) txm.newUnit().relation(h).read("doc1")).name);
	}

	@Test
	public void aThrowingMethodRollsBackAndDropsWrites() throws Exception {
		UnitOfWork u = txm.newUnit();
		Handler h = new Handler();
		Relation r = u.relation(h);
		r.create("doc2", new Sample());
		r.logic("fails");
		r.load("x", "after");
		// first could run, but the queue loop stops at the first error, so it never logs.
		r.logic("first");
		r.whenCommitted("committed");
		r.whenRolledBack("rolledBack");
		// fails throws; with no background slots the unit ends at once, skipping the writes and
		// calling only the rollback method.
		u.enact();
		u.waitForResult();
		assertTrue(u.hadError());
		assertEquals(List.of("rolledBack broken"), h.log);
		// doc2 was never stored, so a fresh unit reads null.
		assertNull(txm.newUnit().relation(h).read("doc2"));
	}

	@Test
	public void marshallingRoundTripsEachKindOfField() throws Exception {
		Sample s = new Sample();
		s.name = "n";
		s.count = 3;
		s.ratio = 0.5;
		s.flag = true;
		s.colour = Colour.BLUE;
		// The list's integer element is a long so the read-back list can compare equal.
		s.list = List.of("a", 2L);
		s.map = Map.of("k", "v");
		s.inner = new Sample();
		s.inner.name = "inner";
		CouchbaseUOW u = (CouchbaseUOW) txm.newUnit();
		// The unit acts as the transcoder's context and a method reference as its broker.
		MarshallingTranscoder t = new MarshallingTranscoder(u, getClass()::getClassLoader);
		collection.upsert("sample", s, UpsertOptions.upsertOptions().transcoder(t));
		Sample back = collection.get("sample", GetOptions.getOptions().transcoder(t)).contentAs(Sample.class);
		assertEquals("n", back.name);
		assertEquals(3, back.count);
		assertEquals(0.5, back.ratio, 0);
		assertTrue(back.flag);
		assertNull(back.nothing);
		assertEquals(Colour.BLUE, back.colour);
		assertEquals(s.list, back.list);
		assertEquals(s.map, back.map);
		assertEquals("inner", back.inner.name);
		// Stored raw as a JSON array, not an object, so decoding it with the marshalling
		// transcoder is expected to throw.
		collection.upsert("array", "[1]", UpsertOptions.upsertOptions().transcoder(RawJsonTranscoder.INSTANCE));
		try {
			collection.get("array", GetOptions.getOptions().transcoder(t)).contentAs(Object.class);
			fail("a non-object document was decoded");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void eachUnitRunsInsideItsOwnNativeTransaction() throws Exception {
		CouchbaseUOW u = (CouchbaseUOW) txm.newUnit();
		AtomicReference<AttemptContextReactive> attempt = new AtomicReference<>();
		// The hook receives the transaction attempt context; the test only checks that one
		// arrived.
		u.intx(attempt::set);
		u.enact();
		u.waitForResult();
		assertNotNull(attempt.get());
	}

	@Test
	public void aFailureInsideTheNativeTransactionFailsTheUnit() throws Exception {
		CouchbaseUOW u = (CouchbaseUOW) txm.newUnit();
		// A throw inside the hook is expected to fail the unit, with this exception as the error's
		// cause.
		u.intx(a -> { throw new IllegalStateException("in tx"); });
		u.enact();
		u.waitForResult();
		assertTrue(u.hadError());
		assertEquals("in tx", u.getError().getCause().getMessage());
	}
}
