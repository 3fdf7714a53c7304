<%@ page contentType="text/html; charset=UTF-8" import="com.neusoft.education.tp.sso.client.CASReceipt,com.neusoft.education.tp.sso.client.filter.CASFilter" %>
<% CASReceipt receipt = (CASReceipt) session.getAttribute(CASFilter.CAS_FILTER_RECEIPT); %>
<html><body>
<% if (receipt == null) { %>
<p>Nobody is signed in.</p>
<% } else { %>
<p>User: <%= receipt.getUserName() %></p>
<p>Organizations: <%= receipt.getOrganizationList() %></p>
<p>Privileges: <%= receipt.getPrivilegeList() %></p>
<p>Proxies: <%= receipt.getProxyList() %></p>
<% } %>
</body></html>
