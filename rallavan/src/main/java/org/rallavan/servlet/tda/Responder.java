/*
 * Buffers one HTTP response and sends it through the HttpExchange at most once. The setters fill
 * in the status, headers, cookies and body, and done writes them and closes the exchange.
 * redirectTo, fail and the timeout all end in done, and the sent flag turns any later send into a
 * no-op.
 */
package org.rallavan.servlet.tda;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Collects a response's status, headers, cookies and body, and sends them once, at done. */
public class Responder {
	private static final Logger logger = LoggerFactory.getLogger("Responder");
	/**
	 * A single daemon thread, shared by all responders, fires the timeouts, and pending timeouts
	 * do not keep the JVM running.
	 */
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "response-timeouts");
		t.setDaemon(true);
		return t;
	});
	private final HttpExchange exchange;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final List<HttpCookie> cookies = new ArrayList<>();
	private int status = 200;
	private boolean sent;

	public Responder(HttpExchange exchange) {
		this.exchange = exchange;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHeader(String name, String value) {
		exchange.getResponseHeaders().set(name, value);
	}

	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	public HttpCookie setCookie(String name, String value) {
		HttpCookie c = new HttpCookie(name, value);
		cookies.add(c);
		return c;
	}

	public void clearCookie(String name) {
		// done renders this as "name=; Path=/; Max-Age=0", which tells the browser to drop the
		// cookie.
		HttpCookie c = setCookie(name, "");
		c.setPath("/");
		c.setMaxAge(0);
	}

	/** Adds text to the body, in cs or, if null, UTF-8. */
	public synchronized void write(String text, Charset cs) {
		body.writeBytes(text.getBytes(cs == null ? StandardCharsets.UTF_8 : cs));
	}

	public void redirectTo(String url) {
		setHeader("Location", url);
		status = 302;
		done();
	}

	/** Sends the response unless it has been sent; later calls do nothing. */
	public synchronized void done() {
		if (sent)
			return;
		sent = true;
		// Only the path and a max age of zero are written; other attributes set on a returned
		// HttpCookie are not sent.
		for (HttpCookie c : cookies)
			exchange.getResponseHeaders().add("Set-Cookie", c.getName() + "=" + c.getValue() + (c.getPath() == null ? "" : "; Path=" + c.getPath()) + (c.getMaxAge() == 0 ? "; Max-Age=0" : ""));
		try {
			byte[] bytes = body.toByteArray();
			// A length of -1 tells HttpExchange that there is no body, and is used when nothing
			// was written.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (IOException ex) {
			logger.error("could not send the response", ex);
		}
		// The exchange is closed even when sending failed.
		exchange.close();
	}

	/** A response not sent within the time ends with a 500 that names what timed out. */
	public void setTimeout(String what, int time, TimeUnit unit) {
		// The task still runs after a normal reply, but fail then finds sent set and does nothing.
		timer.schedule(() -> fail("timed out: " + what), time, unit);
	}

	public void handleError(Throwable ex) {
		logger.error("request failed", ex);
		// String.valueOf gives the exception's class name and message, and this becomes the body
		// of the 500.
		fail(String.valueOf(ex));
	}

	/**
	 * write, done and fail are synchronized because the timer thread may call fail while the
	 * request thread is writing or finishing.
	 */
	private synchronized void fail(String message) {
		if (sent)
			return;
		status = 500;
		// Anything written so far is discarded, so the body holds only the error message.
		body.reset();
		write(message, null);
		done();
	}
}
