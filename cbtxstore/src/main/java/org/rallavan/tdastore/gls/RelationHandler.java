package org.rallavan.tdastore.gls;

/** An object whose public methods a Relation runs as logic. */
public interface RelationHandler {
}
