package org.rallavan.tdastore.support;

/** The executor of unit-of-work logic; units here run their logic inline on the calling thread. */
public class UOWExecutor {
}
