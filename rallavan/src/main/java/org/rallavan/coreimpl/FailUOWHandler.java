package org.rallavan.coreimpl;

import org.rallavan.tdastore.gls.UnitOfWork;

/** Fails its unit of work when what it was handed to cannot be done. */
public class FailUOWHandler {
	private final UnitOfWork uow;

	public FailUOWHandler(UnitOfWork uow) {
		this.uow = uow;
	}

	public void fail(String why) {
		uow.fatalError(new RuntimeException(why));
	}
}
