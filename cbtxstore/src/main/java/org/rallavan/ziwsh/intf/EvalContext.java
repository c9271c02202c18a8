/*
 * Marker interface for the context passed through storage and marshalling calls.
 */
package org.rallavan.ziwsh.intf;

public interface EvalContext {
}
