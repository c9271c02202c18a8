/*
 * A checked exception with no message or fields; only its type carries meaning.
 */
package org.rallavan.servlet.tda;

public class NotReadyException extends Exception {
}
