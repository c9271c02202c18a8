package org.rallavan.servlet.tda;

/** Handles one HTTP request; the host makes a new one for each request. */
public interface RequestProcessor {
	void process(Responder resp) throws Exception;
}
