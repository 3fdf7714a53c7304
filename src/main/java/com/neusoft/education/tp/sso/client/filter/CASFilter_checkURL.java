/*
 * Adds URL-based exceptions to the CAS filter by matching the request URI against regular
 * expressions read from two init parameters. init runs the parent setup and then builds both
 * pattern lists. beforeCheckCAS tests the uncheck list and beforeRedirectToCAS tests the
 * check-pass list; each returns false on the first match and true otherwise.
 * afterGetAuthenticatedUser reports only whether a receipt was obtained.
 */
package com.neusoft.education.tp.sso.client.filter;

import com.neusoft.education.tp.sso.client.CASReceipt;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 增加检查URL的配置。request取出URI，进行正则匹配。
 * <p>
 * 配置项：
 * <li> uncheck-url-config 不检查的URL正则表达式，多个URL换行
 * <li> check-pass-url-config 检查通过的URL正则表达式，多个URL换行
 * @see CASFilter
 */
public class CASFilter_checkURL extends CASFilter{
	
	public static final String UNCHECK_URL_CONFIG="uncheck-url-config";
	public static final String CHECK_PASS_URL_CONFIG="check-pass-url-config";
	
	/**
	 * 检查时，不检查的URL，使用正则表达式，多个URL换行
	 */
	private String uncheckURLConfig=null;
	/**
	 * 检查时，检查通过的URL，使用正则表达式，多个URL换行
	 */
	private String checkPassURLConfig=null;
	private List uncheckURLs=null;
	private List checkPassURLs=null;
	
	protected List getUncheckURLs() {
		return uncheckURLs;
	}
	protected List getCheckPassURLs() {
		return checkPassURLs;
	}

	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		
		this.initUncheckURL(config);
		this.initCheckPassURL(config);
	}
	
	/**
	 * Splits the parameter on "\n" and trims each line, so Windows line endings still work because
	 * trim drops the trailing "\r". Blank lines are skipped, and a missing or empty parameter
	 * leaves an empty list rather than null.
	 */
	private void initUncheckURL(FilterConfig config) throws ServletException{
		this.uncheckURLs = new ArrayList();
		this.uncheckURLConfig=config.getInitParameter(UNCHECK_URL_CONFIG);
		if(this.uncheckURLConfig==null || "".equalsIgnoreCase(this.uncheckURLConfig)){
			// nothing configured
		}
		else{
			String[] urls = this.uncheckURLConfig.split("\n");
			if(urls!=null){
				for (int i = 0; i < urls.length; i++) {
					String url=urls[i].trim();
					if(url==null || "".equalsIgnoreCase(url)){
						continue;
					}
					this.uncheckURLs.add(url);
				}
			}
		}
	}
	
	/**
	 * Builds the check-pass list by the same rules as initUncheckURL: one trimmed, non-blank
	 * pattern per line, and an empty list when the parameter is absent.
	 */
	private void initCheckPassURL(FilterConfig config) throws ServletException{
		this.checkPassURLs = new ArrayList();
		this.checkPassURLConfig=config.getInitParameter(CHECK_PASS_URL_CONFIG);
		if(this.checkPassURLConfig==null || "".equalsIgnoreCase(this.checkPassURLConfig)){
			// nothing configured
		}
		else{
			String[] urls = this.checkPassURLConfig.split("\n");
			if(urls!=null){
				for (int i = 0; i < urls.length; i++) {
					String url=urls[i].trim();
					if(url==null || "".equalsIgnoreCase(url)){
						continue;
					}
					this.checkPassURLs.add(url);
				}
			}
		}
	}
	
	protected boolean beforeCheckCAS(HttpServletRequest request,
			HttpServletResponse response,
			CASReceipt receipt){
		
		// The list is null only before init has run; afterwards it is at least empty, which also
		// yields true.
		if(this.uncheckURLs==null){
			return true;
		}
		
		String url=request.getRequestURI();
		boolean result=true;
		for (int i = 0; i < uncheckURLs.size(); i++) {
			String pattern = uncheckURLs.get(i).toString();
			if(url.matches(pattern)){
				result=false;
				break;
			}
		}
		return result;
	}

	
	protected boolean beforeRedirectToCAS(HttpServletRequest request,
			HttpServletResponse response){
		
		if(this.checkPassURLs==null){
			return true;
		}
		
		String url=request.getRequestURI();
		boolean result=true;
		for (int i = 0; i < checkPassURLs.size(); i++) {
			String pattern = checkPassURLs.get(i).toString();
			if(url.matches(pattern)){
				result=false;
				break;
			}
		}
		return result;
	}
	
	protected boolean afterGetAuthenticatedUser(HttpServletRequest request, HttpServletResponse response,CASReceipt casReceipt) {
		return casReceipt!=null;
	}
}
