/*
 * Runs one client session with a card-game server over a line-based text protocol on its own
 * thread. After start(), run connects to host on PORT, sends the client version and then blocks in
 * receive. receive reads UTF-8 lines, dispatches on the code prefix and hands the parsed fields to
 * the JOne instance for chat, scoreboard, game state and UI updates. Callers write through send,
 * which drops messages once isOnline reports the link dead: no socket, or no autoping within a
 * minute. Every exit from the read loop ends in closeGame and closeConnection.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;
import java.util.Vector;

class Connection extends Thread {
	
	// CONSTANTS - PROTOCOL-RELATED ---------------------------------------
	
	static final int PORT = 5866;
	/**
	 * Lowest server version accepted by the SERVER_VERSION check: a reply of 2.0 is refused, while
	 * 2.1 or 2.15 is accepted.
	 */
	public final static double BUILD_REQUIRED = 2.1;
	
	/**
	 * Each code is three digits plus a space, which is why receive strips a prefix with
	 * substring(4); codes compared with equals only match when the line is exactly the code
	 * including that trailing space.
	 */
	static final String SERVER_MSG = "100 ";
	static final String CHAT_MSG = "101 ";
	static final String CLIENT_NICK = "102 ";
	static final String NICK_LIST = "103 ";
	static final String CHAT_MOVE = "104 ";
	static final String PING = "105 ";
	static final String CLIENT_VERSION = "106 ";
	static final String PONG = "107 ";
	static final String CHAT_ME = "108 ";
	static final String JOIN = "109 ";
	static final String SERVER_VERSION = "110 ";
	static final String SERVER_OLD_MSG = "111 ";
	static final String SERVER_CLIENT_OLD = "112 ";
	static final String SERVER_ILLEGALNICK = "113 ";
	static final String SERVER_FULL = "114 ";
	static final String SERVER_WELCOMEMSG = "115 ";
	static final String SPECTATOR_MODE = "120 ";
	static final String AUTOPING = "121 ";
	
	static final String GAME_START = "200 ";
	static final String GAME_MOVE = "201 ";
	static final String GAME_NOCARDS = "202 ";
	static final String GAME_POINTS_RESET = "203 ";
	static final String GAME_POINTS = "204 ";
	static final String GAME_WON = "205 ";
	static final String GAME_STATUS = "206 ";
	static final String GAME_READY = "207 ";
	static final String GAME_CARD_BACK = "208 ";
	
	/**
	 * Unlike the other codes this one has no trailing space, so only the exact line "600" ends the
	 * read loop.
	 */
	static final String EXIT_GAME = "600";
	static final String CLOSED_CONNECTION = "601 ";
	
	// ---------------------------------------------------------------------
	
	private JOne mainClass;
	
	/**
	 * Set by createClient and clientConnection and nulled again by closeConnection; isOnline
	 * treats a null socket as offline.
	 */
	private Socket client;
	private BufferedReader in;
	private PrintStream out;
	AppTranslation lang;
	
	private String host;
	
	/**
	 * Send time of the last manual ping, used for the round trip when the server echoes PING;
	 * reset to 0 after each echo.
	 */
	private long timePing = 0;
	/**
	 * Time of the last AUTOPING, construction or own JOIN; isOnline declares the link dead 60
	 * seconds after it.
	 */
	private long lastAutoPing = 0;
	
	/**
	 * Only logs the target; no socket is opened until the thread is started and run calls
	 * createClient. Setting lastAutoPing here gives the connect and handshake phase a full minute
	 * before isOnline fails.
	 */
	Connection (JOne mainClass, String host, AppTranslation lang) {
		lastAutoPing = System.currentTimeMillis();
		this.mainClass = mainClass;
		this.host = host;
		this.lang = lang;
		mainClass.addLogMessage(lang.getTranslationString("ConnectingTo", "Connecting to %1", host + ":" + Integer.toString(Connection.PORT)),
				mainClass.STYLE_CLIENTMSG);
	}
	
	/**
	 * The echo is timed in receive's PING branch; when offline, send drops the ping but timePing
	 * is still overwritten.
	 */
	void sendPing() {
		timePing = System.currentTimeMillis();
		send(PING, "");
	}
	
	/**
	 * 1000*60 ms is the one-minute window: with the last autoping at t=0 and now t=60001 this
	 * returns false even if the socket is still connected.
	 */
	boolean isOnline() {
		if (client == null) return false;
		
		// check if server send a autoping
		if ((System.currentTimeMillis()-lastAutoPing)>(1000*60)) return false;
		else return client.isConnected();
	}
	
	public void run () {
		createClient();
	}
	
	private void createClient() {
		try {
			// The Socket constructor connects or throws, so both the else branch and the catch end
			// in closeGame plus a could-not-connect error.
			client = new Socket (host, PORT);
			if (client.isConnected())
				clientConnection();
			else {
				mainClass.closeGame();
				mainClass.addLogMessage(lang.getTranslationString("Error", "Error"), mainClass.STYLE_ERRORMSG,
						lang.getTranslationString("CouldNotConnectTo", "Could not connect to %1",
								host + ":" + Integer.toString(PORT)),
						mainClass.STYLE_ERRORMSG, false);
			}
		} catch( Exception e ) {
			mainClass.closeGame();
			mainClass.addLogMessage(lang.getTranslationString("Error", "Error"), mainClass.STYLE_ERRORMSG,
					lang.getTranslationString("CouldNotConnectTo", "Could not connect to %1",
					host + ":" + Integer.toString(PORT)),
					mainClass.STYLE_ERRORMSG, false);
			if (JOne.DEBUG) e.printStackTrace(); }
	}
	
	private void clientConnection () {
		try {
			mainClass.saveIPHistory();
			in = new BufferedReader( new InputStreamReader( client.getInputStream(), "UTF-8" ));
			// Autoflush is on, so each println in send goes out immediately; both directions use
			// UTF-8.
			out = new PrintStream( client.getOutputStream(), true, "UTF-8");
			// The handshake continues in receive, where a SERVER_VERSION line is answered with the
			// local nickname; receive blocks here until the session ends.
			send(CLIENT_VERSION, "2.112?JOne 2.11.2 (19.06.2014)");
			receive();
		} catch (Exception e) {
			if (JOne.DEBUG) e.printStackTrace();
			// A setup failure on this path only closes the socket; closeGame is not called.
			try { client.close(); } catch (Exception e2) { if (JOne.DEBUG) e2.printStackTrace(); }
		}
	}
	
	/**
	 * Writes the code directly followed by the payload as one line, e.g. send(CHAT_MSG, "hi")
	 * writes "101 hi". Nothing is written while isOnline is false, and errors are shown only in
	 * debug mode, so callers never learn that a message was dropped.
	 */
	void send(String type, String msg) {
		try {
			if (isOnline()) {
				out.println(type + msg);
			}
		} catch (Exception e) {
			if (JOne.DEBUG) {
				e.printStackTrace();
				mainClass.addLogMessage(lang.getTranslationString("Error", "Error"), mainClass.STYLE_ERRORMSG,
						e.toString(), mainClass.STYLE_ERRORMSG, false);
			}
		}
	}
	
	private void receive () {
		try {
			while (true) {
				// readLine blocks and an interrupt alone does not wake it; closeAndInterrupt
				// therefore also closes the socket. A null line means the server closed the
				// stream.
				String line = in.readLine();
				if (isInterrupted() == true || line == null) break;
				
				// **************************** Client info request
				if (line.startsWith((CHAT_MSG + "/clientinfo"))) {
					send(SERVER_MSG, "JOne 2.11.2 (19.06.2014)");
				// **************************** Chat action message (/me)
				} else if (line.startsWith(CHAT_ME)) {
					// Payload is nick?text: "108 bob?waves" gives pos 3, nick "bob" and the log
					// line "bob waves", styled differently when the nick is the local one. A
					// payload without ? is ignored.
					int pos = line.substring(4).indexOf("?");
					if (pos != -1) {
						String nickTMP = line.substring(4).substring(0, pos);
						if (nickTMP.equals(mainClass.getLocalNickname()))
							mainClass.addLogMessage((nickTMP + " " + line.substring(4).substring((pos+1))), mainClass.STYLE_CHATOWNNAME);
						else
							mainClass.addLogMessage((nickTMP + " " + line.substring(4).substring((pos+1))), mainClass.STYLE_CHATNAME);
					}
				// **************************** Nick list (from spectator list)
				} else if (line.startsWith(NICK_LIST)) { // user nick list from server
					if (JOne.DEBUG)
						mainClass.addLogMessage("Nick list from Server", mainClass.STYLE_SERVERMSG,
								line.substring(4), mainClass.STYLE_SERVERMSG, false);
					Vector<String> specNickList = new Vector<String>();
					// Length above 5 means a payload of at least two characters; otherwise an
					// empty list is set. StringTokenizer skips empty tokens, so "a??b" yields two
					// nicks.
					if (line.length() > 5) { // if nicks available
						StringTokenizer st = new StringTokenizer(line.substring(4), "?", false);
						while (st.hasMoreTokens())
							specNickList.addElement(st.nextToken());
					}
					mainClass.setSpectatorNickList(specNickList);
				
				// **************************** Server version
				} else if (line.startsWith(SERVER_VERSION)) {
					boolean isAllowed = false;
					try {
						// A non-numeric version leaves isAllowed false and is treated like an old
						// server.
						double checkIt = Double.parseDouble(line.substring(4));
						isAllowed = checkIt >= BUILD_REQUIRED;
					} catch (Exception e) {}
					if (isAllowed) {
						send(CLIENT_NICK, mainClass.getLocalNickname());
					} else { // old JOneServer?
						mainClass.addLogMessage(lang.getTranslationString("Error", "Error"), mainClass.STYLE_ERRORMSG,
								lang.getTranslationString("JOneServerOldMessage", "The JOneServer is older than %1!",
								Double.toString(BUILD_REQUIRED)),
								mainClass.STYLE_ERRORMSG, false);
						// Reports the reason and asks to leave; the loop itself keeps reading
						// until the stream ends or EXIT_GAME arrives.
						send(SERVER_OLD_MSG, "");
						send(EXIT_GAME, "");
					}
				
				// **************************** Start game as player
				} else if (line.startsWith(GAME_START)) {
					// Payload is nick?firstCard?rules?card..., acted on only for the local nick.
					// Each remaining token goes to setStartCards in order, then the game runs on a
					// new thread with mainClass as its Runnable.
					StringTokenizer st = new StringTokenizer(line.substring(4), "?", false);
					if (mainClass.getLocalNickname().equals(st.nextToken())) {
						mainClass.setFirstCard(Integer.parseInt(st.nextToken()));
						mainClass.setGameRules(Long.parseLong(st.nextToken()));
						while (st.hasMoreTokens()) {
							mainClass.setStartCards(Integer.parseInt(st.nextToken()));
						}
						Thread newGame = new Thread(mainClass);
						newGame.start();
					}
					
				// **************************** game status new
				} else if (line.startsWith(GAME_STATUS)) {
					if (JOne.DEBUG)
						mainClass.addLogMessage("Game status from Server", mainClass.STYLE_SERVERMSG,
								line.substring(4), mainClass.STYLE_SERVERMSG, false);
					// Four fixed fields (current player, draw count, direction, deck count) are
					// followed by name/card-count pairs. An unpaired last token throws
					// NoSuchElementException, which reaches the final catch and closes the
					// connection.
					StringTokenizer st = new StringTokenizer(line.substring(4), "?", false);
					String currentPlayer = st.nextToken();
					int drawCount = Integer.parseInt(st.nextToken());
					boolean playerDirectionRight = Boolean.parseBoolean(st.nextToken());
					int cardsDeckCount = Integer.parseInt(st.nextToken());
					Vector<String> playerNamesList = new Vector<String>();
					Vector<String> playerCardsCountList = new Vector<String>(); 
					while (st.hasMoreTokens()) {
						playerNamesList.addElement(st.nextToken());
						playerCardsCountList.addElement(st.nextToken());
					}
					mainClass.updateGameStatus(currentPlayer, drawCount, playerDirectionRight, cardsDeckCount, playerNamesList, playerCardsCountList);

				// **************************** game player moves
				} else if (line.startsWith(GAME_MOVE)) {
					StringTokenizer st = new StringTokenizer(line.substring(4), "?", false);
					// Expects one string and two integers; a non-numeric field ends the session
					// through the final catch.
					mainClass.handlePlayerAction(st.nextToken(), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
					
				// **************************** game won
				} else if (line.startsWith(GAME_WON)) {
					StringTokenizer st = new StringTokenizer(line.substring(4), "?", false);
					String player = st.nextToken();
					Vector<String> scoreData = new Vector<String>();
					while (st.hasMoreTokens())
						scoreData.addElement(st.nextToken());
					// The same score list feeds both the winner display and the scoreboard.
					mainClass.setPlayerWon(player, scoreData);
					mainClass.refreshScoreboard(scoreData);
					
				// **************************** No more cards
				} else if (line.startsWith(GAME_NOCARDS)) {
					mainClass.addLogMessage(
							lang.getTranslationString("SorryNoMoreCardsAvailable", "Sorry, no more cards available!"),
							mainClass.STYLE_ERRORMSG);
					mainClass.enableDrawCard();
					
				// **************************** Spectator mode
				} else if (line.equals(SPECTATOR_MODE)) {
					mainClass.setSpecMode();
				
				// **************************** pong request from server
				} else if (line.equals(PONG)) {
					// Here the server's PONG is the request, and the client answers with PONG
					// itself.
					send(PONG, "");
					
				// **************************** answer from server (ping back)
				} else if (line.equals(PING)) {
					// Round trip is now minus timePing: sent at 1000 and echoed at 1042 logs "Ping
					// back after 42ms" with the default strings, with no space before the unit.
					mainClass.addLogMessage(lang.getTranslationString("Server", "Server"),
							lang.getTranslationString("PingBackAfter", "Ping back after") +
							" " + Long.toString((System.currentTimeMillis()-timePing))
							+ lang.getTranslationString("ms", "ms"), false);
					timePing = 0;
				
				// **************************** autoping from server
				} else if (line.equals(AUTOPING)) {
					// Keeps isOnline true; without these lines send stops writing one minute
					// later.
					lastAutoPing = System.currentTimeMillis();
					
				// **************************** leave game
				} else if (line.equals(EXIT_GAME)) {
					break;
				
				// **************************** Joining of players
				} else if (line.startsWith(JOIN)) {
					String joinnick = line.substring(4);
					// Only the local player's own join builds the game UI, starts the ping timer
					// and restarts the autoping window; every join plays the sound and is logged.
					if (joinnick.equals(mainClass.getLocalNickname())) {
						mainClass.createGameGUI();
						mainClass.startPingTimer();
						lastAutoPing = System.currentTimeMillis();
					}
					mainClass.playConnectionSound();
					mainClass.addLogMessage(">>> " + lang.getTranslationString("PlayerJoinTheGame", "Player %1 join the game...", joinnick),
							mainClass.STYLE_PLAYERJOINLEFT);
					
				// **************************** Closing connection
				} else if (line.startsWith(CLOSED_CONNECTION)) {
					// Expects "kick" directly followed by the name: substring(8) skips the
					// four-character code plus "kick", so "601 kickbob" logs bob as kicked.
					if (line.substring(4).startsWith("kick"))
						mainClass.addLogMessage("<<< " + lang.getTranslationString("KickedAdmin", "%1 was kicked by JOneServer Admin!",
								line.substring(8)), mainClass.STYLE_PLAYERJOINLEFT);
					else
						mainClass.addLogMessage("<<< " + lang.getTranslationString("ClosedConnectionFrom", "Connection from %1 closed...", line.substring(4)),
								mainClass.STYLE_PLAYERJOINLEFT);
					mainClass.updatePlayerList();
					
				// **************************** reset game scoreboard
				} else if (line.startsWith(GAME_POINTS_RESET)) {
					mainClass.resetScoreboard(line.substring(4));
					
				// **************************** update game scoreboard
				} else if (line.startsWith(GAME_POINTS)) {
					if (JOne.DEBUG)
						mainClass.addLogMessage("Scores from Server", mainClass.STYLE_SERVERMSG,
								line.substring(4), mainClass.STYLE_SERVERMSG, false);
					
					StringTokenizer st = new StringTokenizer(line.substring(4), "?", false);
					Vector<String> scoreData = new Vector<String>();
					while (st.hasMoreTokens())
						scoreData.addElement(st.nextToken());
					mainClass.refreshScoreboard(scoreData);
					
				// **************************** Chat message from player
				} else if (line.startsWith(CHAT_MSG)) {
					// The chat payload is logged as-is, without splitting on ?.
					mainClass.addLogMessage(line.substring(4), true);
					
				// **************************** Game move in chat
				} else if (line.startsWith(CHAT_MOVE)) {
					mainClass.addGameMoveLogMessage(line.substring(4));
					
				// **************************** Client nickname not allowed from server
				} else if (line.equals(SERVER_ILLEGALNICK)) {
					mainClass.addLogMessage(lang.getTranslationString("Error", "Error"), mainClass.STYLE_ERRORMSG,
							lang.getTranslationString("IllegalNick", "Your nickname is already in use or not allowed!"),
							mainClass.STYLE_ERRORMSG, false);
					mainClass.setFocusToNickname();
				// **************************** Server full from server
				} else if (line.equals(SERVER_FULL)) {
					mainClass.addLogMessage(lang.getTranslationString("Error", "Error"), mainClass.STYLE_ERRORMSG,
							lang.getTranslationString("ServerFull", "Server is full!"),
							mainClass.STYLE_ERRORMSG, false);
				// **************************** Client too old
				} else if (line.startsWith(SERVER_CLIENT_OLD)) {
					mainClass.addLogMessage(lang.getTranslationString("Error", "Error"), mainClass.STYLE_ERRORMSG,
							lang.getTranslationString("ClientToOld", "Your JOne client is to old!"),
							mainClass.STYLE_ERRORMSG, false);
				// **************************** Welcome Message from server
				} else if (line.startsWith(SERVER_WELCOMEMSG)) {
					StringTokenizer stMSG = new StringTokenizer(line.substring(4), "\u00a7", false);
					while (stMSG.hasMoreTokens())
						mainClass.addLogMessage(stMSG.nextToken(), mainClass.STYLE_SERVERMSG);
				// **************************** Server message
				} else if (line.startsWith(SERVER_MSG)) {
					// A "Server" header line is logged first, then each ?-separated part on its
					// own line.
					StringTokenizer stMSG = new StringTokenizer(line.substring(4), "?", false);
					mainClass.addLogMessage(lang.getTranslationString("Server", "Server"), mainClass.STYLE_SERVERMSG);
					while (stMSG.hasMoreTokens())
						mainClass.addLogMessage(stMSG.nextToken(), mainClass.STYLE_SERVERMSG);
				}
			}
			
			// Normal end (null line, interrupt or EXIT_GAME): the game is closed first, the closed
			// message logged, then the streams and socket released.
			mainClass.closeGame();
			mainClass.addLogMessage(lang.getTranslationString("ConnectionServerClosed", "Connection to server closed!"),
					mainClass.STYLE_CLIENTMSG);
			closeConnection();
			
		} catch (SocketException e) {
			// Closing the socket from closeAndInterrupt during a read also lands here, so a
			// deliberate close is logged as a lost connection too.
			if (JOne.DEBUG) e.printStackTrace();
			mainClass.closeGame();
			closeConnection();
			mainClass.addLogMessage(lang.getTranslationString("Error", "Error"), mainClass.STYLE_ERRORMSG,
					lang.getTranslationString("ConnectionServer", "Connection to server lost!"),
					mainClass.STYLE_ERRORMSG, false);
		} catch (IOException e) {
			if (JOne.DEBUG) e.printStackTrace();
			mainClass.closeGame();
			closeConnection();
			mainClass.addLogMessage(lang.getTranslationString("Error", "Error"), mainClass.STYLE_ERRORMSG,
					lang.getTranslationString("ConnectionServer", "Connection to server lost!"),
					mainClass.STYLE_ERRORMSG, false);
		} catch (Exception eAll) {
			// Any other failure, such as a malformed number or missing field in a message, prints
			// the trace even outside debug mode and closes without a log message.
			eAll.printStackTrace();
			mainClass.closeGame();
			closeConnection();
		}
	}
	
	/**
	 * The interrupt sets the flag tested after readLine returns; closing the socket is what
	 * unblocks a pending read. Streams and the ping timer are released later by receive's catch
	 * calling closeConnection.
	 */
	void closeAndInterrupt() {
		try {
			if (this.isAlive())
				this.interrupt();
			if (client != null)
				client.close();
		} catch (Exception e) { if (JOne.DEBUG) e.printStackTrace(); }
	}
	
	void closeConnection() {
		// Fields are nulled after closing, so a second call does nothing and isOnline reports
		// offline afterwards.
		mainClass.stopPingTimer();
		try {
			if (in != null) { in.close(); in = null; }
			if (out != null) { out.close(); out = null; }
			if (client != null) { client.close(); client = null; }
		} catch (Exception e) { if (JOne.DEBUG) e.printStackTrace(); }
	}
	
	String getIPAddress() {
		// Strips the leading slash that InetSocketAddress.toString gives when no host name is
		// known. Needs a live socket, since closeConnection sets client to null.
		String tmp = client.getRemoteSocketAddress().toString();
		if (tmp.startsWith("/"))
			return tmp.substring(1);
		else
			return tmp;
	}
}
