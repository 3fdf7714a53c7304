package com.neusoft.education.tp.sso.client;

import java.io.Serializable;
import java.util.List;

/**
 * The result of a successful validation, kept in the HTTP session: the user
 * name with the proxies, organizations and privileges the server sent.
 * 
 */
public class CASReceipt implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private List proxyList;
	private List organizationList;
	private List privilegeList;

	/**
	 * @param pv a validator whose ticket was validated successfully.
	 */
	public CASReceipt(ProxyTicketValidator pv) {
		userName = pv.getUser();
		proxyList = pv.getProxyList();
		organizationList = pv.getOrganizationList();
		privilegeList = pv.getPrivilegeList();
	}

	public String getUserName() {
		return userName;
	}

	public List getProxyList() {
		return proxyList;
	}

	public List getOrganizationList() {
		return organizationList;
	}

	public List getPrivilegeList() {
		return privilegeList;
	}
}
