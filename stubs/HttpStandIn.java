/*
 * Stand-in for the two outside HTTP servers that JOneServer calls and that cannot be had here:
 * the masterserver list (MASTERSERVER in JOneServer) and the IP-check page (InternetIP).
 * It is no copy of either: it runs as the HTTP proxy that JOneServer is pointed at with the JDK's
 * own settings, so each request carries the full address and the host tells the two apart.
 *
 *   java stubs/HttpStandIn.java [port]        (default port 8080, on 127.0.0.1)
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 -cp ... JOneServer
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class HttpStandIn {

	// caller's address -> "servername (players, gametype, version)"
	private static final Map<String, String> servers = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", HttpStandIn::handle);
		http.start();
		System.out.println("HTTP stand-in (masterserver list, IP check) as proxy on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
		String body;
		if (host != null && host.startsWith("masterserver")) {
			body = masterserver(caller, query(uri.getRawQuery())) + "\n";
		} else {
			body = "<html><head><title>Current IP Check</title></head><body>Current IP Address: " + caller + "</body></html>\n";
		}
		System.out.println(caller + " " + uri + " -> " + body.trim());
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static synchronized String masterserver(String caller, Map<String, String> q) {
		String mode = q.getOrDefault("mode", "");
		String entry = q.get("servername") + " (" + q.get("player") + " players, gametype " + q.get("gametype") + ", version " + q.get("version") + ")";
		String done;
		if (mode.equals("addserver")) {
			servers.put(caller, entry);
			done = "added " + entry;
		} else if (mode.equals("serverheartbeat")) {
			done = (servers.put(caller, entry) == null ? "added " : "refreshed ") + entry;
		} else if (mode.equals("removeserver")) {
			done = servers.remove(caller) == null ? "not listed" : "removed";
		} else {
			done = "unknown mode '" + mode + "'";
		}
		return done + "; " + servers.size() + " server(s) listed";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}
}
