package org.rallavan.cbtxstore.uow;

import com.couchbase.transactions.AttemptContextReactive;
import com.couchbase.transactions.TransactionResult;
import com.couchbase.transactions.TransactionsReactive;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.tdastore.support.UOWExecutor;

import reactor.core.publisher.Mono;

public class CouchbaseUOW extends GLUnitOfWork {
	private final Mono<TransactionResult> rx;
	private final CompletableFuture<AttemptContextReactive> attempt;

	public CouchbaseUOW(FLEnvironment env, String id, ThreadAwareTxManager txmgr, TDAStorage storage, Executor exec, UOWExecutor uowexec, TransactionsReactive nativeTransactions) {
		super(env, id, txmgr, storage, exec, uowexec);
		// Completed with the attempt context when the transaction lambda runs. A later call keeps
		// the first value, because complete only takes effect once.
		attempt = new CompletableFuture<>();
		// the native transaction stays open until this unit's state reports completion
		rx = nativeTransactions.run(tx -> {
			attempt.complete(tx);
			return Mono.fromFuture(state.txCompleted.thenApply(x -> null));
		});

	}

	/**
	 * The copy shares rx and attempt, so sub-contexts act inside the same native transaction.
	 */
	public CouchbaseUOW(CouchbaseUOW from) {
		super(from);
		this.rx = from.rx;
		this.attempt = from.attempt;
	}

	@Override
	public FLEvalContext bindSubContext(Object to) {
		return new CouchbaseUOW(this);
	}
	
	/**
	 * If the attempt is not yet available, fn is queued and runs on whichever thread completes it.
	 * Otherwise it runs at once on the caller. If fn throws, this unit takes it as a fatal error.
	 */
	public void intx(Consumer<AttemptContextReactive> fn) {
		attempt.thenAccept(fn).exceptionally(ex -> { fatalError(ex.getCause()); return null; });
	}
	
	public void waitForResult() {
		if (rx != null)
			rx.block();
	}
}
