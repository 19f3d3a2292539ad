/*
 * Stand-in for the two outside HTTP servers that JOneServer calls and that cannot be had here:
 * the masterserver list (MASTERSERVER in JOneServer) and the IP-check page (InternetIP).
 * It is no copy of either: it runs as the HTTP proxy that JOneServer is pointed at with the JDK's
 * own settings, so each request carries the full address and the host tells the two apart.
 *
 *   java stubs/HttpStandIn.java [port]        (default port 8080, on 127.0.0.1)
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 -cp ... JOneServer
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
		ServerSocket listen = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("HTTP stand-in (masterserver list, IP check) as proxy on 127.0.0.1:" + port);
		while (true) {
			Socket client = listen.accept();
			new Thread(() -> handle(client)).start();
		}
	}

	// one request a connection: "GET http://host/path?query HTTP/1.1", then the headers
	private static void handle(Socket client) {
		try (Socket s = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			String host = null;
			String header;
			while ((header = in.readLine()) != null && header.length() > 0) {
				if (header.toLowerCase().startsWith("host:")) {
					host = header.substring(5).trim();
				}
			}
			URI uri = new URI(request[1]);
			if (uri.getHost() != null) {
				host = uri.getHost();
			}
			String caller = s.getInetAddress().getHostAddress();
			String body;
			if (host != null && host.startsWith("masterserver")) {
				body = masterserver(caller, query(uri.getRawQuery())) + "\n";
			} else {
				body = "<html><head><title>Current IP Check</title></head><body>Current IP Address: " + caller + "</body></html>\n";
			}
			System.out.println(caller + " " + uri + " -> " + body.trim());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			System.out.println("Bad request: " + e);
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
