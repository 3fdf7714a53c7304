package com.neusoft.education.tp.sso.client;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.neusoft.education.tp.sso.util.SecureURL;

/**
 * Validates a service ticket with the SSO server's validate URL and parses
 * the XML response: the user on success, the error code and message
 * otherwise.
 * 
 */
public class ServiceTicketValidator {

	private String casValidateUrl;
	private String service;
	private String serviceTicket;

	private boolean successfulAuthentication;
	private String user;
	private String errorCode;
	private String errorMessage;

	public void setCasValidateUrl(String casValidateUrl) {
		this.casValidateUrl = casValidateUrl;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setServiceTicket(String serviceTicket) {
		this.serviceTicket = serviceTicket;
	}

	public boolean isAuthenticationSuccessful() {
		return successfulAuthentication;
	}

	public String getUser() {
		return user;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Requests <code>validateUrl?service=...&amp;ticket=...</code> and parses
	 * the response with the handler from {@link #newHandler newHandler}.
	 */
	public void validate() throws IOException, SAXException, ParserConfigurationException {
		clear();
		String url = casValidateUrl + "?service=" + URLEncoder.encode(service, "UTF-8")
				+ "&ticket=" + serviceTicket;
		String response = SecureURL.retrieve(url);
		SAXParserFactory.newInstance().newSAXParser().parse(
				new InputSource(new StringReader(response)), newHandler());
	}

	/**
	 * @return a new {@link Handler Handler}.
	 */
	protected DefaultHandler newHandler() {
		return new Handler();
	}

	/**
	 * Clears the results of the last validation.
	 */
	protected void clear() {
		successfulAuthentication = false;
		user = null;
		errorCode = null;
		errorMessage = null;
	}

	/**
	 * Parses the validation response. Matching is on qualified names with the
	 * literal "sso" prefix.
	 */
	protected class Handler extends DefaultHandler {

		protected static final String AUTHENTICATION_SUCCESS = "sso:authenticationSuccess";
		protected static final String AUTHENTICATION_FAILURE = "sso:authenticationFailure";
		protected static final String USER = "sso:user";

		/**
		 * Text of the element being parsed, started afresh at each element.
		 */
		protected StringBuffer currentText = new StringBuffer();

		protected boolean authenticationSuccess = false;

		private String user;
		private String errorCode;
		private String errorMessage;

		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
			currentText = new StringBuffer();
			if (qName.equals(AUTHENTICATION_SUCCESS)) {
				authenticationSuccess = true;
			} else if (qName.equals(AUTHENTICATION_FAILURE)) {
				errorCode = attributes.getValue("code");
			}
		}

		public void characters(char[] ch, int start, int length) {
			currentText.append(ch, start, length);
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (authenticationSuccess && qName.equals(USER)) {
				user = currentText.toString().trim();
			} else if (qName.equals(AUTHENTICATION_FAILURE)) {
				errorMessage = currentText.toString().trim();
			}
		}

		/**
		 * Hands the result to the enclosing validator.
		 */
		public void endDocument() throws SAXException {
			successfulAuthentication = authenticationSuccess;
			ServiceTicketValidator.this.user = user;
			ServiceTicketValidator.this.errorCode = errorCode;
			ServiceTicketValidator.this.errorMessage = errorMessage;
		}
	}
}
