/*
 * Gives transaction managers ids made from a prefix and an atomic counter, and binds a unit to the
 * calling thread through a thread-local. For example, prefix "u" starting at 5 yields "u5", then
 * "u6".
 */
package org.rallavan.tdastore.support;

import java.util.concurrent.atomic.AtomicInteger;

import org.rallavan.tdastore.gls.UnitOfWork;

public abstract class TxManagerThreading {
	private final ThreadLocal<UnitOfWork> current = new ThreadLocal<>();
	private final String prefix;
	private final AtomicInteger counter;

	public TxManagerThreading(String prefix, int start) {
		this.prefix = prefix;
		this.counter = new AtomicInteger(start);
	}

	protected String nextId() {
		return prefix + counter.getAndIncrement();
	}

	public void currentThreadUOW(UnitOfWork uow) {
		if (uow == null)
			current.remove();
		else
			current.set(uow);
	}
}
