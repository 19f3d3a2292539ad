/*
 * Builds the player's window: a connect row, a table row with the top card and the draw, ready and
 * reset buttons, a status line, the hand as one button per card, a colour log, the player list and
 * the score table. connect starts a Connection, which calls the package-visible methods here as
 * the server's lines arrive. Those methods update the round state in the fields and then redraw
 * through showTopCard, refreshHand and updatePlayerList. A round is collected by setFirstCard,
 * setGameRules and setStartCards and begun by run, while actionPerformed turns every button, the
 * chat field and the ping timer into lines sent through the connection.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The player's client: a window that connects to a JOneServer, chats, lists the players and plays
 * the card game. Connection reads the server's lines and hands them on to the members here; the
 * card numbers are those of the server's GameRulesOne.
 */
public class JOne implements Runnable, ActionListener {

	/**
	 * Set by main from its first argument; it adds a log line at startup and prints stack traces
	 * of a failed config read.
	 */
	static boolean DEBUG = false;

	// config filename
	private final String CONFIG_FILE = "JOne.ini";
	/**
	 * saveIPHistory keeps at most this many hosts, newest first.
	 */
	private static final int MAX_HISTORY = 10;

	/**
	 * Card numbers below CHOOSECOLOR are coloured: the colour is card / 14 and the face is card %
	 * 14.
	 */
	static final int CHOOSECOLOR = 56;
	static final int DRAWFOUR = 57;
	/**
	 * Sent as the move card to ask for a drawn card.
	 */
	static final int BACK = 59;
	/**
	 * A colour wish is sent as CHOOSECOLOR or DRAWFOUR plus one of these, for red, yellow, blue
	 * and green in that order: 69 is a colour choice wishing red.
	 */
	static final int[] COLOR_WISH = { 13, 27, 41, 55 };
	/**
	 * Indexed by getCardColor's 0 to 3.
	 */
	private static final Color[] CARD_COLORS = { new Color(220, 40, 40), new Color(240, 210, 40), new Color(50, 90, 230), new Color(40, 170, 70) };

	// log styles
	final SimpleAttributeSet STYLE_CLIENTMSG = createStyle(Color.DARK_GRAY, false);
	final SimpleAttributeSet STYLE_ERRORMSG = createStyle(Color.RED, true);
	final SimpleAttributeSet STYLE_SERVERMSG = createStyle(Color.BLUE, false);
	final SimpleAttributeSet STYLE_CHATNAME = createStyle(new Color(0, 128, 0), true);
	final SimpleAttributeSet STYLE_CHATOWNNAME = createStyle(new Color(200, 100, 0), true);
	final SimpleAttributeSet STYLE_PLAYERJOINLEFT = createStyle(Color.MAGENTA.darker(), false);
	private final SimpleAttributeSet STYLE_TEXT = createStyle(Color.BLACK, false);

	// language objects
	private AppTranslation lang = loadLanguage();

	/**
	 * Null until the first connect, then replaced by each new connect.
	 */
	private Connection connection;
	private String host;
	private Vector<String> ipHistory = new Vector<String>();

	// keeps the server's 60 second autoping check satisfied
	private Timer pingTimer = new Timer(20000, this);

	// game state
	private int firstCard = -1;
	/**
	 * Bit 1 allows wrong cards and bit 2 allows cumulating, as run logs them.
	 */
	private long gameRules = 0;
	private Vector<Integer> startCards = new Vector<Integer>();
	private Vector<Integer> hand = new Vector<Integer>();
	/**
	 * A value below 0 means no card is on the table; showTopCard then blanks the label.
	 */
	private int topCard = -1;
	private String currentPlayer = "";
	private boolean spectator = false;
	/**
	 * True from a draw click until the next status, enableDrawCard or a new round. Meanwhile the
	 * draw button stays off, so a second draw is not sent.
	 */
	private boolean drawing = false;
	private Vector<String> spectatorNicks = new Vector<String>();
	/**
	 * playerNames and playerCardCounts are parallel: the count at index i belongs to the name at
	 * index i.
	 */
	private Vector<String> playerNames = new Vector<String>();
	private Vector<String> playerCardCounts = new Vector<String>();

	// GUI objects
	JFrame frame;
	JComboBox<String> cbHost;
	JTextField tfNick;
	JButton bConnect;
	ColorPane cpLog;
	JTextField tfChat;
	JLabel lTopCard;
	JPanel pHand;
	JButton bDraw;
	JToggleButton tbReady;
	JButton bResetScores;
	JLabel lStatus;
	DefaultListModel<String> players = new DefaultListModel<String>();
	DefaultTableModel scores;

	public JOne() {
		// Runs before the combo box is built, since the combo box lists ipHistory.
		loadConfig();
		frame = new JFrame("JOne");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			// Tells the server before EXIT_ON_CLOSE ends the program.
			public void windowClosing(WindowEvent e) {
				disconnect();
			}
		});

		cbHost = new JComboBox<String>(ipHistory);
		cbHost.setEditable(true);
		// Selects the most recent host, or localhost when there is no history.
		cbHost.setSelectedItem(ipHistory.isEmpty() ? "localhost" : ipHistory.firstElement());
		tfNick = new JTextField(12);
		bConnect = new JButton(lang.getTranslationString("Connect", "Connect"));
		bConnect.addActionListener(this);
		JPanel pConnect = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pConnect.add(new JLabel(lang.getTranslationString("Server", "Server")));
		pConnect.add(cbHost);
		pConnect.add(new JLabel(lang.getTranslationString("Nickname", "Nickname")));
		pConnect.add(tfNick);
		pConnect.add(bConnect);

		lTopCard = new JLabel(" ", JLabel.CENTER);
		lTopCard.setOpaque(true);
		lTopCard.setPreferredSize(new Dimension(70, 40));
		bDraw = new JButton(lang.getTranslationString("DrawCard", "Draw card"));
		bDraw.addActionListener(this);
		tbReady = new JToggleButton(lang.getTranslationString("Ready", "Ready"));
		tbReady.addActionListener(this);
		bResetScores = new JButton(lang.getTranslationString("ResetScores", "Reset scores"));
		bResetScores.addActionListener(this);
		JPanel pTable = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pTable.add(lTopCard);
		pTable.add(bDraw);
		pTable.add(tbReady);
		pTable.add(bResetScores);
		lStatus = new JLabel(" ");
		pHand = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JScrollPane spHand = new JScrollPane(pHand);
		spHand.setPreferredSize(new Dimension(600, 60));
		JPanel pGame = new JPanel(new BorderLayout());
		pGame.add(pTable, BorderLayout.NORTH);
		pGame.add(lStatus, BorderLayout.CENTER);
		pGame.add(spHand, BorderLayout.SOUTH);

		cpLog = new ColorPane();
		cpLog.setEditable(false);
		tfChat = new JTextField();
		tfChat.addActionListener(this);

		scores = new DefaultTableModel(new String[] { lang.getTranslationString("Player", "Player"), lang.getTranslationString("Cards", "Cards"), lang.getTranslationString("RoundPoints", "Round points"),
				lang.getTranslationString("TotalPoints", "Total points"), lang.getTranslationString("Rounds", "Rounds"), lang.getTranslationString("Won", "Won") }, 0);
		JPanel pSide = new JPanel(new GridLayout(2, 1));
		pSide.add(new JScrollPane(new JList<String>(players)));
		pSide.add(new JScrollPane(new JTable(scores)));
		pSide.setPreferredSize(new Dimension(330, 300));

		JPanel pRoot = (JPanel) frame.getContentPane();
		pRoot.setLayout(new BorderLayout());
		JPanel pTop = new JPanel(new BorderLayout());
		pTop.add(pConnect, BorderLayout.NORTH);
		pTop.add(pGame, BorderLayout.SOUTH);
		pRoot.add(pTop, BorderLayout.NORTH);
		pRoot.add(new JScrollPane(cpLog), BorderLayout.CENTER);
		pRoot.add(pSide, BorderLayout.EAST);
		pRoot.add(tfChat, BorderLayout.SOUTH);
		// Starts in the unconnected state, with the game controls disabled and the table blank.
		closeGame();
		addLogMessage(lang.getTranslationString("WelcomeTo", "Welcome to") + " JOne", STYLE_CLIENTMSG);
		if (DEBUG) {
			addLogMessage("Debug Mode activated!", STYLE_CLIENTMSG);
		}
		frame.setSize(1000, 600);
		frame.setVisible(true);
		tfNick.requestFocus();
	}

	private static SimpleAttributeSet createStyle(Color color, boolean bold) {
		SimpleAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, color);
		StyleConstants.setBold(style, bold);
		return style;
	}

	private AppTranslation loadLanguage() {
		AppTranslation tmp = new AppTranslation();
		tmp.setLanguageDirectory("Languages");
		tmp.setLanguageFilePrefix("JOne_");
		tmp.setLanguageFileSuffix(".lng");
		tmp.loadTranslation();
		return tmp;
	}

	// reads the host history, a space separated list in the config file
	private void loadConfig() {
		File checkConfig = new File(CONFIG_FILE);
		if (checkConfig.exists()) {
			Properties prop = new Properties();
			// A failed read leaves the properties empty, so the history stays empty.
			try (FileInputStream fis = new FileInputStream(checkConfig)) {
				prop.load(fis);
			} catch (Exception e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
			StringTokenizer st = new StringTokenizer(prop.getProperty("IPHistory", ""), " ", false);
			while (st.hasMoreTokens()) {
				ipHistory.addElement(st.nextToken());
			}
		}
	}

	// puts the connected host first in the history and saves it
	void saveIPHistory() {
		// Removing first keeps each host only once: with [a, b, c] and host b, the list becomes
		// [b, a, c]. An eleventh entry is then dropped from the end.
		ipHistory.removeElement(host);
		ipHistory.insertElementAt(host, 0);
		while (ipHistory.size() > MAX_HISTORY) {
			ipHistory.removeElementAt(MAX_HISTORY);
		}
		Properties prop = new Properties();
		prop.setProperty("IPHistory", String.join(" ", ipHistory));
		// Rewrites the whole file with only the IPHistory key.
		try (FileOutputStream fos = new FileOutputStream(CONFIG_FILE, false)) {
			prop.store(fos, "JOne");
		} catch (Exception e) {
			addLogMessage(lang.getTranslationString("CantSaveConfig", "Can't save config, please check write access!"), STYLE_ERRORMSG);
		}
	}

	String getLocalNickname() {
		return tfNick.getText();
	}

	private void connect() {
		// An empty selection gives an empty host, which is passed to Connection as it is.
		host = cbHost.getSelectedItem() == null ? "" : cbHost.getSelectedItem().toString().trim();
		// The button reads Disconnect as soon as the connection starts; closeGame sets it back.
		bConnect.setText(lang.getTranslationString("Disconnect", "Disconnect"));
		connection = new Connection(this, host, lang);
		connection.start();
	}

	// the server answers EXIT_GAME with EXIT_GAME, which ends the connection; one no longer online is closed here
	private void disconnect() {
		if (connection != null) {
			if (connection.isOnline()) {
				connection.send(Connection.EXIT_GAME, "");
			} else {
				connection.closeAndInterrupt();
			}
		}
	}

	// our own join: the connected state
	void createGameGUI() {
		// Needs connection to be set, so it is only valid after connect.
		frame.setTitle("JOne - " + connection.getIPAddress());
		cbHost.setEnabled(false);
		tfNick.setEnabled(false);
		tfChat.setEnabled(true);
		tbReady.setEnabled(true);
		bResetScores.setEnabled(true);
		tfChat.requestFocus();
	}

	// the connection ended or failed: back to the unconnected state
	synchronized void closeGame() {
		frame.setTitle("JOne");
		cbHost.setEnabled(true);
		tfNick.setEnabled(true);
		bConnect.setText(lang.getTranslationString("Connect", "Connect"));
		tfChat.setEnabled(false);
		tbReady.setSelected(false);
		tbReady.setEnabled(false);
		bResetScores.setEnabled(false);
		// Round state is cleared before the redraws below, so they show an empty table, hand and
		// list.
		hand.clear();
		topCard = -1;
		currentPlayer = "";
		spectator = false;
		spectatorNicks.clear();
		playerNames.clear();
		playerCardCounts.clear();
		lStatus.setText(" ");
		showTopCard();
		refreshHand();
		updatePlayerList();
	}

	void startPingTimer() {
		pingTimer.start();
	}

	void stopPingTimer() {
		pingTimer.stop();
	}

	void playConnectionSound() {
		Toolkit.getDefaultToolkit().beep();
	}

	void setFocusToNickname() {
		tfNick.requestFocus();
		tfNick.selectAll();
	}

	// log entry
	void addLogMessage(String text, AttributeSet style) {
		cpLog.append(text + "\n", style);
	}

	// log entry, the header on the same line as the text or on a line of its own
	void addLogMessage(String header, AttributeSet headerStyle, String text, AttributeSet textStyle, boolean sameLine) {
		cpLog.append(header + (sameLine ? ": " : "\n"), headerStyle);
		cpLog.append(text + "\n", textStyle);
	}

	// log entry from the server
	void addLogMessage(String header, String text, boolean sameLine) {
		addLogMessage(header, STYLE_SERVERMSG, text, STYLE_SERVERMSG, sameLine);
	}

	// log entry, a chat line "nick?text" when chat is set
	void addLogMessage(String text, boolean chat) {
		int pos = text.indexOf("?");
		// Splits at the first "?": "bob?hi there" logs bob as the header and "hi there" as the
		// text, in the own-name style when bob is our nick. Text without "?", or with chat off, is
		// logged plain.
		if (chat && pos != -1) {
			String nick = text.substring(0, pos);
			addLogMessage(nick, nick.equals(getLocalNickname()) ? STYLE_CHATOWNNAME : STYLE_CHATNAME, text.substring(pos + 1), STYLE_TEXT, true);
		} else {
			addLogMessage(text, STYLE_TEXT);
		}
	}

	void addGameMoveLogMessage(String move) {
		// The move must contain "?", because the name is taken from the part before it.
		addLogMessage(lang.getTranslationString("PlayerTookCard", "%1 took a card.", move.substring(0, move.indexOf("?"))), STYLE_CLIENTMSG);
	}

	// the players not in a round, entries "nick+true|false" with their ready flag
	synchronized void setSpectatorNickList(Vector<String> list) {
		// Keeps the given vector itself rather than a copy.
		spectatorNicks = list;
		updatePlayerList();
	}

	synchronized void updatePlayerList() {
		players.clear();
		for (int i = 0; i < playerNames.size(); i++) {
			String name = playerNames.elementAt(i);
			// Round players come first, the one on turn marked "> ", each with a card count.
			players.addElement((name.equals(currentPlayer) ? "> " : "") + name + " (" + lang.getTranslationString("CardCount", "%1 cards", playerCardCounts.elementAt(i)) + ")");
		}
		for (int i = 0; i < spectatorNicks.size(); i++) {
			String entry = spectatorNicks.elementAt(i);
			// The flag follows the last "+": "bob+true" shows as "bob (ready)". An entry without
			// "+" is shown as it stands.
			int pos = entry.lastIndexOf("+");
			if (pos == -1) {
				players.addElement(entry);
			} else if (!playerNames.contains(entry.substring(0, pos))) {
				// a list received before the round began still names its players
				players.addElement(entry.substring(0, pos) + (entry.substring(pos + 1).equals("true") ? " (" + lang.getTranslationString("IsReady", "ready") + ")" : ""));
			}
		}
	}

	// ********** card game

	void setFirstCard(int card) {
		firstCard = card;
		// Starts collecting a new round, so it must come before the setStartCards calls for that
		// round.
		startCards.clear();
	}

	void setGameRules(long rules) {
		gameRules = rules;
	}

	void setStartCards(int card) {
		startCards.addElement(card);
	}

	// begins the round collected by setFirstCard, setGameRules and setStartCards
	public synchronized void run() {
		// The hand becomes a fresh copy of the collected cards, and the ready toggle is cleared.
		hand = new Vector<Integer>(startCards);
		topCard = firstCard;
		spectator = false;
		drawing = false;
		tbReady.setSelected(false);
		addLogMessage(lang.getTranslationString("NewRound", "A new round begins!"), STYLE_CLIENTMSG);
		if ((gameRules & 1L) == 1L) {
			addLogMessage(lang.getTranslationString("AcceptAllCards", "Allow to cheat with wrong cards!"), STYLE_CLIENTMSG);
		}
		if ((gameRules & 2L) == 2L) {
			addLogMessage(lang.getTranslationString("CumulateCards", "Allow to cumulate 2+ or 4+ cards!"), STYLE_CLIENTMSG);
		}
		// Rules with only other bits set log no rule line at all.
		if (gameRules == 0) {
			addLogMessage(lang.getTranslationString("NoRules", "No rules activated!"), STYLE_CLIENTMSG);
		}
		showTopCard();
		refreshHand();
	}

	// 0 to 3 for the wished colour of a card with a colour wish, else -1
	private static int getColorWish(int card) {
		for (int i = 0; i < COLOR_WISH.length; i++) {
			// A wish adds 13, 27, 41 or 55: 69 − 13 = 56 gives 0 (red), and 98 − 41 = 57 gives 2
			// (blue). Any card below 69 gives -1.
			if ((card - COLOR_WISH[i] == CHOOSECOLOR) || (card - COLOR_WISH[i] == DRAWFOUR)) {
				return i;
			}
		}
		return -1;
	}

	// the card without its colour wish
	private static int getRealCard(int card) {
		int wish = getColorWish(card);
		// For example, 70 becomes 57, the plain draw four.
		return wish == -1 ? card : card - COLOR_WISH[wish];
	}

	// 0 to 3 for red, yellow, blue, green (a wish counts), -1 for a card without colour
	private static int getCardColor(int card) {
		if (card < CHOOSECOLOR) {
			// For example, 35 / 14 = 2, which is blue; 56, 57 and 59 without a wish give -1.
			return card / 14;
		}
		return getColorWish(card);
	}

	private String getCardFace(int card) {
		int real = getRealCard(card);
		if (real == CHOOSECOLOR) {
			return lang.getTranslationString("ChooseColor", "colour");
		} else if (real == DRAWFOUR) {
			return "+4";
		}
		// Coloured faces are card % 14: 24 gives 10, shown as +2, and 35 gives 7.
		switch (real % 14) {
		case 10:
			return "+2";
		case 11:
			return lang.getTranslationString("Reverse", "reverse");
		case 12:
			return lang.getTranslationString("Skip", "skip");
		default:
			return Integer.toString(real % 14);
		}
	}

	private String getColorName(int color) {
		String[][] names = { { "Red", "red" }, { "Yellow", "yellow" }, { "Blue", "blue" }, { "Green", "green" } };
		// color must be 0 to 3; getCardName checks for -1 before calling.
		return lang.getTranslationString(names[color][0], names[color][1]);
	}

	private String getCardName(int card) {
		int color = getCardColor(card);
		return color == -1 ? getCardFace(card) : getColorName(color) + " " + getCardFace(card);
	}

	// colour as background, face as text
	private void paintCard(JComponent c, int card) {
		int color = getCardColor(card);
		c.setBackground(color == -1 ? Color.BLACK : CARD_COLORS[color]);
		// White text on black and on blue, black text on red, yellow and green.
		c.setForeground(color == -1 || color == 2 ? Color.WHITE : Color.BLACK);
		// Callers pass only the top card label or a hand button; anything else fails the cast.
		if (c instanceof JLabel) {
			((JLabel) c).setText(getCardFace(card));
		} else {
			((JButton) c).setText(getCardFace(card));
		}
	}

	private void showTopCard() {
		if (topCard < 0) {
			lTopCard.setText(" ");
			lTopCard.setBackground(null);
		} else {
			paintCard(lTopCard, topCard);
		}
	}

	// hand and draw button are on only while we are on turn and not watching
	private void refreshHand() {
		// The nick is read from the text field, which is disabled from createGameGUI on, so it
		// does not change while connected.
		boolean onTurn = (!spectator) && (!hand.isEmpty()) && currentPlayer.equals(getLocalNickname());
		// Rebuilds every card button on each call; the action command carries the card number that
		// actionPerformed parses back.
		pHand.removeAll();
		for (int i = 0; i < hand.size(); i++) {
			JButton bCard = new JButton();
			paintCard(bCard, hand.elementAt(i));
			bCard.setActionCommand(hand.elementAt(i).toString());
			bCard.setEnabled(onTurn);
			bCard.addActionListener(this);
			pHand.add(bCard);
		}
		bDraw.setEnabled(onTurn && !drawing);
		pHand.revalidate();
		pHand.repaint();
	}

	// sends a hand card; a colour choice or draw four asks for the colour first
	private void playCard(int card) {
		int sent = card;
		if ((card == CHOOSECOLOR) || (card == DRAWFOUR)) {
			String[] colors = { getColorName(0), getColorName(1), getColorName(2), getColorName(3) };
			int wish = JOptionPane.showOptionDialog(frame, lang.getTranslationString("ChooseColorWish", "Which colour do you wish?"), getCardName(card), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, colors, colors[0]);
			// Closing the dialog returns -1, and nothing is sent.
			if (wish < 0) {
				return;
			}
			// For example, a draw four with blue chosen is sent as 57 + 41 = 98.
			sent = card + COLOR_WISH[wish];
		}
		connection.send(Connection.GAME_MOVE, getLocalNickname() + "?" + sent);
	}

	synchronized void handlePlayerAction(String nick, int action, int card) {
		if (action == 2000) {
			// 2000 is a card played by anyone; the played card, wish included, becomes the top
			// card.
			topCard = card;
			if (nick.equals(getLocalNickname())) {
				// The hand holds colour-choice cards without a wish, so the wish is stripped
				// first: playing 69 removes 56. Only the first equal card is removed.
				hand.removeElement(Integer.valueOf(getRealCard(card)));
			}
			addLogMessage(lang.getTranslationString("PlayerPlayed", "%1 played", nick) + " " + getCardName(card), STYLE_CLIENTMSG);
		} else if (action == 2001) {
			// 2001 is a card we drew, and 2002 is the new top card after a reshuffle; any other
			// action only redraws.
			hand.addElement(card);
			addLogMessage(lang.getTranslationString("YouTook", "You took") + " " + getCardName(card), STYLE_CLIENTMSG);
		} else if (action == 2002) {
			topCard = card;
			addLogMessage(lang.getTranslationString("CardsReshuffled", "The played cards were shuffled into the pile."), STYLE_CLIENTMSG);
		}
		showTopCard();
		refreshHand();
	}

	// no cards left to draw
	synchronized void enableDrawCard() {
		// Lets the draw button work again without waiting for a status.
		drawing = false;
		refreshHand();
	}

	synchronized void updateGameStatus(String current, int drawCount, boolean directionRight, int deckCount, Vector<String> names, Vector<String> counts) {
		currentPlayer = current;
		// Both vectors are kept as given; counts needs at least as many entries as names for
		// updatePlayerList.
		playerNames = names;
		playerCardCounts = counts;
		// A new status ends any pending draw, so the draw button comes back on if we are on turn.
		drawing = false;
		lStatus.setText(lang.getTranslationString("OnTurn", "On turn: %1", current) + "   " + lang.getTranslationString("CardsToDraw", "Cards to draw:") + " " + drawCount + "   "
				+ lang.getTranslationString("Direction", "Direction:") + " " + (directionRight ? lang.getTranslationString("Right", "right") : lang.getTranslationString("Left", "left")) + "   "
				+ lang.getTranslationString("CardsInPile", "Cards in the pile:") + " " + deckCount);
		updatePlayerList();
		refreshHand();
	}

	// the round is over on our side
	synchronized void setPlayerWon(String player, Vector<String> scoreData) {
		if (player.equals(getLocalNickname())) {
			addLogMessage(lang.getTranslationString("YouWon", "You won the round!"), STYLE_CHATOWNNAME);
		} else {
			addLogMessage(lang.getTranslationString("PlayerWon", "%1 won the round!", player), STYLE_CHATNAME);
		}
		hand.clear();
		tbReady.setSelected(false);
		spectator = false;
		currentPlayer = "";
		lStatus.setText(" ");
		// the round's players and those who watched, none ready: the server resets the flags with 205
		Vector<String> everyone = new Vector<String>();
		for (String entry : scoreData) {
			// For example, "bob+3+97+97+1+0" becomes "bob+false".
			everyone.addElement(entry.split("\\+")[0] + "+false");
		}
		for (String entry : spectatorNicks) {
			// Strips a trailing ready flag before adding +false, so "carol+true" becomes
			// "carol+false" and each nick appears once.
			String nick = entry.replaceFirst("\\+(true|false)$", "") + "+false";
			if (!everyone.contains(nick)) {
				everyone.addElement(nick);
			}
		}
		spectatorNicks = everyone;
		// Empty round lists make updatePlayerList show everyone from spectatorNicks.
		playerNames = new Vector<String>();
		playerCardCounts = new Vector<String>();
		refreshHand();
		updatePlayerList();
	}

	// each entry "nick+cards+roundPoints+totalPoints+rounds+won" is a row
	synchronized void refreshScoreboard(Vector<String> scoreData) {
		scores.setRowCount(0);
		for (int i = 0; i < scoreData.size(); i++) {
			// Each split gives one column per field, in the table's column order.
			scores.addRow(scoreData.elementAt(i).split("\\+"));
		}
	}

	synchronized void resetScoreboard(String nick) {
		// Only clears the rows; nothing of the old scores is kept here.
		scores.setRowCount(0);
		addLogMessage(lang.getTranslationString("ScoresReset", "%1 reset the scores.", nick), STYLE_SERVERMSG);
	}

	// joined while a round runs: watch it
	synchronized void setSpecMode() {
		// Spectator mode keeps the hand and the draw button off until run starts the next round.
		spectator = true;
		hand.clear();
		addLogMessage(lang.getTranslationString("SpectatorMode", "A round is running, you watch it until the next round."), STYLE_CLIENTMSG);
		refreshHand();
	}

	// EventHandling for ActionListener
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == pingTimer) {
			// Sends an empty AUTOPING every 20 seconds while the timer runs.
			connection.send(Connection.AUTOPING, "");
		} else if (e.getSource() == bConnect) {
			// While the connection is alive, the button acts as Disconnect.
			if ((connection != null) && (connection.isAlive())) {
				disconnect();
			} else {
				connect();
			}
		} else if (e.getSource() == tfChat) {
			String text = tfChat.getText();
			// Any line starting with /ping, in any case, goes to sendPing and is not sent as chat;
			// an empty line sends nothing.
			if (text.toLowerCase().startsWith("/ping")) {
				connection.sendPing();
			} else if (text.length() > 0) {
				connection.send(Connection.CHAT_MSG, getLocalNickname() + "?" + text);
			}
			tfChat.setText("");
		} else if (e.getSource() == bDraw) {
			// drawing is set before the request, so a second click cannot send another draw before
			// the server answers.
			drawing = true;
			bDraw.setEnabled(false);
			connection.send(Connection.GAME_MOVE, getLocalNickname() + "?" + BACK);
		} else if (e.getSource() == tbReady) {
			connection.send(Connection.GAME_READY, "");
		} else if (e.getSource() == bResetScores) {
			connection.send(Connection.GAME_POINTS_RESET, getLocalNickname());
		} else if (((Component) e.getSource()).getParent() == pHand) {
			playCard(Integer.parseInt(e.getActionCommand()));
		}
	}

	public static void main(String[] args) {
		if ((args != null) && (args.length > 0)) {
			// Only the first argument is read: /debug, -debug or -d, in any case.
			if ((args[0].equalsIgnoreCase("/debug")) || (args[0].equalsIgnoreCase("-debug")) || (args[0].equalsIgnoreCase("-d"))) {
				DEBUG = true;
			}
		}
		new JOne();
	}
}
