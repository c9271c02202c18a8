/*
 * Contract for a unit of work that holds class-keyed traits, builds relations for handlers, is
 * enacted, and reports its outcome.
 */
package org.rallavan.tdastore.gls;

public interface UnitOfWork {
	String id();

	void trait(Class<?> cls, Object value);

	<T> T trait(Class<T> cls);

	Relation relation(RelationHandler handler);

	void makeReady(Relation r);

	void enact();

	void waitForResult();

	void fatalError(Throwable ex);

	boolean hadError();

	Throwable getError();
}
