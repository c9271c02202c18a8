/*
 * Accepts websocket connections on the loopback address and forwards each opening and each text
 * message to a ZiwshListenerDelegate. Every call runs inside its own unit of work from the
 * transaction manager. The host without its port, the token and a WSResponder are attached to the
 * socket at open and reused for each of its messages, and one shared WebSocketFinder is passed to
 * every delegate call.
 */
package org.rallavan.server;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each websocket connection and message to the delegate inside a unit of work of its own.
 * A connection carries its token and secret in the X-Rallavan-Token and X-Rallavan-Secret headers.
 */
public class WebSocketHost extends WebSocketServer {
	private static final Logger logger = LoggerFactory.getLogger("WebSocketHost");
	private final ThreadAwareTxManager txmanager;
	private final ZiwshListenerDelegate delegate;
	private final WebSocketFinder finder = new WebSocketFinder();

	private record Connection(String host, String token, WSResponder responder) {
	}

	public WebSocketHost(int port, ThreadAwareTxManager txmanager, ZiwshListenerDelegate delegate) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.txmanager = txmanager;
		this.delegate = delegate;
		// Address reuse lets a restarted server bind the port again while old sockets still
		// linger.
		setReuseAddr(true);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		// The port is stripped from the Host value, so "wsapi.rallavan.localhost:18081" becomes
		// wsapi.rallavan.localhost; the secret is read only here and is not kept on the
		// connection.
		Connection c = new Connection(handshake.getFieldValue("Host").replaceFirst(":\\d+$", ""), handshake.getFieldValue("X-Rallavan-Token"), new WSResponder(conn));
		conn.setAttachment(c);
		UnitOfWork uow = inUnit(cx -> delegate.open(finder, cx, c.host, c.token, handshake.getFieldValue("X-Rallavan-Secret"), c.responder));
		// An error in the opening unit closes the connection with the policy-violation code and
		// the error's message as the reason, which a client sees as its close reason.
		if (uow.hadError())
			conn.close(CloseFrame.POLICY_VALIDATION, uow.getError().getMessage());
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		Connection c = conn.getAttachment();
		// The unit returned for a message is not inspected here, so this host does not close the
		// connection on a message error.
		inUnit(cx -> delegate.handle(finder, cx, c.host, c.token, c.responder, message));
	}

	private UnitOfWork inUnit(java.util.function.Consumer<EvalContext> fn) {
		UnitOfWork uow = txmanager.newUnit();
		// The unit is cast to EvalContext, so the manager's units must implement it.
		fn.accept((EvalContext) uow);
		uow.enact();
		uow.waitForResult();
		// Runs only after the unit's result is in, and clears the thread's current unit so the
		// next call on this thread starts without it.
		txmanager.currentThreadUOW(null);
		return uow;
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		logger.error("websocket error", ex);
	}

	@Override
	public void onStart() {
	}
}
