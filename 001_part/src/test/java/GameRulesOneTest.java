/*
 * Plays rounds between socket clients on a real server started in text mode and checks the card
 * rules through the server's game status and the card count of the player on turn. startRound logs
 * the clients in and readies them one by one; status() splits the status line into fields, field 0
 * naming the player on turn. play first gives that player's Connection the card, then calls
 * handlePlayerAction, and counts the move as accepted when the hand shrinks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A round between clients on sockets; the moves go through JOneServer.handlePlayerAction as the
 * client's Connection hands them on, with the card first handed to the player on turn.
 */
public class GameRulesOneTest {

	private JOneServer server;
	private TestClient[] clients = new TestClient[0];

	@Before
	public void setUp() throws Exception {
		server = TestClient.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestClient.stopServer(server, clients);
	}

	private void startRound(String... nicks) throws Exception {
		clients = new TestClient[nicks.length];
		for (int i = 0; i < nicks.length; i++) {
			clients[i] = TestClient.login(nicks[i]);
		}
		// one at a time, each until the server lists it ready: two ready checks at once can deal
		// the round twice
		for (int i = 0; i < clients.length; i++) {
			clients[i].send("207 ");
			// The last client is not waited on; the status poll below instead waits up to 50 × 100
			// ms for the round to start.
			while (i < clients.length - 1 && !clients[i].expect("103 ").contains(clients[i].nick + "+true")) {
			}
		}
		for (int i = 0; i < 50 && server.getGameStatus() == null; i++) {
			Thread.sleep(100);
		}
	}

	private String[] status() {
		// Drops the three-digit code and its space, then splits the rest on "?".
		return server.getGameStatus().substring(4).split("\\?");
	}

	private String onTurn() {
		return status()[0];
	}

	private boolean play(int card) {
		return play(card, card);
	}

	/** Hands held to the player on turn and plays sent; true if the card left his hand. */
	private boolean play(int held, int sent) {
		Connection c = server.getConnectionFromNick(onTurn());
		c.addCard(held);
		int before = c.getCardCount();
		server.handlePlayerAction(c, sent);
		// A refused move leaves the added card in the hand, so the count stays the same and false
		// is returned.
		return c.getCardCount() < before;
	}

	@Test
	public void roundDealsSevenCardsAndDrawGivesACard() throws Exception {
		startRound("alice", "bob");
		// Each 200 line holds three fields and then the seven dealt cards, hence 3 + 7 here and
		// subList(3, 10) below.
		String[] start = { clients[0].expect("200 alice?"), clients[1].expect("200 bob?") };
		String current = clients[0].expect("206 ").substring(4).split("\\?")[0];
		int p = current.equals("alice") ? 0 : 1;
		List<String> hand = Arrays.asList(start[p].split("\\?"));
		assertEquals(3 + 7, hand.size());

		// Sends the lowest card number not held before drawing; the count of 8 afterwards shows
		// that this move took nothing from the hand.
		int notHeld = 0;
		while (hand.subList(3, 10).contains(Integer.toString(notHeld))) {
			notHeld++;
		}
		clients[p].send("201 " + current + "?" + notHeld);
		clients[p].send("201 " + current + "?59");
		assertTrue(clients[p].expect("201 ").startsWith("201 " + current + "?2001?"));
		clients[1 - p].expect("104 " + current + "?2001");
		assertEquals(8, server.getConnectionFromNick(current).getCardCount());
	}

	@Test
	public void colourFaceAndWishRules() throws Exception {
		startRound("alice", "bob");
		// In the client's numbering (colour card / 14, face card % 14), 56 + 13 is a colour choice
		// wishing red and 56 + 55 one wishing green, 33 is blue 5, 35 is blue 7 matching the face
		// of red 7, and 44 is green 2.
		assertTrue("wild on anything", play(56, 56 + 13));
		assertFalse("no wild on a colour wish", play(56, 56 + 55));
		assertFalse("only the wished colour", play(33));
		assertTrue(play(5));
		assertTrue("same colour", play(7));
		assertTrue("same face", play(35));
		assertFalse(play(44));
	}

	@Test
	public void skipAndReverseWithThreePlayers() throws Exception {
		startRound("alice", "bob", "carol");
		List<String> order = Arrays.asList("alice", "bob", "carol");
		play(56, 69);
		int i = order.indexOf(onTurn());
		Connection c = server.getConnectionFromNick(onTurn());
		// Strips every 11 the player holds, so the reverse sent next is a card not held.
		while (c.removeCard(11)) {
		}
		server.handlePlayerAction(c, 11);
		assertTrue(play(5));
		assertEquals("refused reverse cards turn nothing", order.get((i + 1) % 3), onTurn());

		i = order.indexOf(onTurn());
		assertTrue(play(12));
		// With three players, a skip and a reverse both move the turn to i + 2 modulo 3: the skip
		// passes one player, and the reverse turns back to the player before.
		assertEquals(order.get((i + 2) % 3), onTurn());
		i = order.indexOf(onTurn());
		assertTrue(play(11));
		assertEquals(order.get((i + 2) % 3), onTurn());
		assertEquals("false", status()[2]);
	}

	@Test
	public void skipAndReverseWithTwoPlayersKeepTheTurn() throws Exception {
		startRound("alice", "bob");
		play(56, 69);
		String player = onTurn();
		assertTrue(play(11));
		assertEquals(player, onTurn());
		assertTrue(play(12));
		assertEquals(player, onTurn());
	}

	@Test
	public void drawCardsStackOnlyUnderCumulate() throws Exception {
		startRound("alice", "bob");
		play(56, 69);
		assertTrue(play(10));
		// The second field counts the cards to draw; without cumulate, a yellow +2 (24) is refused
		// on it.
		assertEquals("2", status()[1]);
		assertFalse(play(24));
	}

	@Test
	public void cumulateStacksEqualDrawCards() throws Exception {
		server.setGameRule("cumulate");
		startRound("alice", "bob");
		play(56, 69);
		assertTrue(play(10));
		assertTrue(play(24));
		assertEquals("4", status()[1]);
		assertFalse("a four is no two", play(57, 70));
	}

	@Test
	public void showCurrentRulesTellsTheRulesOfTheRound() throws Exception {
		server.setGameRule("cumulate");
		startRound("alice", "bob");
		// Removed after the deal, so /showcurrentrules reports the running round's rules and
		// /showrules the configured ones.
		server.removeGameRule("cumulate");
		clients[0].chat("/showcurrentrules");
		clients[0].expect("100 Following rules");
		assertEquals("100 Allow to cumulate 2+ or 4+ cards!", clients[0].expect("100 "));
		clients[0].chat("/showrules");
		clients[0].expect("100 Following rules");
		assertEquals("100 No rules activated!", clients[0].expect("100 "));
	}

	@Test
	public void emptyHandWinsAndCountsTheOthersPoints() throws Exception {
		startRound("alice", "bob");
		play(56, 69);
		String winner = onTurn();
		String loser = winner.equals("alice") ? "bob" : "alice";
		Connection l = server.getConnectionFromNick(loser);
		// Empties both hands and gives the loser 7, 40 and 57, so the winner's single 7 ends the
		// round with known cards left.
		l.doLastRoundReset();
		l.addCard(7);
		l.addCard(40);
		l.addCard(57);
		server.getConnectionFromNick(winner).doLastRoundReset();
		assertTrue(play(7));
		String won = clients[0].expect("205 ");
		assertTrue(won, won.startsWith("205 " + winner + "?"));
		// Entries read nick, cards, round points, total points, rounds and rounds won.
		assertTrue(won, won.contains(loser + "+3+97+97+1+0"));
		assertTrue(won, won.contains(winner + "+0+0+0+1+1"));
	}
}
