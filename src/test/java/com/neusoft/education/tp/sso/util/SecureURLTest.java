/*
 * Checks SecureURL.retrieve against an SsoTestServer for GBK decoding with line endings normalised
 * to "\n", and for a ConnectException when nothing listens.
 */
package com.neusoft.education.tp.sso.util;

import static org.junit.Assert.assertEquals;

import java.net.ConnectException;

import org.junit.Test;

import com.neusoft.education.tp.sso.SsoTestServer;

public class SecureURLTest {

	@Test
	public void retrieveRewritesOuterAddressAndReadsGbk() throws Exception {
		SsoTestServer server = new SsoTestServer();
		try {
			server.answers.put("t", "第一行\r\n第二行");
			// the server listens on 127.0.0.1 only; casClient.properties maps 127.0.0.2 to it
			assertEquals("第一行\n第二行\n", SecureURL.retrieve(server.url("127.0.0.2") + "?ticket=t"));
		} finally {
			server.stop();
		}
	}

	@Test(expected = ConnectException.class)
	public void retrieveReportsUnreachableServer() throws Exception {
		SsoTestServer server = new SsoTestServer();
		String url = server.url("127.0.0.1");
		// Stopping first frees the port, so connecting to it is refused.
		server.stop();
		SecureURL.retrieve(url);
	}
}
