package org.rallavan.ziwsh.intf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.UnitOfWork;

/** The open connections whose token has been checked, by token. */
public class WebSocketFinder {
	public static class Entry {
		private final WSResponder responder;

		Entry(WSResponder responder) {
			this.responder = responder;
		}

		/** Delivers the message on the remembered connection. */
		public void dispatch(UnitOfWork uow, String message) {
			responder.send(message);
		}
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	public void remember(UnitOfWork uow, String token, RallavanSecurityToken tok, String secret, WSResponder responder) {
		entries.put(token, new Entry(responder));
	}

	public Entry find(String token, RallavanSecurityToken tok) {
		return entries.get(token);
	}
}
