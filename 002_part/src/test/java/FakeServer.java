import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * The server's side of one client connection on port 5866, answered line by line by the test,
 * and a JOne client window logged in to it.
 */
class FakeServer {

	final ServerSocket listen;
	Socket socket;
	BufferedReader in;
	PrintStream out;

	FakeServer() throws Exception {
		listen = new ServerSocket(Connection.PORT);
		// The accept waits at most 5 seconds, so a client that never connects fails the test
		// instead of hanging it.
		listen.setSoTimeout(5000);
	}

	void accept() throws Exception {
		socket = listen.accept();
		// The 1-second read timeout lets expect check its deadline between lines. The timeout is
		// caught there and reading goes on.
		socket.setSoTimeout(1000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
	}

	void send(String line) {
		out.println(line);
	}

	/** Reads lines until one starts with prefix and returns it; fails after the given seconds. */
	String expect(String prefix, int seconds) throws Exception {
		// For example, expect(prefix, 25) gives up after 25000 ms. Lines that come before the
		// match are dropped.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			try {
				String line = in.readLine();
				// Null means the client closed the connection, so no later line can match.
				if (line == null) {
					break;
				}
				if (line.startsWith(prefix)) {
					return line;
				}
			} catch (SocketTimeoutException e) {
			}
		}
		fail("the client sent no line starting with '" + prefix + "'");
		// fail throws, so this return is never reached.
		return null;
	}

	String expect(String prefix) throws Exception {
		return expect(prefix, 5);
	}

	void close() throws Exception {
		if (socket != null) {
			socket.close();
		}
		listen.close();
		// Login writes JOne.ini, and deleting it keeps one test's host history out of the next.
		new File("JOne.ini").delete();
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// This polls up to 50 times, 100 ms apart, about 5 seconds in all. The last check decides
		// the assertion.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	static void click(javax.swing.AbstractButton button) throws Exception {
		// invokeAndWait runs the click on the event thread and returns after its listeners have
		// finished.
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}

	/** Opens a client window and connects it with the given nick. */
	static JOne connect(String nick) throws Exception {
		JOne jone = new JOne();
		jone.cbHost.setSelectedItem("127.0.0.1");
		jone.tfNick.setText(nick);
		click(jone.bConnect);
		return jone;
	}

	/** Answers the client's login as the server does, up to its own join. */
	JOne login(String nick) throws Exception {
		JOne jone = connect(nick);
		// The listening socket already exists, so the client's connect from the click waits in its
		// queue until it is accepted here.
		accept();
		expect("106 2.112?");
		send("110 2.1");
		expect("102 " + nick);
		send("109 " + nick);
		// An enabled chat field is taken as the sign that the login has finished.
		waitFor("connected", () -> jone.tfChat.isEnabled());
		return jone;
	}
}
