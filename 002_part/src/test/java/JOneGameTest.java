/*
 * Drives the card game of a logged-in JOne window through the FakeServer socket. Each test sends
 * the server's numbered lines and then polls Swing state until the window shows the effect, or
 * reads the line the client sent back. setUp starts every test with alice logged in and a
 * seven-card hand dealt. tearDown closes the sockets and the window so the next test can bind the
 * port again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The card game in the client window, against the test's server side. */
public class JOneGameTest {

	private FakeServer server;
	private JOne jone;

	@Before
	public void setUp() throws Exception {
		server = new FakeServer();
		jone = server.login("alice");
		// red 5 on top; in hand red 1, 2, 3, colour choice, draw four, blue 5, blue skip
		server.send("200 alice?5?0?1?2?3?56?57?33?40");
		// The hand panel's component count shows that the deal arrived: the seven hand cards named
		// above become seven components.
		FakeServer.waitFor("round started", () -> jone.pHand.getComponentCount() == 7);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		jone.frame.dispose();
	}

	/**
	 * Both alice and bob are listed with 7 cards, which is what the later '> bob (7 cards)' check
	 * matches.
	 */
	private void status(String current) {
		server.send("206 " + current + "?0?true?93?alice?7?bob?7");
	}

	/**
	 * Returns null once that card has left the hand; every hand component is cast to JButton.
	 */
	private JButton card(int card) {
		for (Component c : jone.pHand.getComponents()) {
			if (((JButton) c).getActionCommand().equals(Integer.toString(card))) {
				return (JButton) c;
			}
		}
		return null;
	}

	private void onTurn() throws Exception {
		status("alice");
		FakeServer.waitFor("on turn", () -> jone.bDraw.isEnabled());
	}

	@Test
	public void roundStartShowsHandAndTopCardAndHandIsOnOnlyOnOurTurn() throws Exception {
		assertEquals("5", jone.lTopCard.getText());
		assertEquals("skip", card(40).getText());
		assertEquals("+4", card(57).getText());
		status("bob");
		FakeServer.waitFor("bob on turn", () -> jone.players.contains("> bob (7 cards)"));
		// updateGameStatus lists the players before it rebuilds the hand: wait until it is done
		synchronized (jone) {
		}
		assertTrue(jone.lStatus.getText().contains("bob"));
		assertFalse(card(1).isEnabled());
		assertFalse(jone.bDraw.isEnabled());
		onTurn();
		assertTrue(card(1).isEnabled());
	}

	@Test
	public void playSendsTheCardWhichLeavesTheHandOnlyWhenPlayed() throws Exception {
		onTurn();
		FakeServer.click(card(1));
		assertEquals("201 alice?1", server.expect("201 "));
		// The card stays in the hand after the client sends it. Only the server's answer with 2000
		// removes it, taking the count from 7 to 6 and putting 1 on the top card.
		assertEquals(7, jone.pHand.getComponentCount());
		server.send("201 alice?2000?1");
		FakeServer.waitFor("card played", () -> jone.pHand.getComponentCount() == 6);
		assertEquals("1", jone.lTopCard.getText());
	}

	@Test
	public void colourWishSendsCardPlusOffset() throws Exception {
		onTurn();
		// The click is queued with invokeLater, not invokeAndWait, so the test thread is free to
		// poll for the colour question while the click is still being handled.
		SwingUtilities.invokeLater(() -> card(56).doClick());
		FakeServer.waitFor("colour question", () -> findButton("blue") != null);
		SwingUtilities.invokeAndWait(() -> findButton("blue").doClick());
		// Choosing blue sends the card plus 41: 56 + 41 = 97, and the server's echo of 97 takes
		// card 56 out of the hand.
		assertEquals("201 alice?" + (56 + 41), server.expect("201 "));
		server.send("201 alice?2000?97");
		FakeServer.waitFor("card played", () -> card(56) == null && card(33) != null);
		// Card 33, blue in the deal comment, now shares the top card's background.
		assertEquals(jone.lTopCard.getBackground(), card(33).getBackground());
	}

	/**
	 * Only the first showing JDialog is searched, depth first; null while no dialog shows.
	 */
	private JButton findButton(String text) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				return findButton(((JDialog) w).getContentPane(), text);
			}
		}
		return null;
	}

	private JButton findButton(java.awt.Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				return (JButton) c;
			}
			if (c instanceof java.awt.Container) {
				JButton b = findButton((java.awt.Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void drawSendsBackOfPileAndTheDrawnCardJoinsTheHand() throws Exception {
		onTurn();
		FakeServer.click(jone.bDraw);
		// Drawing sends 59 and turns the draw button off. The server's 2001 answer brings card 44
		// into the hand, and the 202 that follows turns drawing on again.
		assertEquals("201 alice?59", server.expect("201 "));
		assertFalse(jone.bDraw.isEnabled());
		server.send("201 alice?2001?44");
		FakeServer.waitFor("card drawn", () -> card(44) != null);
		server.send("202 ");
		FakeServer.waitFor("draw on again", () -> jone.bDraw.isEnabled());
	}

	@Test
	public void wonRoundFillsScoreboardAndResetEmptiesIt() throws Exception {
		server.send("205 bob?alice+7+97+97+1+0?bob+0+0+0+1+1");
		FakeServer.waitFor("scoreboard", () -> jone.scores.getRowCount() == 2);
		assertTrue(jone.cpLog.getText().contains("bob won the round!"));
		// Row 0 belongs to alice, the first entry after the winner, and its column 3 reads 97. The
		// hand is emptied when the round ends.
		assertEquals("97", jone.scores.getValueAt(0, 3));
		assertEquals(0, jone.pHand.getComponentCount());
		server.send("203 bob");
		FakeServer.waitFor("scoreboard reset", () -> jone.scores.getRowCount() == 0);
	}

	@Test
	public void roundEndListsItsPlayersAndWatchersNoneReady() throws Exception {
		server.send("103 carol+false");
		status("bob");
		server.send("205 bob?alice+7+97+97+1+0?bob+0+0+0+1+1");
		// carol comes only from the earlier 103 list and bob only from the status, yet the round
		// end lists all three without a ready mark.
		FakeServer.waitFor("everyone listed", () -> jone.players.toString().equals("[alice, bob, carol]"));
	}

	@Test
	public void roundEndClearsTheReadyFlagsOfTheListBeforeIt() throws Exception {
		// the last list came before the round began
		server.send("103 alice+true?bob+false");
		server.send("205 bob?alice+7+97+97+1+0?bob+0+0+0+1+1");
		// alice was marked ready before the round; afterwards each name appears once and neither
		// carries '(ready)'.
		FakeServer.waitFor("flags cleared, no one twice", () -> jone.players.toString().equals("[alice, bob]"));
	}

	@Test
	public void statusWithANonNumericFieldClosesGameAndConnection() throws Exception {
		server.send("206 bob?x?true?93");
		FakeServer.waitFor("game closed", () -> jone.bConnect.getText().equals("Connect"));
		// Reading to end of stream shows the client closed its socket. Otherwise readLine throws
		// after the one-second socket timeout and the test fails.
		while (server.in.readLine() != null) {
		}
	}

	@Test
	public void spectatorHandStaysOff() throws Exception {
		// After 120 the client is a watcher: even with alice on turn, the hand stays empty and
		// drawing stays off.
		server.send("120 ");
		status("alice");
		FakeServer.waitFor("status", () -> jone.lStatus.getText().contains("alice"));
		assertEquals(0, jone.pHand.getComponentCount());
		assertFalse(jone.bDraw.isEnabled());
	}
}
