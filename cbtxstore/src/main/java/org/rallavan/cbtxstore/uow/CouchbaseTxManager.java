/*
 * Hands out Couchbase-backed units of work, one per call to newUnit. The constructor converts the
 * blocking Transactions into its reactive form once, and every unit shares that form along with
 * the environment, storage and executors. Each unit takes the next id from the threading base
 * class and is registered as the calling thread's current unit before it is returned.
 */
package org.rallavan.cbtxstore.uow;

import com.couchbase.transactions.Transactions;
import com.couchbase.transactions.TransactionsReactive;

import java.util.concurrent.Executor;

import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.tdastore.support.TxManagerThreading;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;

public class CouchbaseTxManager extends TxManagerThreading implements ThreadAwareTxManager {
	private final FLEnvironment env;
	private final TDAStorage storage;
	private final Executor exec;
	private final UOWExecutor uowexec;
	private final TransactionsReactive nativeTransactions;

	public CouchbaseTxManager(@Param("env") FLEnvironment env, @Param("storage") TDAStorage storage, @Param("exec") Executor exec, @Param("uowexec") UOWExecutor uowexec, @Param("nativeTransactions") Transactions nativeTransactions) {
		super("couch", 0);
		this.env = env;
		this.storage = storage;
		this.exec = exec;
		this.uowexec = uowexec;
		// The reactive view is derived once here, so units do not each convert the Transactions
		// object.
		this.nativeTransactions = nativeTransactions.reactive();
	}

	@Override
	public UnitOfWork newUnit() {
		try {
			UnitOfWork ret = new CouchbaseUOW(env, nextId(), this, storage, exec, uowexec, nativeTransactions);
			// Registering before returning means code running later on this thread finds the new
			// unit as the current one.
			currentThreadUOW(ret);
			return ret;
		} catch (Exception ex) {
			// Checked failures from building the unit surface as an unchecked wrapper.
			throw WrappedException.wrap(ex);
		}
	}
}
