/*
 * Declares the factory through which callers obtain new units of work.
 */
package org.rallavan.tdastore;

import org.rallavan.tdastore.gls.UnitOfWork;

public interface TxManager {
	UnitOfWork newUnit();
}
