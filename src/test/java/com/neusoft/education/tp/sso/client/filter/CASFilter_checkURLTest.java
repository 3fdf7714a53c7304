/*
 * Serves CASFilter_checkURL from an embedded Jetty under /app, in front of a servlet that prints
 * the session's user name, with an SsoTestServer as the validate URL. The tests drive it over real
 * HTTP, reading the status code plus a redirect's Location or a 200's body. They cover sign-in and
 * session reuse, refused and unreadable tickets, and the two URL rule parameters.
 */
package com.neusoft.education.tp.sso.client.filter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.education.tp.sso.SsoTestServer;

public class CASFilter_checkURLTest {

	private static SsoTestServer sso;
	private static Server jetty;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		sso = new SsoTestServer();
		// Only "good" and "bad" have answers. Any other ticket gets the body "null", which is not
		// XML.
		sso.answers.put("good", "<sso:serviceResponse><sso:authenticationSuccess><sso:user>alice</sso:user>"
				+ "</sso:authenticationSuccess></sso:serviceResponse>");
		sso.answers.put("bad", "<sso:serviceResponse><sso:authenticationFailure code=\"INVALID_TICKET\">no"
				+ "</sso:authenticationFailure></sso:serviceResponse>");
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		FilterHolder filter = context.addFilter(CASFilter_checkURL.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("login-url", "http://sso/login");
		filter.setInitParameter("validate-url", sso.url("127.0.0.1"));
		filter.setInitParameter("uncheck-url-config", "/app/public/.*");
		// Two entries separated by CRLF with an empty line between them, so parsing must skip the
		// blank entry.
		filter.setInitParameter("check-pass-url-config", "/app/open\r\n\r\n/app/other");
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				HttpSession session = req.getSession(false);
				// Prints "null" both when there is no session and when the user attribute is
				// missing.
				res.getWriter().print(session == null ? null : session.getAttribute(CASFilter.CAS_FILTER_USER));
			}
		}), "/*");
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/app";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		sso.stop();
	}

	@Before
	public void newBrowser() {
		// A new cookie store per test acts as a fresh browser, so no JSESSIONID carries over from
		// an earlier test.
		CookieHandler.setDefault(new CookieManager());
	}

	/** Status, then the Location of a redirect or the body of a 200. */
	private static String get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be asserted.
		c.setInstanceFollowRedirects(false);
		int code = c.getResponseCode();
		return code + " " + (code == 302 ? c.getHeaderField("Location")
				: code == 200 ? new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next() : "");
	}

	@Test
	public void signInKeepsReceiptInSession() throws Exception {
		assertEquals("302 http://sso/login?service=" + URLEncoder.encode(base + "/page", "UTF-8"), get("/page"));
		assertEquals("200 alice", get("/page?ticket=good"));
		assertEquals("service=" + base + "/page&ticket=good", sso.lastQuery);
		// The third request reuses the session cookie. An unchanged call count proves no second
		// validation happened.
		int calls = sso.calls;
		assertEquals("200 alice", get("/page"));
		assertEquals(calls, sso.calls);
	}

	@Test
	public void refusedOrUnreadableTicketStopsRequest() throws Exception {
		assertEquals("403 ", get("/page?ticket=bad"));
		// The "null" body makes the SAX parse throw, which the filter wraps in ServletException,
		// so Jetty answers 500.
		assertEquals("500 ", get("/page?ticket=unknown"));
	}

	@Test
	public void urlRules() throws Exception {
		// The ticket "bad" is ignored here, and no user is set.
		assertEquals("200 null", get("/public/a.js?ticket=bad"));
		// Only the status is compared. "/public" alone does not match "/app/public/.*", so it is
		// redirected to login.
		assertEquals("302 ", get("/public").substring(0, 4));
		assertEquals("200 null", get("/other"));
		assertEquals("200 alice", get("/open?ticket=good"));
	}
}
