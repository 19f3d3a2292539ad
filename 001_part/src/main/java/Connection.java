/*
 * Runs one thread per client socket. The thread reads UTF-8 lines and picks a handler by the
 * three-digit code and space that begin each line, or by a slash command sent inside a chat line.
 * Replies go through send, which holds back some game and list messages until the client has
 * logged in and updates this player's play state from what it sends. The JOneServer reads and
 * changes the hand, points and flags kept here. A client is expected to send CLIENT_VERSION before
 * CLIENT_NICK. When the read loop ends, the server drops the connection and a one-shot 10 s timer
 * then closes the streams.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Timer;

/**
 * This class handles all incoming messages for a connection.<br>
 * 
 */
class Connection extends Thread implements ActionListener {

	/* Protocol message codes */
	static final String SERVER_MSG = "100 ",
	CHAT_MSG = "101 ",
	CLIENT_NICK = "102 ",
	NICK_LIST = "103 ",
	CHAT_MOVE = "104 ",
	PING = "105 ",
	CLIENT_VERSION = "106 ",
	PONG = "107 ",
	CHAT_ME = "108 ",
	JOIN = "109 ",
	SERVER_VERSION = "110 ",
	SERVER_OLD_MSG = "111 ",
	SERVER_CLIENT_OLD = "112 ",
	SERVER_ILLEGALNICK = "113 ",
	SERVER_FULL = "114 ",
	SERVER_WELCOMEMSG = "115 ",
	SPECTATOR_MODE = "120 ",
	AUTOPING = "121 ",
	GAME_START = "200 ",
	GAME_MOVE = "201 ",
	GAME_NOCARDS = "202 ",
	GAME_POINTS_RESET = "203 ",
	GAME_POINTS = "204 ",
	GAME_WON = "205 ",
	GAME_STATUS = "206 ",
	GAME_READY = "207 ",
	GAME_CARD_BACK = "208 ";

	/* Exit Game Messages SERVER -> CLIENT or CLIENT -> SERVER */
	static final String EXIT_GAME = "600",
	CLOSED_CONNECTION = "601 ";

	/* Delimiter for messages */
	static final String DELIM = "?";
	
	/* Client connections */
	protected Socket client;
	protected BufferedReader in;
	protected PrintStream out;
	protected JOneServer server;
	/**
	 * The value "Unknown" marks a client that has not picked a nick yet. run checks for it at the
	 * end to decide whether to announce the closed connection.
	 */
	private String nick = "Unknown";
	/**
	 * Stays "Unknown" until a CLIENT_VERSION with a high enough build is accepted. A CLIENT_NICK
	 * that arrives while it is still "Unknown" is treated as coming from an old client.
	 */
	private String versionInfo = "Unknown";
	/**
	 * Set once the server accepts a nick. canISend reads it to hold back game and nick-list
	 * messages before then.
	 */
	private boolean isLoggedIn = false;
	private boolean nowPlaying = false;
	private boolean isReady = false;
	/**
	 * Becomes true only after /auth with the right password, and any failed /auth sets it back to
	 * false. All admin commands check it.
	 */
	private boolean auth = false;
	/**
	 * When true, the CLIENT_VERSION handshake is answered with SERVER_FULL and EXIT_GAME and the
	 * session ends.
	 */
	private boolean dropConnection = false;
	/**
	 * Card numbers are stored as decimal strings. For example, addCard(12) stores "12", and
	 * removeCard and sendGameStart read the strings back.
	 */
	private Vector currentCards = new Vector();	
	private int playedRounds = 0,
	cardPointsTotal = 0,
	cardPointsLastRound = 0,
	playerWon = 0;
	/**
	 * lastAutoPing is refreshed at construction, at login and on each AUTOPING, and isOnline
	 * compares it against 60000 ms. timePing is stamped when a PONG is sent, so the client's PONG
	 * reply yields a round-trip time.
	 */
	private long lastAutoPing = 0, timePing;
	/**
	 * Fires once, 10 s after startDisconnectTimer, and calls actionPerformed on this object.
	 */
	private Timer disTimer = new Timer(10000, this);
	private AppTranslation lang;

	/**
	 * Connection constructor
	 */
	public Connection(JOneServer server, Socket client, AppTranslation lang, boolean dropConnection) {
		// Without this stamp the initial 0 would make isOnline report the client as offline right
		// away.
		lastAutoPing = System.currentTimeMillis();
		this.server = server;
		
		/* Initialize TCP connection */
		this.client = client;
		this.lang = lang;
		this.dropConnection = dropConnection;
		/* If the connection is lost, wait 10s to kill everything (let all threads finish their work) */
		disTimer.setRepeats(false);
		// If either stream cannot be created, the socket is closed and start() is never reached,
		// so no thread runs for this client.
		try {
			in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			out = new PrintStream(client.getOutputStream(), true, "UTF-8");
		} catch (IOException e) {
			try {client.close();} catch(IOException e1) {}
			System.err.println("Fehler beim Erzeugen der Streams: " + e);
			server.printDebugLog(e);
			return;
		}
		// Started last so that run sees every field already assigned.
		start();
	}

	/**
	 * @return the cards
	 */
	Vector getCards() {
		// Returns the live vector, not a copy, so callers that change it change this player's
		// hand.
		return currentCards;
	}
	
	/**
	 * @return number of cards
	 */
	int getCardCount() {
		return currentCards.size();
	}
	
	/**
	 * @return is this player currently playing?
	 */
	boolean isPlaying() {
		return nowPlaying;
	}
	
	/**
	 * Call then game will be stopped.
	 */
	void stopPlaying() {
		nowPlaying = false;
	}
	
	/**
	 * @return is this player ready?
	 */
	boolean isReady() {
		return isReady;
	}
	
	/**
	 * @return card points
	 */
	int getCardPointsTotal() {
		return cardPointsTotal;
	}
	
	/**
	 * Add points to cardPointsTotal
	 * @param addpoints
	 */
	void incrementCardPointsTotal(int addpoints) {
		cardPointsTotal += addpoints;
	}
	
	/**
	 * @return card points of last round
	 */
	int getCardPointsLastRound() {
		return cardPointsLastRound;
	}
	
	/**
	 * Set cardPointsLastRound
	 * @param points
	 */
	void setCardPointsLastRound(int points) {
		cardPointsLastRound = points;
	}
	
	/**
	 * @return times this player won
	 */
	int getPlayerWon() {
		return playerWon;
	}
	
	/**
	 * Increment playerWon
	 */
	void incrementPlayerWon() {
		playerWon++;
	}
	
	/**
	 * @return client address
	 */
	String getIPAddress() {
		String tmp = client.getRemoteSocketAddress().toString();
		if (tmp.startsWith("/"))
			return tmp.substring(1);
		return tmp;
	}

	String getNickName() {
		return nick;
	}
	
	String getVersionInfo() {
		return versionInfo;
	}
	
	String getRounds() {
		return Integer.toString(playedRounds);
	}
	
	/**
	 * Game points reset
	 */
	void doGamePointsReset() {
		// A reset during a game counts the round in progress, so playedRounds becomes 1. Outside a
		// game it becomes 0.
		if (isPlaying())
			playedRounds = 1;
		else
			playedRounds = 0;
		cardPointsTotal = 0;
		playerWon = 0;
	}
	
	/**
	 * Clears the cards of the last round
	 */
	void doLastRoundReset() {
		currentCards.clear();
	}
	
	/**
	 * This method removes a card from players deck.<br>
	 * Only needed if someone cheat with a wrong card.
	 * @param card
	 * @return if the players has this card
	 */
	boolean removeCard(int card) {
		boolean retValue = false;
		// Stops at the first match, so one call takes away a single copy. For example, a hand of
		// ["5","5"] with removeCard(5) leaves ["5"] and returns true.
		for (int i = 0; i < currentCards.size(); i++) {
			int tmp = Integer.parseInt(currentCards.elementAt(i).toString());
			if (tmp == card) {
				currentCards.removeElementAt(i);
				retValue = true;
				break;
			}
		}
		return retValue;
	}
	
	/**
	 * This method add a card to the players deck.<br>
	 * Only needed if someone cheat with a wrong card or for penalty cards.
	 * @param card
	 */
	void addCard(int card) {
		currentCards.addElement(Integer.toString(card));
	}

	/**
	 * This method starts the game
	 * @param firstCard
	 */
	void sendGameStart(int firstCard) {
		// Builds nick, first card, rule flags and then each hand card, joined by DELIM. For
		// example, Bob with first card 7, rules 2 and hand "3","12" gives "200 Bob?7?2?3?12". The
		// ready flag is cleared because a round begins.
		StringBuffer sb = new StringBuffer();
		isReady = false;
		sb.append(nick);
		sb.append(DELIM);
		sb.append(firstCard);
		sb.append(DELIM);
		sb.append(server.getGameRules());
		for (int i = 0; i < currentCards.size(); i++) {
			sb.append(DELIM);
			sb.append(currentCards.elementAt(i).toString());
		}
		send(GAME_START+sb.toString());
	}

	/**
	 * This method sends the chosen card or a message to the client<br>
	 * @param msg
	 */
	void send(String msg) {
		if (canISend(msg)) {
			// State changes happen only for messages that pass canISend. A GAME_START held back
			// for a client that is not logged in neither starts play nor counts a round.
			if (msg.startsWith(PONG))
				timePing = System.currentTimeMillis();
			else if (msg.startsWith(GAME_START)) {
				nowPlaying = true;
				playedRounds++;
			}
			else if (msg.startsWith(GAME_POINTS_RESET))
				doGamePointsReset();
			else if (msg.startsWith(GAME_WON)) {
				nowPlaying = false;
				isReady = false;
			}
			// The stream was created with autoflush, so each println reaches the client at once.
			out.println(msg);
		}
	}
	
	/**
	 * Is this message allowed for sending?<br>
	 * A non-loggedin user can't get all game or nick list messages!
	 * @param msg
	 * @return allowed for send?
	 */
	private boolean canISend(String msg) {
		// Only these four codes are held back before login. Every other code, such as SERVER_MSG
		// or EXIT_GAME, still goes out.
		if (!isLoggedIn) {
			if (msg.startsWith(GAME_START))
				return false;
			if (msg.startsWith(GAME_STATUS))
				return false;
			if (msg.startsWith(GAME_WON))
				return false;
			if (msg.startsWith(NICK_LIST))
				return false;
		}
		return true;
	}

	/**
	 * This method handles the disconnect, normal is an action from a timer.
	 */
	public void actionPerformed(ActionEvent e) {
		// A javax.swing.Timer calls this on the Swing event thread, so closeConnection runs there
		// and not on this connection's thread.
		closeConnection();
	}

	/**
	 * This method closes the connection
	 */
	void closeConnection() {
		// Connection to client error -> close now!
		try {
			// Each field is set to null after closing, so a second call skips what is already
			// closed.
			if (in != null) {
				in.close();
				in = null;
			}
			if (out != null) {
				out.close();
				out = null;
			}
			if (client != null) {
				client.close();
				client = null;
			}
			// Sets the flag that run checks after each readLine. Closing the socket also unblocks
			// a waiting readLine with an exception.
			interrupt();
		} catch(Exception e) {
			// Failures while closing are only logged and never passed to the caller.
			server.printDebugLog(e);
			if (JOneServer.DEBUG) e.printStackTrace();
		}
	}

	/**
	 * This method returns a string array with all command information.
	 * @return cmd info
	 */
	private String[] getHelp() {
		// Each entry separates the command from its text with a tab. /help and /? join the entries
		// with DELIM into one message.
		String[] help = {
				"/auth <password>\tIdentifies you as the server admin!",
				"/help\tShow this help.",
				"/listrules\tShows possible game rules.",
				"/kick <nickname>\tKick the user from the server.",
				"/me <message>\tLike IRC.",
				"/ping\tSee how much ms it takes that the server answers.",
				"/reloadcfg\tReload the config file.",
				"/removerule <rulename>\tRemoves a game rule, see /listrules",
				"/serverinfo\tServer version.",
				"/servername <servername>\tSets a new servername! " +
				"Returns current without argument!",
				"/setrule <rulename>\tSets a new game rule, see /listrules",
				"/showcurrentrules\tShows activated game rules for " + 
				"current game round.",
				"/showrules\tShows activated game rules on server.",
				"/showusers\tShow all users with ip addresses on this server.",
				"/shutdown\tServer go offline.",
				"/welcomemsg <welcomemsg>\tSets a new welcome message! " +
				"Returns current without argument!"
		};
		return help;
	}

	/**
	 * This run() method handles all client messages on server side!
	 */
	public void run() {
		// Dump connection
		server.addLogEntry(lang.getTranslationString("ConnectionFrom", "Connection from") + " " 
			+ getIPAddress());
		// Whether the loop ends by break, end of stream or an exception, the server removes the
		// connection and the disconnect timer is started.
		try {
			while (true) {
				String line = in.readLine();
				// A null line means the client closed its side of the stream.
				if (line == null || isInterrupted())
					break;
				if (line != null) {
					// Commands are only recognised after CHAT_MSG, this client's current nick and
					// DELIM, for example "101 Bob?/serverinfo". equalsIgnoreCase checks ignore
					// case for the whole line, including the nick, but startsWith checks are
					// case-sensitive.
					if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/serverinfo")) {
						String tmp = SERVER_MSG + "Servername: " + server.getServerName() + DELIM;
						tmp += "JOneServer Version " + JOneServer.VERSION + DELIM;
						tmp += "(c) 2004-2008 by Acme Games Team / coder42";
						if (JOneServer.DEBUG)
							tmp += DELIM + "Notice: Debug Mode activated!";
						send(tmp);
						server.addLogEntry("Server Version requested by "+nick);
					} else if (line.startsWith(CHAT_MSG+nick+DELIM+"/auth ")) {
						// The offset is the sum of the prefix lengths. For "101 Bob?/auth secret"
						// that is 4 + 3 + 1 + 6 = 14, which leaves "secret".
						String tmp = line.substring(CHAT_MSG.length()+nick.length()+DELIM.length()+"/auth ".length());
						// A null admin password turns /auth off completely, so auth stays false
						// and no admin command can run.
						if (server.getAdminPassword() == null) {
							// Client Admin Mode disabled!
							send(SERVER_MSG + "Client Admin Mode disabled, auth not possible!");
							server.addLogEntry("Auth requested by "+nick+", but Client Admin Mode is disabled.");
							auth = false;
						} else if (server.getAdminPassword().equals(tmp)) {
							// correct password
							auth = true;
							send(SERVER_MSG + "Auth successfully!");
							server.addLogEntry("Successful auth request by "+nick);
						} else {
							// wrong password
							auth = false;
							send(SERVER_MSG + "Password wrong!");
							server.addLogEntry("Wrong password for auth request by "+nick);
						}
					} else if (line.startsWith(CHAT_MSG+nick+DELIM+"/kick ")) {
						// The target nick is the rest of the line. The request is logged whether
						// or not it was allowed.
						String tmp = line.substring(CHAT_MSG.length()+nick.length()+DELIM.length()+"/kick ".length());
						if (auth)
							send(SERVER_MSG + server.kickUser(tmp));
						else
							send(SERVER_MSG + "You must use the /auth command before!");
						server.addLogEntry("Kick of "+tmp+" requested by "+nick);
					} else if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/showrules")) {
						send(SERVER_MSG + "Following rules are currently activated (maybe not for the current round):");
						// Rules are bit flags, each tested with its own mask. A value of 0 means
						// no rule is set.
						if ((server.getGameRules() & JOneServer.RULE_ALLCARDS) == JOneServer.RULE_ALLCARDS)
							send(SERVER_MSG + "Allow to cheat with wrong cards!");
						if ((server.getGameRules() & JOneServer.RULE_CUMULATECARDS) == JOneServer.RULE_CUMULATECARDS)
							send(SERVER_MSG + "Allow to cumulate 2+ or 4+ cards!");
						if (server.getGameRules() == 0)
							send(SERVER_MSG + "No rules activated!");
					} else if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/showcurrentrules")) {
						send(SERVER_MSG + "Following rules are activated for the current round:");
						// getCurrentGameRules holds the rules of the round in progress, while
						// /setrule and /removerule change getGameRules for the next round.
						if ((server.getCurrentGameRules() & JOneServer.RULE_ALLCARDS) == JOneServer.RULE_ALLCARDS)
							send(SERVER_MSG + "Allow to cheat with wrong cards!");
						if ((server.getCurrentGameRules() & JOneServer.RULE_CUMULATECARDS) == JOneServer.RULE_CUMULATECARDS)
							send(SERVER_MSG + "Allow to cumulate 2+ or 4+ cards!");
						if (server.getCurrentGameRules() == 0)
							send(SERVER_MSG + "No rules activated!");
					} else if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/listrules")) {
						send(SERVER_MSG + "The following game rules are possible for /setrule and /removerule commands:");
						send(SERVER_MSG + "cumulate - Allow to cumulate 2+ or 4+ cards!");
					} else if (line.startsWith(CHAT_MSG+nick+DELIM+"/setrule ")) {
						String tmp = line.substring(CHAT_MSG.length()+nick.length()+DELIM.length()+"/setrule ".length());
						if (auth) {
							if (server.setGameRule(tmp))
								send(SERVER_MSG + "Game rules changed for next game round!");
							else
								send(SERVER_MSG + "Game rule not found!");
						} else
							send(SERVER_MSG + "You must use the /auth command before!");
						server.addLogEntry("Setting game rule "+tmp+" requested by "+nick);
					} else if (line.startsWith(CHAT_MSG+nick+DELIM+"/removerule ")) {
						String tmp = line.substring(CHAT_MSG.length()+nick.length()+DELIM.length()+"/removerule ".length());
						if (auth) {
							if (server.removeGameRule(tmp))
								send(SERVER_MSG + "Game rules changed for next game round!");
							else
								send(SERVER_MSG + "Game rule not found!");
						} else
							send(SERVER_MSG + "You must use the /auth command before!");
						server.addLogEntry("Removing game rule "+tmp+" requested by "+nick);
					} else if (line.startsWith(CHAT_MSG+nick+DELIM+"/reloadcfg")) {	
						if (auth) {
							server.loadConfig();
							send(SERVER_MSG + "Config file reloaded!");
						} else
							send(SERVER_MSG + "You must use the /auth command before!");
						server.addLogEntry("Config reload requested by "+nick);
					} else if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/showusers")) {
						if (auth) {
							StringBuffer sbUsers = new StringBuffer();
							// showUsers returns lines separated by newlines. They are joined again
							// with DELIM so the client gets a single protocol line.
							String[] users = server.showUsers().split("\n");
							for (int i = 0; i < users.length; i++) {
								if (i > 0)
									sbUsers.append(DELIM);
								sbUsers.append(users[i]);
							}
							send(SERVER_MSG + sbUsers.toString());
						} else
							send(SERVER_MSG + "You must use the /auth command before!");
						server.addLogEntry("ShowUsers requested by "+nick);
					} else if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/servername")) {
						send(SERVER_MSG + "Current Servername: " + server.getServerName());
						server.addLogEntry("Servername requested by "+nick);
					} else if (line.startsWith(CHAT_MSG+nick+DELIM+"/servername ")) {
						String tmp = line.substring(CHAT_MSG.length()+nick.length()+DELIM.length()+"/servername ".length());
						if (auth) 
							send(SERVER_MSG + server.setServerName(tmp));
						else
							send(SERVER_MSG + "You must use the /auth command before!");
						server.addLogEntry("Servername change requested by "+nick);
					} else if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/welcomemsg")) {
						if (server.getWelcomeMessage() != null) {
							send(SERVER_MSG + "Current Welcome Message:");
							send(SERVER_WELCOMEMSG + server.getWelcomeMessage());
						} else {
							send(SERVER_MSG + "Welcome Message disabled!");
						}
						server.addLogEntry("Welcome Message requested by "+nick);
					} else if (line.startsWith(CHAT_MSG+nick+DELIM+"/welcomemsg ")) {
						String tmp = line.substring(CHAT_MSG.length()+nick.length()+DELIM.length()+"/welcomemsg ".length());
						if (auth) 
							send(SERVER_MSG + server.setWelcomeMessage(tmp));
						else
							send(SERVER_MSG + "You must use the /auth command before!");
						server.addLogEntry("Welcome Message change requested by "+nick);
					} else if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/shutdown")) {
						if (auth) {
							server.broadcast(SERVER_MSG + "Server now shutdown, requested by "+nick);
							server.goOffline();
						} else
							send(SERVER_MSG + "You must use the /auth command before!");
						server.addLogEntry("Shutdown requested by "+nick);
					} else if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/help")) {
						String[] help = getHelp();
						StringBuffer sbHelp = new StringBuffer();
						for (int i = 0; i < help.length; i++) {
							if (i > 0)
								sbHelp.append(DELIM);
							sbHelp.append(help[i]);
						}
						send(SERVER_MSG + sbHelp.toString());
					} else if (line.equalsIgnoreCase(CHAT_MSG+nick+DELIM+"/?")) {
						String[] help = getHelp();
						StringBuffer sbHelp = new StringBuffer();
						for (int i = 0; i < help.length; i++) {
							if (i > 0)
								sbHelp.append(DELIM);
							sbHelp.append(help[i]);
						}
						send(SERVER_MSG + sbHelp.toString());
					} else if (line.toLowerCase().startsWith((CHAT_MSG.toLowerCase()+nick.toLowerCase()+DELIM.toLowerCase())+"/me ")) {
						String msg = line.substring(CHAT_MSG.length()+nick.length()+DELIM.length()+"/me ".length());
						server.broadcast(CHAT_ME + nick + DELIM + msg);
						server.addLogEntry(" * " + nick + " " + msg);
					} else if (line.startsWith(CHAT_MSG+nick+DELIM+"/")) {
						send(SERVER_MSG + "Unknown command "+line.substring(CHAT_MSG.length()+nick.length()+DELIM.length())+". Try /help!");
					} else if (line.equalsIgnoreCase(GAME_POINTS_RESET+nick)) {
						if (auth) {
							server.broadcast(line);
						} else
							send(SERVER_MSG + "You must use the /auth command before!");
						server.addLogEntry("Game points reset requested by "+nick);
					} else if (line.startsWith(CLIENT_NICK)) {
						if (versionInfo.equals("Unknown")) {
							// Guess this is a old JOne Client 
							send(SERVER_MSG + "Your JOne client is older than " + Double.toString(JOneServer.BUILD_REQUIRED) + "!");
							send(EXIT_GAME);
							break;
						} else {
							// Okay new client, get nickname!
							if (server.isNickAllowed(line.substring(4))) {
								nick = line.substring(4);
								if (server.getWelcomeMessage() != null) 
									send(SERVER_WELCOMEMSG + server.getWelcomeMessage());
								server.broadcast(JOIN + nick);
								// Restarts the 60 s autoping window at login.
								lastAutoPing = System.currentTimeMillis();
								isLoggedIn = true;
								// A non-null game status means a game is running, so the new
								// client joins as a spectator and is sent the current status.
								if (server.getGameStatus() != null) {
									send(SPECTATOR_MODE);
									send(server.getGameStatus());
								}
								// isLoggedIn is already set at this point, so any NICK_LIST or
								// game message sent to this connection from here on passes
								// canISend.
								server.refreshLists();
								String scoreboard = server.getScoreboard();
								if (scoreboard != null) {
									send(GAME_POINTS+scoreboard);
								}
							} else {
								// Oh! This nickname is already in use or is illegal, disconnect!
								send(SERVER_ILLEGALNICK);
								send(EXIT_GAME);
								break;
							}
						}
					} else if (line.equals(SERVER_OLD_MSG))
						server.showServerOldMessage();
					else if (line.equals(PONG)) {
						// The time is measured from when this server sent its PONG, which stamped
						// timePing.
						server.addLogEntry("Ping from "+nick+" back after "+
								Long.toString(System.currentTimeMillis() - timePing)+
						"ms");
					} else if (line.equals(PING)) {
						// A client PING is answered by sending PING back.
						send(PING);
						server.addLogEntry("Ping request from "+nick);
					} else if (line.equals(EXIT_GAME)) {
						// Client exit
						send(EXIT_GAME);
						// EXIT_GAME is "600" with no trailing space and must match exactly. It is
						// echoed to the client before the loop ends.
						break;
					} else if (line.equals(AUTOPING)) {
						// The keepalive pushes back the isOnline timeout and is echoed to the
						// client.
						lastAutoPing = System.currentTimeMillis();
						send(AUTOPING);
					} else if (line.startsWith(CLIENT_VERSION)) {
						if (dropConnection) {
							// Max users!
							send(SERVER_FULL);
							send(EXIT_GAME);
							break;
						} else {
							// Server version
							boolean isAllowed = false;
							// The payload is "build?versionInfo". For example, "106 1.5?JOne 1.5"
							// gives checkIt 1.5 and versionInfo "JOne 1.5". A build that does not
							// parse counts as not allowed.
							StringTokenizer st = new StringTokenizer(line.substring(4), DELIM, false);
							try {
								double checkIt = Double.parseDouble(st.nextToken()); 
								isAllowed = (checkIt >= JOneServer.BUILD_REQUIRED);
							} catch (Exception e) {
								isAllowed = false;
							}
							if (isAllowed) {
								versionInfo = st.nextToken(); 
								// Okay, supported version!
								send(SERVER_VERSION + Double.toString(JOneServer.SERVER_BUILD));
							} else {
								// Oh! Illegal client version!
								send(SERVER_CLIENT_OLD + Double.toString(JOneServer.BUILD_REQUIRED));
								send(EXIT_GAME);
								break;
							}
						}
					} else if (line.startsWith(GAME_MOVE)) {
						// The first token of the payload is skipped and the second is parsed as
						// the card number. For example, "201 Bob?17" plays card 17.
						StringTokenizer st = new StringTokenizer(line.substring(4), DELIM, false);
						// Remove first ...
						st.nextToken();
						// Next game move!
						server.handlePlayerAction(this, Integer.parseInt(st.nextToken()));
					} else if (line.equals(GAME_READY)) {
						// Each GAME_READY toggles the flag. Becoming ready lets the server check
						// whether everyone is ready, while un-readying only refreshes the lists.
						isReady = !isReady;
						if (isReady)
							server.checkReady();
						else 
							server.refreshLists();
					} else if (line.startsWith(CHAT_MSG)) {
						// Any sender name the client puts in the line is replaced by this
						// connection's nick. For example, Bob sending "101 Eve?hi" is broadcast as
						// "101 Bob?hi". Text with no DELIM is sent whole.
						String msg = line.substring(4);
						String text;
						if (msg.startsWith(nick + DELIM))
							text = msg.substring(nick.length() + DELIM.length());
						else {
							int pos = msg.indexOf(DELIM);
							if (pos != -1)
								text = msg.substring(pos+1);
							else
								text = msg;
						}
						server.broadcast(CHAT_MSG + nick + DELIM + text);
						server.addLogEntry(nick, text);
					} else {
						// Lines that match nothing are logged only in debug mode and are otherwise
						// dropped.
						if (JOneServer.DEBUG)
							server.addLogEntry(line);
					}
				}
			}
			// Only clients that picked a nick are announced as leaving.
			if (!nick.equals("Unknown")) {
				server.addLogEntry(lang.getTranslationString("ClosedConnectionFrom", "Connection from %1 closed...", nick));
				server.broadcast(CLOSED_CONNECTION + nick);
			}
			// The server drops this connection first. The streams are closed 10 s later by the
			// timer.
			server.delConnection(this);
			startDisconnectTimer();
		} catch(SocketException se) {
			// Connection lost...
			if (!nick.equals("Unknown")) {
				server.addLogEntry(lang.getTranslationString("ClosedConnectionFrom", "Connection from %1 closed...", nick));
				server.broadcast(CLOSED_CONNECTION + nick);
			}
			server.delConnection(this);
			startDisconnectTimer();
		} catch(Exception e) {
			server.printDebugLog(e);
			// Oh god, error!
			if (!nick.equals("Unknown")) {
				server.addLogEntry(lang.getTranslationString("ClosedConnectionFrom", "Connection from %1 closed...", nick));
				server.broadcast(CLOSED_CONNECTION + nick);
			}
			server.delConnection(this);
			startDisconnectTimer();
			if (JOneServer.DEBUG) e.printStackTrace();
		}
	}
	
	/**
	 * Check if this user is still online (autoping check)
	 * @return is online?
	 */
	boolean isOnline() {
		// A closed connection, or one with more than 60000 ms since the last autoping, counts as
		// offline before the socket state is even checked.
		if (client == null)
			return false;
		// Reseted > 60s ago?
		else if (System.currentTimeMillis() - lastAutoPing > 60000)
			return false;
		// Check socket state
		else
			return client.isConnected();
	}
	
	/**
	 * This function starts the timer for disconnect finish.
	 */
	void startDisconnectTimer() {
		// The timer does not repeat, so it closes the connection once, 10 s after this call.
		disTimer.start();
	}
}
