package org.rallavan.cbtxstore.gls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.EvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A unit of work that runs its logic inline on the thread that fills its slots. Once enacted, a
 * queued method runs as soon as its arguments can be given; when nothing more can run and no
 * background slot is empty, the unit ends: its writes are stored and the whenCommitted methods
 * run, or, after an error, the writes are dropped and the whenRolledBack methods run.
 */
public class GLUnitOfWork implements UnitOfWork, FLEvalContext, EvalContext {
	private static final Logger logger = LoggerFactory.getLogger("GLUnitOfWork");

	private record Call(Relation r, Method m) {
	}

	protected static class State {
		public final CompletableFuture<Void> txCompleted = new CompletableFuture<>();
		private final String id;
		private final TDAStorage storage;
		private final Map<Class<?>, Object> traits = new HashMap<>();
		private final List<Call> queue = new ArrayList<>();
		private final List<BooleanSupplier> background = new ArrayList<>();
		private final List<Call> committed = new ArrayList<>();
		private final List<Call> rolledBack = new ArrayList<>();
		private final Map<String, Object> writes = new LinkedHashMap<>();
		private boolean enacted, running, ended;
		private TxError error;

		private State(String id, TDAStorage storage) {
			this.id = id;
			this.storage = storage;
		}
	}

	protected final State state;

	public GLUnitOfWork(FLEnvironment env, String id, ThreadAwareTxManager txmgr, TDAStorage storage, Executor exec, UOWExecutor uowexec) {
		state = new State(id, storage);
	}

	public GLUnitOfWork(GLUnitOfWork from) {
		state = from.state;
	}

	@Override
	public String id() {
		return state.id;
	}

	@Override
	public String toString() {
		return "UOW " + state.id;
	}

	@Override
	public void trait(Class<?> cls, Object value) {
		state.traits.put(cls, value);
	}

	@Override
	public <T> T trait(Class<T> cls) {
		return cls.cast(state.traits.get(cls));
	}

	@Override
	public FLEvalContext bindSubContext(Object to) {
		return new GLUnitOfWork(this);
	}

	@Override
	public Relation relation(RelationHandler handler) {
		return new Relation(this, handler);
	}

	/** This unit's own writes first (null once removed), then the storage. */
	public Object read(String id) {
		if (state.writes.containsKey(id))
			return state.writes.get(id);
		return state.storage.read(this, id);
	}

	/** Stored at the end if the unit commits; null removes the document. */
	public void write(String id, Object obj) {
		state.writes.put(id, obj);
	}

	public void queue(Relation r, Method m) {
		state.queue.add(new Call(r, m));
		run();
	}

	public void background(Relation r, String slot) {
		state.background.add(() -> r.has(slot));
	}

	public void whenEnded(Relation r, Method m, boolean onCommit) {
		if (!state.ended)
			(onCommit ? state.committed : state.rolledBack).add(new Call(r, m));
		else if (onCommit == (state.error == null))
			call(new Call(r, m), state.error);
	}

	@Override
	public void makeReady(Relation r) {
		enact();
	}

	@Override
	public void enact() {
		state.enacted = true;
		run();
	}

	/** Runs what can run, in queue order, then ends the unit if it is done. Never re-entrant. */
	public void run() {
		if (!state.enacted || state.running || state.ended)
			return;
		state.running = true;
		try {
			for (int i = 0; i < state.queue.size() && state.error == null;) {
				Call c = state.queue.get(i);
				Object[] args = c.r.args(c.m, null);
				if (args == null)
					i++;
				else {
					state.queue.remove(i);
					i = 0;
					try {
						c.r.invoke(c.m, args);
					} catch (InvocationTargetException ex) {
						fatalError(ex.getCause());
					} catch (Exception ex) {
						fatalError(ex);
					}
				}
			}
		} finally {
			state.running = false;
		}
		if (state.background.stream().allMatch(BooleanSupplier::getAsBoolean))
			end();
	}

	private void end() {
		state.ended = true;
		if (state.error == null) {
			try {
				for (Map.Entry<String, Object> e : state.writes.entrySet())
					if (e.getValue() == null)
						state.storage.remove(e.getKey());
					else
						state.storage.write(this, e.getKey(), e.getValue());
			} catch (Exception ex) {
				fatalError(ex);
			}
		}
		for (Call c : state.error == null ? state.committed : state.rolledBack)
			call(c, state.error);
		state.txCompleted.complete(null);
	}

	private void call(Call c, TxError error) {
		try {
			Object[] args = c.r.args(c.m, error);
			if (args != null)
				c.r.invoke(c.m, args);
			else
				logger.error("cannot give the arguments of " + c.m);
		} catch (Exception ex) {
			logger.error("error in " + c.m, ex);
		}
	}

	@Override
	public void waitForResult() {
		state.txCompleted.join();
	}

	@Override
	public void fatalError(Throwable ex) {
		logger.error(this + " failed", ex);
		if (state.error == null)
			state.error = new TxError(ex);
	}

	@Override
	public boolean hadError() {
		return state.error != null;
	}

	@Override
	public Throwable getError() {
		return state.error;
	}
}
