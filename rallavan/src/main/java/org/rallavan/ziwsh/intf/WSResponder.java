package org.rallavan.ziwsh.intf;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;

/** Answers on one websocket connection. */
public class WSResponder {
	private final WebSocket conn;
	private String dessication;

	public WSResponder(WebSocket conn) {
		this.conn = conn;
	}

	/** The key under which this connection's state is kept. */
	public void setDessication(String key) {
		dessication = key;
	}

	public void send(String text) {
		conn.send(text);
	}

	public void close(String reason) {
		conn.close(CloseFrame.POLICY_VALIDATION, reason);
	}

	@Override
	public String toString() {
		return "WSResponder " + dessication;
	}
}
