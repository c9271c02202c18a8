/*
 * Dispatches HTTP requests by path to RequestProcessor classes registered with route, building a
 * new processor for each request from the shared parts map. Routes are tried in registration
 * order. Before process runs, serve feeds the processor, through whichever marker interfaces it
 * implements, the host and port, the method, the wanted cookies, the query, form and path
 * parameters, and the full URL. The Responder made for the exchange collects the reply and is
 * finished in handle's finally block; an exception becomes a 500 and an unmatched path a 404.
 */
package org.rallavan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.Param;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves each request with a new RequestProcessor of its route, built from the named parts, and
 * tells it, as it asks, the host, method, cookies, parameters and full URL before it processes.
 */
public class RequestHost implements HttpHandler {
	private static final Logger logger = LoggerFactory.getLogger("RequestHost");
	/**
	 * LinkedHashMap keeps registration order, so when two routes match the same path the earlier
	 * one wins.
	 */
	private final Map<String, Class<? extends RequestProcessor>> routes = new LinkedHashMap<>();
	private final Map<String, Object> parts;

	public RequestHost(Map<String, Object> parts) {
		this.parts = parts;
	}

	/** A route is a path whose segments may be {name}, given to the processor as that parameter. */
	public RequestHost route(String path, Class<? extends RequestProcessor> cls) {
		routes.put(path, cls);
		return this;
	}

	/** Builds cls through its constructor, each parameter being the part its @Param names. */
	public static Object construct(Class<?> cls, Map<String, Object> parts) throws Exception {
		// Takes the first public constructor that getConstructors reports; each of its parameters
		// needs a @Param annotation, and a name absent from parts is passed as null.
		Constructor<?> ctor = cls.getConstructors()[0];
		return ctor.newInstance(Arrays.stream(ctor.getParameters()).map(p -> parts.get(p.getAnnotation(Param.class).value())).toArray());
	}

	@Override
	public void handle(HttpExchange ex) {
		Responder resp = new Responder(ex);
		try {
			String[] path = ex.getRequestURI().getPath().split("/");
			for (Map.Entry<String, Class<? extends RequestProcessor>> route : routes.entrySet()) {
				// String.split drops trailing empty strings, so "/login/" splits like "/login" and
				// matches that route too.
				Map<String, String> vars = match(route.getKey().split("/"), path);
				if (vars != null) {
					serve((RequestProcessor) construct(route.getValue(), parts), vars, ex, resp);
					return;
				}
			}
			// No route matched: only the status is set, and done in the finally block sends it
			// with an empty body.
			resp.setStatus(404);
		} catch (Exception e) {
			resp.handleError(e);
		} finally {
			// done ignores repeat calls, so a processor that already redirected, or a response
			// that already timed out, is not sent a second time.
			resp.done();
		}
	}

	private static Map<String, String> match(String[] route, String[] path) {
		// Segment counts must agree: "/additionalLogin/abc.localhost" splits into three parts and
		// matches "/additionalLogin/{old}", giving old=abc.localhost.
		if (route.length != path.length)
			return null;
		Map<String, String> vars = new HashMap<>();
		// A segment starting with "{" is a variable named by dropping its first and last
		// characters, and the request's segment is URL-decoded as its value; every other segment
		// must match exactly.
		for (int i = 0; i < route.length; i++)
			if (route[i].startsWith("{"))
				vars.put(route[i].substring(1, route[i].length() - 1), URLDecoder.decode(path[i], StandardCharsets.UTF_8));
			else if (!route[i].equals(path[i]))
				return null;
		return vars;
	}

	private void serve(RequestProcessor p, Map<String, String> vars, HttpExchange ex, Responder resp) throws Exception {
		String host = ex.getRequestHeaders().getFirst("Host");
		// A Host of "rallavan.localhost:18080" gives name rallavan.localhost and port 18080; with
		// no colon the port is taken as 80.
		int colon = host.lastIndexOf(':');
		if (p instanceof ProvideHostInfo)
			((ProvideHostInfo) p).provideHost(colon < 0 ? host : host.substring(0, colon), colon < 0 ? 80 : Integer.parseInt(host.substring(colon + 1)));
		if (p instanceof RequestMethod)
			((RequestMethod) p).requestMethod(ex.getRequestMethod());
		if (p instanceof CookieAware) {
			CookieAware ca = (CookieAware) p;
			Map<String, String> cookies = new HashMap<>();
			// Every Cookie header is split on ";" and each "name=value" piece is trimmed, so
			// "userid=abc.localhost; x=1" gives userid and x; pieces without "=" are skipped.
			for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String c : header.split(";"))
					if (c.contains("="))
						cookies.put(c.substring(0, c.indexOf('=')).trim(), c.substring(c.indexOf('=') + 1).trim());
			// Only cookies that the processor asks for and the request carries are passed on; a
			// wanted cookie that is absent produces no call.
			for (String name : ca.cookiesWanted())
				if (cookies.containsKey(name))
					ca.cookie(name, cookies.get(name));
		}
		if (p instanceof RequestQueryAndPostParameters) {
			RequestQueryAndPostParameters q = (RequestQueryAndPostParameters) p;
			// Query parameters come first, then a POST body read as form-encoded UTF-8, then the
			// path variables tagged PATH, all through the same stringValue.
			parameters(ex.getRequestURI().getRawQuery(), ParameterSource.QUERY, q);
			if ("POST".equals(ex.getRequestMethod()))
				parameters(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), ParameterSource.POST, q);
			vars.forEach((name, value) -> q.stringValue(name, value, ParameterSource.PATH));
		}
		if (p instanceof NeedFullURLWithQuery)
			((NeedFullURLWithQuery) p).fullURLWithQuery("http://" + host + ex.getRequestURI());
		logger.info(ex.getRequestMethod() + " " + ex.getRequestURI() + " on " + host);
		// process runs only after every input the processor asked for has been delivered.
		p.process(resp);
	}

	private static void parameters(String encoded, ParameterSource source, RequestQueryAndPostParameters q) {
		if (encoded != null)
			for (String pair : encoded.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					// Each pair is split at its first "=": "a=1&b&=x" gives a="1", b="" and
					// ""="x"; empty pairs from "&&" are skipped, and a null string gives nothing.
					q.stringValue(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8), source);
				}
	}
}
