/*
 * Runs ProxyTicketValidator against an SsoTestServer and checks the parsed result for one success
 * and one failure response. Each case stores its XML under its own ticket, so the two tests share
 * one server without interfering.
 */
package com.neusoft.education.tp.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.neusoft.education.tp.sso.SsoTestServer;

public class ProxyTicketValidatorTest {

	private static SsoTestServer sso;

	@BeforeClass
	public static void start() throws Exception {
		sso = new SsoTestServer();
	}

	@AfterClass
	public static void stop() {
		sso.stop();
	}

	private static ProxyTicketValidator validate(String ticket, String xml) throws Exception {
		// The GBK declaration matches the bytes SsoTestServer writes, so the Chinese user and
		// organization names exercise the decoding.
		sso.answers.put(ticket, "<?xml version=\"1.0\" encoding=\"GBK\"?><sso:serviceResponse>" + xml + "</sso:serviceResponse>");
		ProxyTicketValidator pv = new ProxyTicketValidator();
		pv.setCasValidateUrl(sso.url("127.0.0.1"));
		pv.setService("http://app/页?a=1");
		pv.setServiceTicket(ticket);
		pv.validate();
		// getQuery on the server side returns the decoded query, so this checks that the
		// URL-encoded service arrives unchanged, with the ticket appended as is.
		assertEquals("service=http://app/页?a=1&ticket=" + ticket, sso.lastQuery);
		return pv;
	}

	@Test
	public void successReadsUserProxiesOrganizationsAndPrivileges() throws Exception {
		ProxyTicketValidator pv = validate("ST-1", "<sso:proxy>http://stray</sso:proxy><sso:authenticationSuccess>"
				+ "<sso:user> 张三 </sso:user><sso:proxy>http://stray</sso:proxy>"
				+ "<sso:proxies><sso:proxy>http://p1</sso:proxy><sso:proxy>http://p2</sso:proxy></sso:proxies>"
				+ "<sso:organizations><sso:organization code=\"01\" name=\"教务处\"/><sso:organization code=\"02\"/></sso:organizations>"
				+ "<sso:privileges><sso:privilege code=\"read\"/><sso:privilege code=\"write\"/></sso:privileges>"
				+ "</sso:authenticationSuccess>");
		assertTrue(pv.isAuthenticationSuccessful());
		assertEquals("张三", pv.getUser());
		assertEquals(Arrays.asList(new String[] {"http://p1", "http://p2"}), pv.getProxyList());
		Map org = new HashMap();
		org.put("code", "01");
		org.put("name", "教务处");
		assertEquals(org, pv.getOrganizationList().get(0));
		assertEquals("02", ((Map) pv.getOrganizationList().get(1)).get("code"));
		assertEquals(2, pv.getPrivilegeList().size());
		assertEquals("write", ((Map) pv.getPrivilegeList().get(1)).get("code"));
	}

	@Test
	public void failureGivesCodeAndMessageOnly() throws Exception {
		ProxyTicketValidator pv = validate("ST-2", "<sso:organization code=\"01\"/>"
				+ "<sso:authenticationFailure code=\"INVALID_TICKET\"> Ticket ST-2 not recognized </sso:authenticationFailure>");
		assertFalse(pv.isAuthenticationSuccessful());
		assertNull(pv.getUser());
		assertEquals("INVALID_TICKET", pv.getErrorCode());
		assertEquals("Ticket ST-2 not recognized", pv.getErrorMessage());
		// On failure the proxy list is null but the organization list is empty, even though an
		// organization element precedes the failure element.
		assertNull(pv.getProxyList());
		assertTrue(pv.getOrganizationList().isEmpty());
	}
}
