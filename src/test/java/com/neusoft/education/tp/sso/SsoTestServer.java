package com.neusoft.education.tp.sso;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Plays the SSO server's validate URL on 127.0.0.1: answers each request with the body the
 * test put in {@link #answers} for its ticket, GBK-encoded.
 */
public class SsoTestServer {

	public final Map answers = new HashMap();
	public int calls;
	public String lastQuery;
	private final HttpServer server;

	public SsoTestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			calls++;
			lastQuery = ex.getRequestURI().getQuery();
			String ticket = lastQuery.substring(lastQuery.indexOf("ticket=") + 7);
			byte[] body = String.valueOf(answers.get(ticket)).getBytes("GBK");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	public String url(String host) {
		return "http://" + host + ":" + server.getAddress().getPort() + "/validate";
	}

	public void stop() {
		server.stop(0);
	}
}
