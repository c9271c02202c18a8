/*
 * Exposes the relation of the security processor now handling a request on this thread.
 */
package org.rallavan.servlet;

import org.rallavan.interfaces.RelationProvider;
import org.rallavan.tdastore.gls.Relation;

public class SecurityRelationProvider implements RelationProvider {

	@Override
	public Relation getRelation() {
		return Security.getRelation();
	}
}
