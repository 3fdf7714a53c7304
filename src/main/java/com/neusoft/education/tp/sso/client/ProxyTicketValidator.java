package com.neusoft.education.tp.sso.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Subclass of {@link ServiceTicketValidator ServiceTicketValidator} that
 * parses the validation XML response, extracting any proxies, organizations
 * and privileges.
 * 
 */
public class ProxyTicketValidator extends ServiceTicketValidator {
	
	/**
	 * List of proxy URLs. Only available after calling {@link
	 * #validate validate} and only if a valid ticket was presented by the
	 * client.
	 */
	protected List proxyList;
	
	/**
	 * One map per sso:organization element, from attribute qualified name to value. Replaced by a
	 * new list at the end of every parse, whether or not authentication succeeded.
	 */
	private List organizationList;
	
	private List privilegeList;

	/**
	 * Gets the list of proxy URLs. Only available after calling {@link
	 * #validate validate} and only if a valid ticket was presented by the
	 * client.
	 * 
	 * @return The list of proxy URLs, or <code>null</code> if not available.
	 */
	public List getProxyList() {
		return proxyList;
	}
	
	/**
	 * @return the organizationList
	 */
	public List getOrganizationList() {
		return organizationList;
	}

	/**
	 * @return the privilegeList
	 */
	public List getPrivilegeList() {
		return privilegeList;
	}

	/**
	 * Returns a new instance of an object that extends {@link
	 * ServiceTicketValidator.Handler Handler} that understands proxied
	 * responses.
	 *
	 * @return a new {@link ProxyTicketValidator.ProxyHandler ProxyHandler}.
	 */
	 protected DefaultHandler newHandler() {
		 //returns a new instance of the inner class ProxyHandler
		 return new ProxyHandler();
	 }


	/**
	 * Clears the validation state, including the proxy list.
	 */
	protected void clear() {
		super.clear();
		// Only the proxy list is reset here. The organization and privilege lists keep their
		// previous values until the next parse replaces them.
		proxyList = null;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(ProxyTicketValidator.class.getName());
		sb.append(" proxyList=[");
		sb.append(proxyList);
		sb.append("] ");
		sb.append(super.toString());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Adds proxy, organization and privilege tracking to {@link
	 * ServiceTicketValidator.Handler Handler}.
	 */
	protected class ProxyHandler extends ServiceTicketValidator.Handler {

		/**
		 * Constants used in parsing the XML.
		 */
		protected static final String PROXIES = "sso:proxies";
		/**
		 * Matching is on qualified names, so the response must use the literal "sso" prefix. The
		 * same elements under another prefix are not recognised.
		 */
		protected static final String PROXY = "sso:proxy";
		protected static final String ORGANIZATIONS = "sso:organizations";
		protected static final String ORGANIZATION = "sso:organization";
		protected static final String PRIVILEGES = "sso:privileges";
		protected static final String PRIVILEGE = "sso:privilege";
		
		/**
		 * Holds the list of proxy URLs.
		 */
		protected List proxyList = new ArrayList();
		
		/**
		 * Set when parsing a portion of the XML document containing
		 * proxies.
		 */
		protected boolean proxyFragment = false;

		private List organizationList = new ArrayList();
		private List privilegeList = new ArrayList();

		/**
		 * Overrides {@link ServiceTicketValidator.Handler#startElement
		 * startElement} to add support for parsing the proxies fragment,
		 * organizations and privileges.
		 *
		 * @param namespaceURI the namespace of the tag being started.
		 * @param localName the name of the tag being started.
		 * @param qName the qualified name of the tag being started.
		 * @param attributes the tag's attributes.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {

			super.startElement(namespaceURI, localName, qName, attributes);

			// Elements are recorded only while authenticationSuccess is set. Organization or
			// privilege tags met before that are dropped.
			if(authenticationSuccess && qName.equals(PROXIES)) {
				//sets the proxying flag
				proxyFragment = true;
			} else if (authenticationSuccess && qName.equals(ORGANIZATION)) {
				// Each attribute is keyed by its qualified name. An element with no attributes
				// still adds an empty map to the list.
				Map attrMap=new HashMap();
				for (int i=0;i<attributes.getLength();i++){
					//获取属性名　
		            String key = attributes.getQName(i);
		            //根据属性名获取属性值
		            String value=attributes.getValue(key);
					attrMap.put(key, value);
				}
				organizationList.add(attrMap);
			} else if (authenticationSuccess && qName.equals(PRIVILEGE)) {
				Map attrMap=new HashMap();
				for (int i=0;i<attributes.getLength();i++){
					//获取属性名　
		            String key = attributes.getQName(i);
		            //根据属性名获取属性值
		            String value=attributes.getValue(key);
					attrMap.put(key, value);
				}
				privilegeList.add(attrMap);
			}
		}

		/**
		 * Overrides {@link ServiceTicketValidator.Handler#endElement
		 * EndElement} to parse the proxies fragment and any PROXY
		 * XML snippets.
		 *
		 * @param namespaceURI the namespace of the tag ending.
		 * @param localName the name of the tag ending.
		 * @param qName the qualified name of the tag ending.
		 */
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			super.endElement(namespaceURI, localName, qName);

			// The proxies fragment is closed even if authentication failed. A proxy element
			// outside sso:proxies is ignored. The URL is the trimmed text the parent handler
			// collected.
			if(qName.equals(PROXIES)) {
				//done proxying
				proxyFragment = false;
			} else if(proxyFragment && qName.equals(PROXY)) {
				//add the proxy url for this proxy element to the proxy list
				proxyList.add(currentText.toString().trim());
			}
		}


		/**
		 * Overrides {@link ServiceTicketValidator.Handler#endDocument
		 * EndDocument} to make sure that the proxy list is only returned 
		 * for valid tickets.
		 */
		public void endDocument() throws SAXException {
			super.endDocument();

			// The proxy list is exposed only on success. Otherwise the outer field keeps whatever
			// clear() left, which is null.
			if(authenticationSuccess) {
				//if no error occurred, then expose the proxy list to the enclosing class
				ProxyTicketValidator.this.proxyList = proxyList;
			}
			
			// These lists are always exposed. After a failed validation they are empty, since
			// startElement adds only on success.
			ProxyTicketValidator.this.organizationList = organizationList;
			ProxyTicketValidator.this.privilegeList = privilegeList;
		}
	}
}
