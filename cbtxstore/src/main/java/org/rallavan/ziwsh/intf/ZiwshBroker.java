/*
 * Supplies a class loader; having one method, it can be a method reference.
 */
package org.rallavan.ziwsh.intf;

public interface ZiwshBroker {
	ClassLoader getClassLoader();
}
