/*
 * Sets up a local socket as an HTTP proxy through the http.proxyHost and http.proxyPort
 * properties, and checks that each getInternetIP call fetches a fresh page. The first two pages
 * give their addresses in turn, and a third page without the text gives null. The page thread
 * answers three connections in order, and the properties are cleared in finally so later tests
 * connect directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The IP-check page reached through a proxy on this machine that answers a new page each time. */
public class InternetIPTest {

	@Test
	public void eachCallAnswersTheAddressItReadItselfAndNoneFromAPageWithout() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0)) {
			Thread page = new Thread(() -> {
				for (String text : new String[] { "Current IP Address: 10.0.0.1", "Current IP Address: 10.0.0.2", "Service unavailable" }) {
					try (Socket s = proxy.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Reads the request headers up to the blank line before answering.
						while (!request.readLine().isEmpty()) {
						}
						new PrintStream(s.getOutputStream(), true).print("HTTP/1.0 200 OK\r\nConnection: close\r\n\r\n<body>" + text + "</body>");
					} catch (Exception e) {
					}
				}
			});
			page.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(proxy.getLocalPort()));
			try {
				InternetIP iIP = new InternetIP();
				assertEquals("10.0.0.1", iIP.getInternetIP());
				assertEquals("10.0.0.2", iIP.getInternetIP());
				assertNull(iIP.getInternetIP());
			} finally {
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
			}
		}
	}
}
