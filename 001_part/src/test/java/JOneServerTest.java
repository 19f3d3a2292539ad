/*
 * Drives the server's login, chat and admin commands from socket clients, each test on a fresh
 * server started in text mode with the config that TestClient writes. A client sends a version
 * line (106) and then its nick (102). The server answers with its protocol version, a join line
 * and the nick list, or with a refusal followed by a 600 line. Admin commands work only after
 * /auth with the configured password, and they write their changes to the ini file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JOneServerTest {

	private JOneServer server;
	private TestClient alice, bob;

	@Before
	public void setUp() throws Exception {
		server = TestClient.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestClient.stopServer(server, alice, bob);
	}

	@Test
	public void loginAnswersVersionJoinAndNickList() throws Exception {
		alice = new TestClient("alice");
		alice.send("106 2.112?JOne test");
		assertEquals("110 2.1", alice.expect("110 "));
		alice.send("102 alice");
		assertEquals("109 alice", alice.expect("109 "));
		// A client that has just logged in is listed with its ready flag false.
		assertEquals("103 alice+false", alice.expect("103 "));
	}

	@Test
	public void loginRefusesUsedOrShortNickAndOldClient() throws Exception {
		alice = TestClient.login("alice");
		// A nick already in use and a two-letter nick are both refused with 113 and then 600.
		for (String nick : new String[] { "alice", "al" }) {
			TestClient c = new TestClient(nick);
			c.send("106 2.112?JOne test");
			c.expect("110 ");
			c.send("102 " + nick);
			c.expect("113 ");
			c.expect("600");
			c.close();
		}
		bob = new TestClient("bob");
		// A version below the server's gets 112 with the server's version instead of 110.
		bob.send("106 2.0?JOne old");
		assertEquals("112 2.1", bob.expect("112 "));
		bob.expect("600");
	}

	@Test
	public void chatAndMeReachOtherClient() throws Exception {
		alice = TestClient.login("alice");
		bob = TestClient.login("bob");
		alice.chat("hello bob");
		assertEquals("101 alice?hello bob", bob.expect("101 "));
		alice.chat("/me waves");
		assertEquals("108 alice?waves", bob.expect("108 "));
	}

	@Test
	public void helpAndUnknownCommand() throws Exception {
		alice = TestClient.login("alice");
		alice.chat("/help");
		assertTrue(alice.expect("100 ").contains("/showcurrentrules"));
		alice.chat("/dance");
		assertEquals("100 Unknown command /dance. Try /help!", alice.expect("100 "));
	}

	@Test
	public void adminCommandsNeedAuthAndChangeTheConfig() throws Exception {
		alice = TestClient.login("alice");
		alice.chat("/setrule cumulate");
		assertEquals("100 You must use the /auth command before!", alice.expect("100 "));
		alice.chat("/auth wrong");
		assertEquals("100 Password wrong!", alice.expect("100 "));
		alice.chat("/auth secret");
		assertEquals("100 Auth successfully!", alice.expect("100 "));

		alice.chat("/setrule cumulate");
		assertEquals("100 Game rules changed for next game round!", alice.expect("100 "));
		alice.chat("/showrules");
		alice.expect("100 Following rules");
		assertEquals("100 Allow to cumulate 2+ or 4+ cards!", alice.expect("100 "));

		alice.chat("/servername New Name");
		assertEquals("100 Server name successfully changed!", alice.expect("100 "));
		alice.chat("/welcomemsg Hello§Have fun");
		assertEquals("100 Welcome message successfully changed!", alice.expect("100 "));
		Properties ini = new Properties();
		// Read as ISO-8859-1, the charset Properties.load uses for streams, so the § in the
		// welcome message compares equal.
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(TestClient.INI), "ISO-8859-1")) {
			ini.load(r);
		}
		assertEquals("New Name", ini.getProperty("ServerName"));
		assertEquals("Hello§Have fun", ini.getProperty("WelcomeMessage"));
		// Cumulate is stored as the GameRules value 2, the same bit the client tests for it.
		assertEquals("2", ini.getProperty("GameRules"));

		// After the reload, the name and message are read back from the file.
		alice.chat("/reloadcfg");
		assertEquals("100 Config file reloaded!", alice.expect("100 "));
		alice.chat("/servername");
		assertEquals("100 Current Servername: New Name", alice.expect("100 "));
		alice.chat("/welcomemsg");
		assertEquals("115 Hello§Have fun", alice.expect("115 "));
	}

	@Test
	public void kickTellsAllAndDropsTheKicked() throws Exception {
		alice = TestClient.login("alice");
		bob = TestClient.login("bob");
		alice.chat("/auth secret");
		alice.expect("100 Auth successfully!");
		alice.chat("/kick bob");
		// The kick line reaches every client, the kicker included, before the kicked client gets
		// 600.
		assertEquals("601 kickbob", alice.expect("601 "));
		assertEquals("100 Kick user request for nick \"bob\" sent!", alice.expect("100 "));
		bob.expect("601 kickbob");
		bob.expect("600");
	}
}
