package org.rallavan.tdastore.support;

import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.UnitOfWork;

public interface ThreadAwareTxManager extends TxManager {
	/** Binds the unit to the calling thread; null unbinds it. */
	void currentThreadUOW(UnitOfWork uow);
}
