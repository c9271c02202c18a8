/*
 * Supplies the Relation that SecurityStore works through when a method is given none.
 */
package org.rallavan.interfaces;

import org.rallavan.tdastore.gls.Relation;

public interface RelationProvider {
	Relation getRelation();
}
