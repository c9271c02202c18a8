package org.rallavan.cbtxstore.gls;

/** Why a unit rolled back. */
public class TxError extends Exception {
	public TxError(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
