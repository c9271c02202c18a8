package org.rallavan.ziwsh.intf;

/** What the websocket host asks to open a connection and to handle each message on it. */
public interface ZiwshListenerDelegate {
	void open(WebSocketFinder finder, EvalContext cx, String host, String token, String secret, WSResponder replyTo);

	void handle(WebSocketFinder finder, EvalContext cx, String host, String token, WSResponder responder, String text);
}
