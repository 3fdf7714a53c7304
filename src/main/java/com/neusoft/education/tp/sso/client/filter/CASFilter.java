/*
 * Keeps a validated receipt in the HTTP session for every request that reaches the filter.
 * doFilter looks for a receipt without creating a session. With no ticket parameter it redirects
 * to the login URL. With a ticket it validates it through ProxyTicketValidator against the
 * validate URL, then stores the receipt and user name in a new or existing session. The three
 * protected hooks let subclasses pass requests on unchecked or refuse them. init must run before
 * doFilter, because the two URLs are read there.
 */
package com.neusoft.education.tp.sso.client.filter;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.neusoft.education.tp.sso.client.CASReceipt;
import com.neusoft.education.tp.sso.client.ProxyTicketValidator;

/**
 * 单点登录过滤器：会话中没有凭据时转到登录页，登录页返回的ticket经验证后把凭据存入会话。
 * <p>
 * 配置项：
 * <li> login-url 登录页的URL
 * <li> validate-url 验证ticket的URL
 */
public class CASFilter implements Filter {

	private static Log log = LogFactory.getLog(CASFilter.class);

	public static final String LOGIN_INIT_PARAM = "login-url";
	public static final String VALIDATE_INIT_PARAM = "validate-url";

	/**
	 * Session attribute holding the {@link CASReceipt CASReceipt}.
	 */
	public static final String CAS_FILTER_RECEIPT = "com.neusoft.education.tp.sso.client.filter.receipt";
	/**
	 * Session attribute holding the user name.
	 */
	public static final String CAS_FILTER_USER = "com.neusoft.education.tp.sso.client.filter.user";

	/**
	 * Set only in init, which throws when either parameter is missing, so doFilter never builds a
	 * URL from null.
	 */
	private String casLogin;
	private String casValidate;

	public void init(FilterConfig config) throws ServletException {
		casLogin = getRequiredParameter(config, LOGIN_INIT_PARAM);
		casValidate = getRequiredParameter(config, VALIDATE_INIT_PARAM);
	}

	private static String getRequiredParameter(FilterConfig config, String name) throws ServletException {
		String value = config.getInitParameter(name);
		if (value == null) {
			throw new ServletException("init-param " + name + " is required");
		}
		return value;
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		// getSession(false) means a request that is only redirected to login never creates a
		// session.
		HttpSession session = request.getSession(false);
		CASReceipt receipt = session == null ? null : (CASReceipt) session.getAttribute(CAS_FILTER_RECEIPT);

		// The hook runs even when a receipt exists. A receipt already in the session skips
		// validation, so the validate URL is called once per session.
		if (!beforeCheckCAS(request, response, receipt) || receipt != null) {
			chain.doFilter(request, response);
			return;
		}

		String ticket = request.getParameter("ticket");
		// An empty ticket, as in "?ticket=", is treated as no ticket and redirected.
		if (ticket == null || ticket.length() == 0) {
			if (beforeRedirectToCAS(request, response)) {
				response.sendRedirect(casLogin + "?service=" + URLEncoder.encode(getService(request), "UTF-8"));
			} else {
				chain.doFilter(request, response);
			}
			return;
		}

		// A refused ticket gives null, and the default hook turns that into 403. A validation
		// exception propagates as ServletException.
		receipt = getAuthenticatedUser(request);
		if (!afterGetAuthenticatedUser(request, response, receipt)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// An override that returns true must do so only for a non-null receipt, since its user
		// name is read below.
		session = request.getSession();
		session.setAttribute(CAS_FILTER_RECEIPT, receipt);
		session.setAttribute(CAS_FILTER_USER, receipt.getUserName());
		chain.doFilter(request, response);
	}

	public void destroy() {
	}

	/**
	 * The service URL sent to the server: the request URL without its query.
	 */
	private static String getService(HttpServletRequest request) {
		// getRequestURL leaves out the query, so /page?ticket=good and /page give the same
		// service. The service sent at login then matches the one sent at validation.
		return request.getRequestURL().toString();
	}

	/**
	 * Validates the request's ticket.
	 *
	 * @return the receipt, or <code>null</code> when the server refused the ticket.
	 */
	protected CASReceipt getAuthenticatedUser(HttpServletRequest request) throws ServletException {
		ProxyTicketValidator pv = new ProxyTicketValidator();
		pv.setCasValidateUrl(casValidate);
		pv.setService(getService(request));
		pv.setServiceTicket(request.getParameter("ticket"));
		try {
			// Network, HTTP and XML parse failures all end up in this one ServletException.
			pv.validate();
		} catch (Exception e) {
			throw new ServletException("ticket validation failed", e);
		}
		if (!pv.isAuthenticationSuccessful()) {
			log.warn("ticket refused: " + pv.getErrorCode() + " " + pv.getErrorMessage());
			return null;
		}
		return new CASReceipt(pv);
	}

	/**
	 * @return false to pass the request on without any check.
	 */
	protected boolean beforeCheckCAS(HttpServletRequest request, HttpServletResponse response, CASReceipt receipt) {
		return true;
	}

	/**
	 * @return false to pass a request without ticket on instead of redirecting it to login.
	 */
	protected boolean beforeRedirectToCAS(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	/**
	 * @return false to refuse the request with 403.
	 */
	protected boolean afterGetAuthenticatedUser(HttpServletRequest request, HttpServletResponse response, CASReceipt casReceipt) {
		return casReceipt != null;
	}
}
