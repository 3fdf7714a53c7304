/*
 * Stand-in for the SSO server, for running the filter locally; not the real server.
 * Run: java stubs/SsoServer.java [port]   (default 8081)
 * /login shows a sign-in form and redirects back to the service with a one-time ticket;
 * /serviceValidate consumes the ticket and answers the XML that the client parses, in GBK.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoServer {

	/** Ticket to { service, user, organizations, privileges }. */
	private static final Map<String, String[]> tickets = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/login", SsoServer::login);
		server.createContext("/serviceValidate", SsoServer::validate);
		server.start();
		System.out.println("SSO stand-in at http://localhost:" + port + "/login");
	}

	private static void login(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String service = q.getOrDefault("service", ""), user = q.getOrDefault("username", "");
		if (user.isEmpty()) {
			send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h1>Sign in</h1><form action=\"/login\">"
					+ "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">"
					+ "<p>User <input name=\"username\"></p><p>Organizations <input name=\"organizations\"> (comma-separated)</p>"
					+ "<p>Privileges <input name=\"privileges\"> (comma-separated)</p><button>Sign in</button></form></body></html>")
					.getBytes(StandardCharsets.UTF_8));
			return;
		}
		String ticket = "ST-" + UUID.randomUUID();
		tickets.put(ticket, new String[] {service, user, q.getOrDefault("organizations", ""), q.getOrDefault("privileges", "")});
		ex.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
		send(ex, 302, "text/plain", new byte[0]);
	}

	private static void validate(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String[] issued = tickets.remove(q.getOrDefault("ticket", ""));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"GBK\"?>\n<sso:serviceResponse>\n");
		if (issued != null && issued[0].equals(q.get("service"))) {
			xml.append("<sso:authenticationSuccess>\n<sso:user>").append(escape(issued[1])).append("</sso:user>\n");
			list(xml, "organization", issued[2]);
			list(xml, "privilege", issued[3]);
			xml.append("</sso:authenticationSuccess>\n");
		} else {
			xml.append("<sso:authenticationFailure code=\"INVALID_TICKET\">ticket not recognized</sso:authenticationFailure>\n");
		}
		send(ex, 200, "text/xml; charset=GBK", xml.append("</sso:serviceResponse>\n").toString().getBytes("GBK"));
	}

	/** One element a comma-separated code, as sso:organizations/sso:organization or sso:privileges/sso:privilege. */
	private static void list(StringBuilder xml, String name, String codes) {
		xml.append("<sso:").append(name).append("s>");
		for (String code : codes.split(",")) {
			if (!code.trim().isEmpty()) {
				xml.append("<sso:").append(name).append(" code=\"").append(escape(code.trim())).append("\"/>");
			}
		}
		xml.append("</sso:").append(name).append("s>\n");
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
