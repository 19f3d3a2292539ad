import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A client that speaks the protocol over a plain socket, and the start and stop of a real
 * JOneServer in text mode for the tests.
 */
class TestClient {

	static final String INI = "JOneServer.ini";

	final String nick;
	final Socket socket;
	final BufferedReader in;
	final PrintStream out;

	/** Connects and sends the version line only. */
	TestClient(String nick) throws Exception {
		this.nick = nick;
		socket = new Socket("127.0.0.1", JOneServer.PORT);
		// Reads give up after 5 s, so expect cannot hang.
		socket.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
	}

	/** Connects and logs in as a client does. */
	static TestClient login(String nick) throws Exception {
		TestClient c = new TestClient(nick);
		c.send("106 2.112?JOne test");
		c.expect("110 2.1");
		c.send("102 " + nick);
		c.expect("109 " + nick);
		return c;
	}

	void send(String line) {
		out.println(line);
	}

	void chat(String text) {
		send("101 " + nick + "?" + text);
	}

	/** Reads lines until one starts with prefix and returns it; fails after five seconds. */
	String expect(String prefix) throws Exception {
		// The deadline is checked only between lines. One read can still wait the socket's 5 s, so
		// a failure may take about 10 s.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			String line;
			try {
				line = in.readLine();
			} catch (SocketTimeoutException e) {
				break;
			}
			// End of stream: the server closed the socket.
			if (line == null) {
				break;
			}
			// Lines with other prefixes are read and dropped.
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		fail(nick + " got no line starting with '" + prefix + "'");
		// Not reached, because fail throws.
		return null;
	}

	void close() {
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	/** Prepares the config: admin password "secret", no masterserver. */
	static void writeConfig() throws Exception {
		// Written to the working directory. Every test deletes it when done.
		FileWriter fw = new FileWriter(INI);
		// AuthKey holds the password XOR 10, as the server stores it
		fw.write("AuthKey=yoixo~\nServerName=Test Server\nUseMasterserver=false\nGameRules=0\n");
		fw.close();
	}

	/** Starts a server in text mode with the prepared config. */
	static JOneServer startServer() throws Exception {
		writeConfig();
		return new JOneServer(false, true, false);
	}

	/** Stops the server and waits until its port is free again. */
	static void stopServer(JOneServer server, TestClient... clients) throws Exception {
		for (TestClient c : clients) {
			if (c != null) {
				c.close();
			}
		}
		// Waits up to 5 s until the port can be bound again, so the next test's server can listen.
		// The probe socket is closed at once.
		server.goOffline();
		for (int i = 0; i < 50; i++) {
			try (ServerSocket probe = new ServerSocket(JOneServer.PORT)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		new File(INI).delete();
	}
}
