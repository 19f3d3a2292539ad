/*
 * Checks the client's connection life cycle against the FakeServer: login, the saved host history,
 * player lists, chat, ping, keep-alive, disconnect, and the refusals and failure a login can meet.
 * Each test answers the client's lines itself, and expect fails the test after five seconds if the
 * awaited line never comes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JOneTest {

	private FakeServer server;
	private JOne jone;

	@Before
	public void setUp() throws Exception {
		server = new FakeServer();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		// jone stays null when a test fails before its client window is opened.
		if (jone != null) {
			jone.frame.dispose();
		}
	}

	private boolean logged(String text) {
		return jone.cpLog.getText().contains(text);
	}

	@Test
	public void loginShowsConnectedStateSavesHostAndListsPlayers() throws Exception {
		jone = server.login("alice");
		assertTrue(jone.frame.getTitle().contains("127.0.0.1"));
		assertTrue(!jone.cbHost.isEnabled());
		Properties ini = new Properties();
		// Login saved the host to JOne.ini under IPHistory; FakeServer.close deletes the file
		// after each test.
		try (FileInputStream fis = new FileInputStream("JOne.ini")) {
			ini.load(fis);
		}
		assertEquals("127.0.0.1", ini.getProperty("IPHistory"));

		server.send("103 alice+false?bob+true");
		FakeServer.waitFor("player list", () -> jone.players.contains("bob (ready)") && jone.players.contains("alice"));
	}

	@Test
	public void disconnectAnsweredByTheServerEndsClosed() throws Exception {
		jone = server.login("alice");
		// While connected, the same button disconnects: the client sends 600, and the server's 600
		// reply must lead to the 'closed' message, not the 'lost' one.
		FakeServer.click(jone.bConnect);
		server.expect("600");
		server.send("600");
		FakeServer.waitFor("closed", () -> logged("Connection to server closed!"));
		assertFalse(logged("Connection to server lost!"));
		assertTrue(jone.cbHost.isEnabled());
	}

	@Test
	public void chatGoesOutAndComesIn() throws Exception {
		jone = server.login("alice");
		jone.tfChat.setText("hello all");
		jone.tfChat.postActionEvent();
		assertEquals("101 alice?hello all", server.expect("101 "));
		server.send("101 bob?hi alice");
		FakeServer.waitFor("chat line", () -> logged("bob: hi alice"));
	}

	@Test
	public void pingGoesThereAndBack() throws Exception {
		jone = server.login("alice");
		jone.tfChat.setText("/ping");
		jone.tfChat.postActionEvent();
		server.expect("105 ");
		server.send("105 ");
		FakeServer.waitFor("ping answer", () -> logged("Ping back after"));
	}

	@Test
	public void keepAliveSendsAutoping() throws Exception {
		jone = server.login("alice");
		// The test sends nothing here; the client must send 121 on its own within 25 seconds.
		server.expect("121 ", 25);
	}

	@Test
	public void refusedNickIsLoggedAndFocused() throws Exception {
		jone = FakeServer.connect("al");
		server.accept();
		server.expect("106 ");
		server.send("110 2.1");
		server.expect("102 al");
		// 113 refuses the nick and 600 ends the session; afterwards the refused nick is left
		// selected in its field.
		server.send("113 ");
		server.send("600");
		FakeServer.waitFor("nick refused", () -> logged("Your nickname is already in use or not allowed!") && jone.bConnect.getText().equals("Connect"));
		assertEquals("al", jone.tfNick.getSelectedText());
	}

	@Test
	public void fullServerIsLogged() throws Exception {
		jone = FakeServer.connect("alice");
		server.accept();
		server.expect("106 ");
		// 114 answers the version line in place of 110.
		server.send("114 ");
		server.send("600");
		FakeServer.waitFor("server full", () -> logged("Server is full!"));
	}

	@Test
	public void noServerIsLoggedAndLeavesUnconnected() throws Exception {
		// Closing first leaves no listener on the port, so the connect fails and the window must
		// stay ready to connect again.
		server.close();
		jone = FakeServer.connect("alice");
		FakeServer.waitFor("error", () -> logged("Could not connect to 127.0.0.1:5866"));
		assertTrue(jone.cbHost.isEnabled());
		assertEquals("Connect", jone.bConnect.getText());
	}
}
