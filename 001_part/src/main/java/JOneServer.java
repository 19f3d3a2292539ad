/*
 * Runs a multiplayer card game server on a fixed TCP port, with either a Swing window or a console
 * front end. The constructor loads the properties file and builds the window; if no display is
 * available it falls back to text prompts for the admin password and server name, then starts
 * listening. startServer opens the socket and hands off to run() on its own thread, which wraps
 * each accepted client in a Connection kept in the shared connections vector and registers with
 * the master server list. Two repeating Swing timers call back into actionPerformed: one sends
 * master server heartbeats and one prunes dead connections. Typed console commands, button clicks
 * and timer ticks all branch inside actionPerformed, while game logic goes to GameRulesOne and
 * every setting change rewrites the config file.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.Timer;

public class JOneServer implements Runnable, ActionListener, KeyListener {

	/**
	 * Used both for binding the ServerSocket and in the startup log line.
	 */
	public static final int PORT = 5866;

	public static final String VERSION = "2.1.2 (19.06.2014)";

	public static final double BUILD_REQUIRED = 2.1;
	/**
	 * Sent as the version parameter with every master server add and heartbeat request.
	 */
	public static final double SERVER_BUILD = 2.1;

	// player type filters
	public static final int TYPE_PLAYING = 1;
	/**
	 * Filters for getNickNames; TYPE_ALL, or any value other than these three, returns every
	 * connection.
	 */
	public static final int TYPE_NOTPLAYING = 2;
	public static final int TYPE_ALL = 3;

	/**
	 * Bit flags combined into gameRules, so GameRules=3 in the config enables both; only the
	 * cumulate bit can be toggled by the /setrule and /removerule commands.
	 */
	public static final int RULE_ALLCARDS = 1;
	public static final int RULE_CUMULATECARDS = 1 << 1;

	/**
	 * Forbidden in server names because it separates fields for the master server; the /welcomemsg
	 * command also splits the welcome message at this character to show separate lines.
	 */
	private static final String MASTERSERVER_DELIM = "§";
	/**
	 * Base address for master server requests; each request appends its own mode query parameter.
	 */
	private static final String MASTERSERVER = "http://masterserver.example/masterserverlist/jone.php";

	private static final String DEFAULT_SERVERNAME = "JOne Server";

	// config filename
	private final String CONFIG_FILE = "JOneServer.ini";

	// Hostsystem
	private final String HOSTSYSTEM = System.getProperty("os.name");

	// connection object
	private ServerSocket listen;
	/**
	 * Tracked client Connection objects; the accept thread adds to it while the timer callbacks
	 * and the game code read and remove from it.
	 */
	private Vector connections;
	/**
	 * Set once by the constructor; also switched to true if the window cannot be created.
	 */
	static boolean DEBUG = false;
	static boolean TEXT = false;

	/**
	 * Accept thread; null until the first start, and its liveness tells the Start button whether
	 * the server is running.
	 */
	private Thread connect;

	/**
	 * Read once at the start of run(), so toggling the checkbox only affects the next server
	 * start.
	 */
	private boolean useMasterserver = true;

	/**
	 * Stays null until loaded from config or entered; the constructor substitutes the default name
	 * in GUI mode.
	 */
	private String servername = null;
	private String welcomeMessage = null;

	private String password = null;
	/**
	 * Cached strings handed in by the game code and returned unchanged by the getters below.
	 */
	private String lastScores = null;
	private String lastGameStatus = null;

	/**
	 * Console command history; -2 in historyPosPointer means the user is not browsing it, and
	 * lastHistory holds the text typed before browsing began.
	 */
	private Vector history = new Vector();
	private String lastHistory = "";
	private int historyPosPointer = -2;

	// language objects
	private AppTranslation lang = loadLanguage();

	// timer for heartbeat
	private Timer heartbeatTimer = new Timer(120000, this);

	// timer for connection check
	private Timer checkConnTimer = new Timer(2000, this);

	// GUI objects
	private JFrame frame;
	private JPanel pRoot;
	private JPanel pTop;
	private JToolBar tbButtons;
	private JToolBar tbButtonsPrefs;
	private JButton bStart;
	private JButton bStop;
	private JButton bINetIP;
	private JButton bSetPassword;
	private JButton bSetServername;
	private JButton bSetWelcomeMessage;
	private JButton bShowUsers;
	private JCheckBox cbUseMasterserver;
	private JTextArea taLog;
	private JTextField tfInput;

	// Internet IP Helper
	private InternetIP iIP = new InternetIP();

	// game rules
	private GameRulesOne gRO = new GameRulesOne(this);

	/**
	 * Debug log writer, opened lazily by printDebugLog on first use.
	 */
	PrintWriter pw;

	/**
	 * Bit set of RULE_ flags configured for upcoming rounds, persisted as GameRules.
	 */
	private long gameRules = 0;

	/**
	 * Config is loaded before the widgets are built so the master server checkbox shows the stored
	 * setting; the timers and auto start come last because they need the password and server name
	 * to be settled.
	 */
	public JOneServer(boolean debug, boolean text, boolean min) {
		DEBUG = debug;
		TEXT = text;
		connections = new Vector();
		loadConfig();
		if (!TEXT) {
			try {
				frame = new JFrame();
				// confirmExit decides, so the frame itself must not hide on close
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(new WindowExitListener(this));
				try {
					ImageIcon iiTitle = new ImageIcon(JOneServer.class.getResource("title.png"));
					frame.setIconImage(iiTitle.getImage());
				} catch (Exception ae) {
					// Ignore if we can't find the image
				}

				// The default content pane is a JPanel, so the cast lets layouts and children be
				// set directly.
				pRoot = (JPanel) frame.getContentPane();
				pTop = new JPanel(new BorderLayout());
				tbButtons = new JToolBar();
				tbButtonsPrefs = new JToolBar();

				bStart = new JButton(lang.getTranslationString("StartServer", "Start Server"));
				bStop = new JButton(lang.getTranslationString("StopServer", "Stop Server"));
				bINetIP = new JButton(lang.getTranslationString("ShowInternetIP", "Show Internet IP"));
				bSetPassword = new JButton(lang.getTranslationString("SetAdminPW", "Admin PW"));
				bSetServername = new JButton(lang.getTranslationString("SetServername", "Servername"));
				bSetWelcomeMessage = new JButton(lang.getTranslationString("SetWelcomeMessage", "Welcome Message"));
				bShowUsers = new JButton(lang.getTranslationString("ShowUsers", "Show Users"));

				cbUseMasterserver = new JCheckBox(lang.getTranslationString("UseMasterserver", "Use masterserver"), useMasterserver);

				taLog = new JTextArea(lang.getTranslationString("WelcomeTo", "Welcome to") + " JOneServer " + VERSION);
				tfInput = new JTextField();

				// listeners
				bStart.addActionListener(this);
				bStart.setCursor(new Cursor(Cursor.HAND_CURSOR));
				bStop.addActionListener(this);
				bStop.setCursor(new Cursor(Cursor.HAND_CURSOR));
				bINetIP.addActionListener(this);
				bINetIP.setCursor(new Cursor(Cursor.HAND_CURSOR));
				bSetPassword.addActionListener(this);
				bSetPassword.setToolTipText(lang.getTranslationString("AdminPWToolTip", "Set a admin password to use admin commands from the JOne Client!"));
				bSetPassword.setCursor(new Cursor(Cursor.HAND_CURSOR));
				bSetServername.addActionListener(this);
				bSetServername.setToolTipText(lang.getTranslationString("ServernameToolTip", "Set a servername for the masterserver list and serverinfo command!"));
				bSetServername.setCursor(new Cursor(Cursor.HAND_CURSOR));
				bSetWelcomeMessage.addActionListener(this);
				bSetWelcomeMessage.setToolTipText(lang.getTranslationString("WelcomeMessageToolTip", "Set a welcome message! Every connecting player can read this."));
				bSetWelcomeMessage.setCursor(new Cursor(Cursor.HAND_CURSOR));
				bShowUsers.addActionListener(this);
				bShowUsers.setCursor(new Cursor(Cursor.HAND_CURSOR));
				cbUseMasterserver.addActionListener(this);
				cbUseMasterserver.setCursor(new Cursor(Cursor.HAND_CURSOR));

				// Read-only, wrapping log area; addLogEntry appends to it and scrolls it.
				taLog.setEditable(false);
				taLog.setOpaque(false);
				taLog.setTabSize(10);
				taLog.setLineWrap(true);
				taLog.setWrapStyleWord(true);
				// Enter triggers actionPerformed for commands, and the key listener handles Up and
				// Down history browsing.
				tfInput.addActionListener(this);
				tfInput.addKeyListener(this);

				tbButtons.add(bStart);
				tbButtons.add(bStop);
				tbButtons.addSeparator();
				tbButtons.add(bINetIP);
				tbButtons.add(bShowUsers);

				tbButtonsPrefs.add(bSetPassword);
				tbButtonsPrefs.add(bSetServername);
				tbButtonsPrefs.add(bSetWelcomeMessage);
				tbButtonsPrefs.add(cbUseMasterserver);

				pTop.add(tbButtons, BorderLayout.NORTH);
				pTop.add(tbButtonsPrefs, BorderLayout.SOUTH);

				pRoot.setLayout(new BorderLayout());
				pRoot.add(pTop, BorderLayout.NORTH);
				pRoot.add(new JScrollPane(taLog), BorderLayout.CENTER);
				pRoot.add(tfInput, BorderLayout.SOUTH);
				if (DEBUG) {
					addLogEntry("Debug Mode activated!");
				}
			} catch (InternalError e) {
				text = true;
				TEXT = true;
				showWelcomeMessage();
				System.out.println("Switching to text mode: " + e.toString());
			} catch (HeadlessException e) {
				text = true;
				TEXT = true;
				showWelcomeMessage();
				System.out.println("Switching to text mode: " + e.toString());
			}
		} else {
			showWelcomeMessage();
		}
		// check admin password
		if ((password == null) && (TEXT)) {
			askPasswordTextMode();
			if (password == null) {
				if (pw != null) {
					pw.close();
				}
				System.exit(0);
			}
		}
		// Only the console asks for a missing server name; the GUI quietly takes the default.
		if ((servername == null) && (TEXT)) {
			askServerNameTextMode();
		} else if (servername == null) {
			servername = DEFAULT_SERVERNAME;
		}
		heartbeatTimer.setRepeats(true);
		checkConnTimer.setRepeats(true);
		// start server automatically
		if (min && !TEXT) {
			bStart.doClick();
		} else if (TEXT) {
			startServer();
		}
		if (!TEXT) {
			frame.setSize(640, 400);
			frame.setTitle("JOneServer " + VERSION + " by Example Studio");
			// The frame must be visible before setState can iconify it.
			if (min) {
				frame.setVisible(true);
				frame.setState(JFrame.ICONIFIED);
			} else if (!min) {
				frame.setVisible(true);
			}
		}
	}

	/**
	 * Used in console mode, where the log area that normally shows this greeting does not exist.
	 */
	private void showWelcomeMessage() {
		// show welcome message
		addLogEntry(lang.getTranslationString("WelcomeTo", "Welcome to") + " JOneServer " + VERSION);
	}

	/**
	 * With no connections ret stays 0, which equals OK_OPTION, so the program exits without
	 * asking; with clients connected only Yes (0) exits, while No (1) or closing the dialog (-1)
	 * keeps it running.
	 */
	final void confirmExit() {
		int ret = 0;
		if (connections.size() > 0) {
			ret = JOptionPane.showConfirmDialog(frame, lang.getTranslationString("ReallyQuit", "Really quit?"), lang.getTranslationString("Notice", "Notice"), JOptionPane.YES_NO_OPTION);
		}
		if (ret == JOptionPane.OK_OPTION) {
			System.exit(0);
		}
	}

	/**
	 * Loops until a final answer: more than 5 characters is saved, 1 to 5 characters is rejected
	 * and asked again (for example "abc"), an empty line disables admin mode by saving null, and
	 * end of input aborts without a change.
	 */
	private void askPasswordTextMode() {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String tmp = null;
		for (;;) {
			System.out.println(lang.getTranslationString("PleaseEnterNewPassword", "Please enter the new password!"));
			System.out.println(lang.getTranslationString("PasswordVisibleWhileTyping", "The password is visible while typing!"));
			System.out.println(lang.getTranslationString("NoPasswordToDisable", "Enter no password to disable the client admin mode!"));
			try {
				System.out.print(lang.getTranslationString("Input", "Input:") + " ");
				tmp = br.readLine();
			} catch (Exception e) {
				printDebugLog(e);
			}
			if (tmp == null) {
				addLogEntry(lang.getTranslationString("AbortedPasswordChange", "Aborted, password not changed!"));
				break;
			}
			if (tmp.length() > 5) {
				saveAdminPassword(tmp);
				addLogEntry(lang.getTranslationString("PasswordSuccessfully", "Password successfully changed!"));
				break;
			}
			if (tmp.length() > 0) {
				addLogEntry(lang.getTranslationString("PasswordTooShort", "Password too short, password not changed!"));
			}
			if (tmp.length() == 0) {
				saveAdminPassword(null);
				addLogEntry(lang.getTranslationString("NoPasswordEntered", "No password entered, client admin mode now disabled!"));
				break;
			}
			addLogEntry("");
		}
	}

	/**
	 * Loops like the password prompt: the delimiter character or more than 50 characters asks
	 * again, 4 to 50 characters is saved, 1 to 3 characters (such as "Bob") asks again, empty
	 * saves the default name, and end of input aborts.
	 */
	private void askServerNameTextMode() {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String tmp = null;
		for (;;) {
			System.out.println(lang.getTranslationString("PleaseEnterNewServername", "Please enter the new server name!"));
			System.out.println(lang.getTranslationString("NoServernameToUseDefault", "Enter no server name to use default server name!"));
			System.out.println("");
			try {
				System.out.print(lang.getTranslationString("Input", "Input:") + " ");
				tmp = br.readLine();
			} catch (Exception e) {
				printDebugLog(e);
			}
			if (tmp == null) {
				addLogEntry(lang.getTranslationString("AbortedServernameChange", "Aborted, server name not changed!"));
				break;
			}
			if (tmp.indexOf(MASTERSERVER_DELIM) != -1) {
				addLogEntry(lang.getTranslationString("ServernameCharNotAllowed", "Char in server name not allowed:") + " " + MASTERSERVER_DELIM);
				addLogEntry("");
			} else if (tmp.length() > 50) {
				addLogEntry(lang.getTranslationString("ServernameTooLong", "Server name too long, server name not changed!"));
			} else if (tmp.length() > 3) {
				saveServername(tmp);
				addLogEntry(lang.getTranslationString("ServernameSuccessfully", "Server name successfully changed!"));
				break;
			} else if (tmp.length() > 0) {
				addLogEntry(lang.getTranslationString("ServernameTooShort", "Server name too short, server name not changed!"));
				addLogEntry("");
			} else if (tmp.length() == 0) {
				saveServername(DEFAULT_SERVERNAME);
				addLogEntry(lang.getTranslationString("NoServernameEntered", "No server name entered, using default name:") + " " + DEFAULT_SERVERNAME);
				break;
			}
		}
	}

	/**
	 * Appends to a file in the working directory; if opening fails pw stays null.
	 */
	private void initDebugLog() {
		try {
			pw = new PrintWriter(new FileWriter("JOneServer-Debug.log", true));
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * If the log file could not be opened, the println on a null writer throws, and the catch
	 * falls back to printing the original exception to standard error.
	 */
	public void printDebugLog(Exception e) {
		if (pw == null) {
			initDebugLog();
		}
		try {
			GregorianCalendar cal = new GregorianCalendar();
			pw.println(cal.getTime());
			pw.println(HOSTSYSTEM);
			pw.println("Start directory: " + System.getProperty("user.dir"));
			pw.println("JOneServer Version " + VERSION);
			e.printStackTrace(pw);
			pw.println("");
			pw.flush();
		} catch (Exception exc) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs during field initialization, before the constructor body, so translations are ready
	 * when the widgets are labelled.
	 */
	private AppTranslation loadLanguage() {
		AppTranslation tmp = new AppTranslation();
		tmp.setLanguageDirectory("Languages");
		tmp.setLanguageFilePrefix("JOne_");
		tmp.setLanguageFileSuffix(".lng");
		tmp.loadTranslation();
		return tmp;
	}

	// get servername
	String getServerName() {
		return servername;
	}

	// get welcome message
	String getWelcomeMessage() {
		return welcomeMessage;
	}

	// set servername
	String setServerName(String newName) {
		if (newName == null) {
			return "Aborted, server name not changed!";
		}
		if (newName.indexOf(MASTERSERVER_DELIM) != -1) {
			return "Char in server name not allowed: " + MASTERSERVER_DELIM;
		}
		if (newName.length() > 3) {
			saveServername(newName);
			return "Server name successfully changed!";
		}
		if (newName.length() > 0) {
			return "Server name too short, server name not changed!";
		}
		if (newName.length() == 0) {
			saveServername(DEFAULT_SERVERNAME);
			return "No server name entered, using default name: " + DEFAULT_SERVERNAME;
		}
		return "An error occurred!";
	}

	// set welcome message
	String setWelcomeMessage(String newWelcome) {
		if (newWelcome == null) {
			return "Aborted, welcome message not changed!";
		}
		if (newWelcome.length() > 0) {
			saveWelcomeMessage(newWelcome);
			return "Welcome message successfully changed!";
		}
		if (newWelcome.length() == 0) {
			saveWelcomeMessage(null);
			return "No welcome message entered, its now disabled!";
		}
		return "An error occurred!";
	}

	// add game rule
	boolean setGameRule(String ruleName) {
		if (ruleName.equalsIgnoreCase("cumulate")) {
			gameRules |= RULE_CUMULATECARDS;
			saveConfig();
			return true;
		}
		return false;
	}

	// remove game rule
	boolean removeGameRule(String ruleName) {
		if (ruleName.equalsIgnoreCase("cumulate")) {
			gameRules &= ~RULE_CUMULATECARDS;
			saveConfig();
			return true;
		}
		return false;
	}

	// gets active player
	int getPlayerCount() {
		return getPlayerCount(TYPE_PLAYING);
	}

	// counts players of the given type
	int getPlayerCount(int type) {
		Vector nickTmp = getNickNames(type);
		return nickTmp.size();
	}

	// gets all connections
	Vector getConnections() {
		return connections;
	}

	// sets new scoreboard status
	void setScoreboard(String newScores) {
		if (DEBUG) {
			addLogEntry("Setting new lastScores: " + newScores);
		}
		lastScores = newScores;
	}

	// gets scoreboard status
	String getScoreboard() {
		return lastScores;
	}

	// sets new game status
	void setGameStatus(String newStatus) {
		lastGameStatus = newStatus;
	}

	// gets game status
	String getGameStatus() {
		return lastGameStatus;
	}

	// go offline
	void goOffline() {
		if (connect != null) {
			connect.interrupt();
		}
	}

	// log entry
	void addLogEntry(String msg) {
		if (TEXT) {
			System.out.println(msg);
		} else {
			taLog.setText(taLog.getText() + "\n" + msg);
			taLog.setCaretPosition(taLog.getText().length() - 1);
		}
	}

	// log entry
	void addLogEntry(String prefix, String msg) {
		if (TEXT) {
			System.out.println(prefix + "\t" + msg);
		} else {
			taLog.setText(taLog.getText() + "\n" + prefix + "\t" + msg);
			taLog.setCaretPosition(taLog.getText().length() - 1);
		}
	}

	// check if nickname is allowed
	boolean isNickAllowed(String nick) {
		Vector nickNames = getNickNames(TYPE_ALL);
		if (nickNames.indexOf(nick) != -1) {
			return false;
		}
		if (nick.equals("Unknown")) {
			return false;
		}
		if (nick.indexOf("?") != -1) {
			return false;
		}
		if (nick.indexOf("+") != -1) {
			return false;
		}
		if (nick.length() < 3) {
			return false;
		}
		if (nick.length() > 20) {
			return false;
		}
		if (nick.startsWith(" ")) {
			return false;
		}
		return true;
	}

	/**
	 * In GUI mode the start message replaces the whole log instead of appending; if binding the
	 * port fails, no thread is started and connect keeps its earlier value.
	 */
	private void startServer() {
		if (TEXT) {
			System.out.println(lang.getTranslationString("ServerStartedPort", "Server started at port") + " " + Integer.toString(PORT) + " " + lang.getTranslationString("On", "on") + "\n" + getLocalIPAddresses());
		} else {
			taLog.setText(lang.getTranslationString("ServerStartedPort", "Server started at port") + " " + Integer.toString(PORT) + " " + lang.getTranslationString("On", "on") + "\n" + getLocalIPAddresses());
		}
		try {
			// create server socket
			listen = new ServerSocket(PORT);
			connect = new Thread(this);
			connect.start();
		} catch (IOException ex) {
			printDebugLog(ex);
			addLogEntry(lang.getTranslationString("ErrorCreatingSocket", "Error while creating socket:") + " " + ex);
		}
	}

	// show server old message
	void showServerOldMessage() {
		addLogEntry(lang.getTranslationString("ServerOldMessage", "Client disconnected, Server Version to old."));
	}

	// show help
	private void showHelp() {
		addLogEntry("/help\t" + lang.getTranslationString("ShowHelp", "Show this help."));
		addLogEntry("/listrules\t" + lang.getTranslationString("ListGameRules", "List all possible game rules!"));
		addLogEntry("/kick <nickname>\t" + lang.getTranslationString("KickPlayer", "Kick the player from the server."));
		addLogEntry("/ping\t" + lang.getTranslationString("PingToClients", "Send a ping to all connected clients."));
		addLogEntry("/reloadcfg\t" + lang.getTranslationString("ReloadConfig", "Reload the config file."));
		addLogEntry("/removerule <rulename>\t" + lang.getTranslationString("RemoveGameRule", "Removes a game rule, see /listrules"));
		addLogEntry("/setrule <rulename>\t" + lang.getTranslationString("SetGameRule", "Sets a new game rule, see /listrules"));
		addLogEntry("/showrules\t" + lang.getTranslationString("ShowGameRules", "Shows activated game rules!"));
		addLogEntry("/showusers\t" + lang.getTranslationString("ShowPlayerInfo", "Show informations about all connected players on this server."));
		addLogEntry("/servername\t" + lang.getTranslationString("ShowCurrentServername", "Shows current server name!"));
		addLogEntry("/welcomemsg\t" + lang.getTranslationString("ShowCurrentWelcomeMessage", "Shows current welcome message!"));
	}

	// get password
	String getAdminPassword() {
		return password;
	}

	// gets program config file
	void loadConfig() {
		File checkConfig = new File(CONFIG_FILE);
		if (checkConfig.exists()) {
			Properties prop = new Properties();
			// load the config
			try (FileInputStream fis = new FileInputStream(checkConfig)) {
				prop.load(fis);
			} catch (Exception e) {
				printDebugLog(e);
			}

			String tmp = prop.getProperty("AuthKey");
			servername = prop.getProperty("ServerName");
			welcomeMessage = prop.getProperty("WelcomeMessage");
			useMasterserver = Boolean.parseBoolean(prop.getProperty("UseMasterserver", "true"));
			gameRules = Long.parseLong(prop.getProperty("GameRules", "0"));
			if (tmp != null) {
				// The stored AuthKey is XOR-encoded, and cryptIt with the same key 10 turns it
				// back into the password.
				this.password = cryptIt(tmp, 10);
			}
			// cleanup
			prop.clear();
			prop = null;
		}
	}

	// save password
	private void saveAdminPassword(String password) {
		this.password = password;
		saveConfig();
	}

	// save server name
	private void saveServername(String servername) {
		this.servername = servername;
		saveConfig();
	}

	// save welcome message
	private void saveWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
		saveConfig();
	}

	// saves program config file
	private void saveConfig() {
		Properties prop = new Properties();
		if (password != null) {
			prop.setProperty("AuthKey", cryptIt(password, 10));
		}
		if (servername != null) {
			prop.setProperty("ServerName", servername);
		}
		if (welcomeMessage != null) {
			prop.setProperty("WelcomeMessage", welcomeMessage);
		}
		prop.setProperty("UseMasterserver", Boolean.toString(useMasterserver));
		prop.setProperty("GameRules", Long.toString(gameRules));
		// save the config
		try (FileOutputStream fos = new FileOutputStream(CONFIG_FILE, false)) {
			String lineBreak = System.getProperty("line.separator", "\n");
			prop.store(fos, "JOneServer " + JOneServer.VERSION + lineBreak + lineBreak + "Configuration file information:" + lineBreak + lineBreak + "UseMasterserver=true" + lineBreak
					+ " - Enable or disable the masterserver list entry! true means the server is globaly listed, false means not!" + lineBreak + "ServerName=MyJOneServer" + lineBreak + " - This sets the servername, used for masterserver list and the /serverinfo command!" + lineBreak + "WelcomeMessage=Hello§Have fun!"
					+ lineBreak + " - Sets the welcome message for joining players. Use the char § to create a line break!" + lineBreak + "GameRules=0" + lineBreak
					+ " - Sets the game rules! You can disable all game rules by setting it to 0." + lineBreak
					+ " - Do all other game rule changes only ingame with the RCon commands /setrule and /removerule!" + lineBreak + "AuthKey=???" + lineBreak + " - This is the encrypted server password to use RCon commands!" + lineBreak
					+ " - Do not change the AuthKey! If you want to change the password, delete the line and start JOneServer!" + lineBreak);
		} catch (Exception e) {
			printDebugLog(e);
			addLogEntry(lang.getTranslationString("CantSaveConfig", "Can't save config, please check write access!"));
		}
		// cleanup
		prop.clear();
		prop = null;
	}

	// XOR every char with the key (same call encodes and decodes)
	private String cryptIt(String msg, int key) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			for (int i = 0; i < msg.length(); i++) {
				pw.print((char) (msg.charAt(i) ^ key));
			}
		} catch (Exception e) {
			printDebugLog(e);
		}
		msg = sw.toString();
		pw.close();
		return msg;
	}

	// kick player with given nickname
	String kickUser(String name) {
		String retValue = null;
		Vector nickNames = getNickNames(TYPE_ALL);
		if (nickNames.indexOf(name) != -1) {
			broadcast(Connection.CLOSED_CONNECTION + "kick" + name);
			for (int i = 0; i < connections.size(); i++) {
				Connection you = (Connection) connections.elementAt(i);
				if (you.getNickName().equals(name)) {
					you.send(Connection.EXIT_GAME);
					you.startDisconnectTimer();
					retValue = "Kick user request for nick \"" + name + "\" sent!";
					break;
				}
			}
			// Covers the case where the nick was found in the list but no connection matched
			// during the loop.
			if (retValue == null) {
				retValue = "Unable to kick nick \"" + name + "\"!";
			}
		} else {
			retValue = "Nick \"" + name + "\" was not found on this server!";
		}
		return retValue;
	}

	// gets informations about all users
	String showUsers() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < connections.size(); i++) {
			Connection you = (Connection) connections.elementAt(i);
			sb.append(you.getNickName());
			sb.append("\t");
			sb.append(you.getIPAddress());
			sb.append("\t");
			sb.append(you.getVersionInfo());
			sb.append("\t");
			sb.append(you.getRounds() + " " + lang.getTranslationString("RoundsPlayed", "Rounds played"));
			sb.append("\n");
		}
		if (sb.length() < 1) {
			sb.append(lang.getTranslationString("NoUsersOnline", "No Users online..."));
		}
		return sb.toString();
	}

	// get game rules
	long getGameRules() {
		return this.gameRules;
	}

	// get game rules of the round being played
	long getCurrentGameRules() {
		return gRO.getGameRules();
	}

	// send history one up
	private String getOneUp() {
		String tmp = "";
		if ((history.size() > 0) && (historyPosPointer >= -2)) {
			if (historyPosPointer == -2) {
				historyPosPointer = history.size() - 1;
				tmp = history.lastElement().toString();
			} else if (history.size() == 1) {
				tmp = history.lastElement().toString();
			} else if ((historyPosPointer <= history.size()) && (historyPosPointer > 0)) {
				try {
					tmp = history.elementAt(--historyPosPointer).toString();
				} catch (Exception e) {
					tmp = "";
				}
			} else if (historyPosPointer == 0) {
				historyPosPointer--;
			}
		}
		return tmp;
	}

	// send history one down
	private String getOneDown() {
		String tmp = "";
		if ((history.size() > 0) && (historyPosPointer < history.size())) {
			if (history.size() == 1) {
				tmp = history.lastElement().toString();
			} else if (historyPosPointer != -2) {
				if ((historyPosPointer >= -1) && (historyPosPointer < history.size() - 1)) {
					try {
						tmp = history.elementAt(++historyPosPointer).toString();
					} catch (Exception e) {
						tmp = "";
					}
				} else if (historyPosPointer < history.size()) {
					if (!history.lastElement().toString().equals(lastHistory)) {
						tmp = lastHistory;
					}
					historyPosPointer++;
				}
			}
		}
		return tmp;
	}

	// EventHandling for KeyListener
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_UP) {
			if ((historyPosPointer == -2) && (tfInput.getText().length() > 0)) {
				lastHistory = tfInput.getText();
			}
			tfInput.setText(getOneUp());
		} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			if (historyPosPointer == -2) {
				lastHistory = tfInput.getText();
			}
			tfInput.setText(getOneDown());
		}
	}

	// EventHandling for KeyListener
	public void keyReleased(KeyEvent e) {
	}

	// EventHandling for KeyListener
	public void keyTyped(KeyEvent e) {
	}

	// EventHandling for ActionListener
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(bStart)) {
			// A thread that has finished after Stop can be replaced, but a live one means the
			// server is still running.
			if (connect != null) {
				if (!connect.isAlive()) {
					startServer();
				} else {
					addLogEntry(lang.getTranslationString("ServerRunning", "Server already running!"));
				}
			} else {
				startServer();
			}
			tfInput.requestFocus();
		} else if (e.getSource().equals(bStop)) {
			if (connect != null) {
				connect.interrupt();
			}
			// The interrupted thread notices within the 1 s accept timeout, then closes clients
			// and the socket itself; until then Start finds it alive.
			tfInput.requestFocus();
		} else if (e.getSource().equals(bSetPassword)) {
			// Uses the same length rules as the console prompt, but a 1 to 5 character entry is
			// only logged instead of being asked again.
			String tmp = JOptionPane.showInputDialog(frame, lang.getTranslationString("PleaseEnterNewPassword", "Please enter the new password!") + "\n" + lang.getTranslationString("PasswordVisibleWhileTyping", "The password is visible while typing!") + "\n"
					+ lang.getTranslationString("NoPasswordToDisable", "Enter no password to disable the client admin mode!"), lang.getTranslationString("ClientAdminModePW", "Client Admin Mode Password"), JOptionPane.QUESTION_MESSAGE);
			if (tmp == null) {
				addLogEntry(lang.getTranslationString("AbortedPasswordChange", "Aborted, password not changed!"));
			} else if (tmp.length() > 5) {
				saveAdminPassword(tmp);
				addLogEntry(lang.getTranslationString("PasswordSuccessfully", "Password successfully changed!"));
			} else if (tmp.length() > 0) {
				addLogEntry(lang.getTranslationString("PasswordTooShort", "Password too short, password not changed!"));
			} else if (tmp.length() == 0) {
				saveAdminPassword(null);
				addLogEntry(lang.getTranslationString("NoPasswordEntered", "No password entered, client admin mode now disabled!"));
			}
		} else if (e.getSource().equals(bSetServername)) {
			String tmp = JOptionPane.showInputDialog(frame, lang.getTranslationString("PleaseEnterNewServername", "Please enter the new server name!") + "\n" + lang.getTranslationString("NoServernameToUseDefault", "Enter no server name to use default server name!"),
					lang.getTranslationString("Servername", "Server name"), JOptionPane.QUESTION_MESSAGE);
			if (tmp == null) {
				addLogEntry(lang.getTranslationString("AbortedServernameChange", "Aborted, server name not changed!"));
			} else if (tmp.indexOf(MASTERSERVER_DELIM) != -1) {
				addLogEntry(lang.getTranslationString("ServernameCharNotAllowed", "Char in server name not allowed:") + " " + MASTERSERVER_DELIM);
			} else if (tmp.length() > 50) {
				addLogEntry(lang.getTranslationString("ServernameTooLong", "Server name too long, server name not changed!"));
			} else if (tmp.length() > 3) {
				saveServername(tmp);
				addLogEntry(lang.getTranslationString("ServernameSuccessfully", "Server name successfully changed!"));
			} else if (tmp.length() > 0) {
				addLogEntry(lang.getTranslationString("ServernameTooShort", "Server name too short, server name not changed!"));
			} else if (tmp.length() == 0) {
				saveServername(DEFAULT_SERVERNAME);
				addLogEntry(lang.getTranslationString("NoServernameEntered", "No server name entered, using default name:") + " " + DEFAULT_SERVERNAME);
			}
		} else if (e.getSource().equals(bSetWelcomeMessage)) {
			String tmp = JOptionPane.showInputDialog(frame, lang.getTranslationString("PleaseEnterNewWelcomeMessage", "Please enter the new welcome message!") + "\n" + lang.getTranslationString("NoWelcomeMessageToUseDefault", "Enter no welcome message to disable it!"),
					lang.getTranslationString("WelcomeMessage", "Welcome Message"), JOptionPane.QUESTION_MESSAGE);
			if (tmp == null) {
				addLogEntry(lang.getTranslationString("AbortedWelcomeMessageChange", "Aborted, welcome message not changed!"));
			} else if (tmp.length() > 0) {
				saveWelcomeMessage(tmp);
				addLogEntry(lang.getTranslationString("WelcomeMessageSuccessfully", "Welcome message successfully changed!"));
			} else if (tmp.length() == 0) {
				saveWelcomeMessage(null);
				addLogEntry(lang.getTranslationString("NoWelcomeMessageEntered", "No welcome message entered, its now disabled!"));
			}
		} else if (e.getSource().equals(cbUseMasterserver)) {
			// Saved at once, but run() already captured the old value, so the listing changes only
			// after a restart.
			useMasterserver = cbUseMasterserver.isSelected();
			saveConfig();
		} else if (e.getSource().equals(bINetIP)) {
			// The lookup blocks the event thread, so a wait cursor is shown until it returns.
			bINetIP.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			String tmp = iIP.getInternetIP();
			bINetIP.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if (tmp != null) {
				addLogEntry(lang.getTranslationString("YourIPIs", "Your Internet IP is:") + "\n" + tmp);
			} else {
				addLogEntry(lang.getTranslationString("NoInternetIP", "Sorry, your Internet IP could not be determined!"));
			}
			tfInput.requestFocus();
		} else if (e.getSource().equals(bShowUsers)) {
			addLogEntry(showUsers());
		} else if (e.getSource() == heartbeatTimer) {
			// Any exception here, such as from encoding a null server name, is swallowed, so the
			// heartbeat then logs nothing; HTTP failures instead show up as the "ERROR" result.
			try {
				String result = sendHTTPReqest(MASTERSERVER + "?mode=serverheartbeat&servername=" + URLEncoder.encode(servername, "UTF-8") + "&player=" + Integer.toString(getPlayerCount(TYPE_ALL)) + "&gametype=" + Long.toString(gameRules) + "&version="
						+ Double.toString(SERVER_BUILD));
				addLogEntry(lang.getTranslationString("SentHeartbeat", "Heartbeat sent to Masterserver, result:") + " " + result);
			} catch (Exception ex) {
			}
		} else if (e.getSource() == checkConnTimer) {
			checkConnections();
		} else if (e.getSource().equals(tfInput)) {
			// Lines over 250 characters are refused, stay in the field and are not added to
			// history.
			if (tfInput.getText().length() > 250) {
				addLogEntry(lang.getTranslationString("TextToLong", "Text line to long!"));
			} else if (tfInput.getText().length() > 0) {
				// Every accepted line goes into history and browsing is reset, even if it turns
				// out to be an unknown command.
				history.addElement(tfInput.getText());
				historyPosPointer = -2;
				// Commands are matched by lowercase prefix in this order, so longer names sharing
				// a prefix must stay distinct; "/kick" with no trailing space falls through to
				// unknown command.
				if (tfInput.getText().toLowerCase().startsWith("/showusers")) {
					addLogEntry(showUsers());
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/help")) {
					showHelp();
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/servername")) {
					addLogEntry(lang.getTranslationString("CurrentServername", "Current servername:") + " " + servername);
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/welcomemsg")) {
					addLogEntry(lang.getTranslationString("CurrentWelcomeMessage", "Current welcome message:"));
					if (welcomeMessage != null) {
						StringTokenizer stMSG = new StringTokenizer(welcomeMessage, "§", false);
						while (stMSG.hasMoreTokens()) {
							addLogEntry(stMSG.nextToken());
						}
					} else {
						addLogEntry(lang.getTranslationString("WelcomeDisabled", "Welcome Message disabled!"));
					}
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/?")) {
					showHelp();
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/showrules")) {
					tfInput.setText("");
					addLogEntry(lang.getTranslationString("ShowCurrentGameRules", "Following rules are currently activated (maybe not for the current round):"));
					if ((gameRules & RULE_ALLCARDS) == RULE_ALLCARDS) {
						addLogEntry(lang.getTranslationString("AcceptAllCards", "Allow to cheat with wrong cards!"));
					}
					if ((gameRules & RULE_CUMULATECARDS) == RULE_CUMULATECARDS) {
						addLogEntry(lang.getTranslationString("CumulateCards", "Allow to cumulate 2+ or 4+ cards!"));
					}
					if (gameRules == 0) {
						addLogEntry(lang.getTranslationString("NoRules", "No rules activated!"));
					}
				} else if (tfInput.getText().toLowerCase().startsWith("/listrules")) {
					tfInput.setText("");
					addLogEntry(lang.getTranslationString("RuleListInfo", "The following game rules are possible for /setrule and /removerule commands:"));
					addLogEntry("cumulate - " + lang.getTranslationString("CumulateCards", "Allow to cumulate 2+ or 4+ cards!"));
				} else if (tfInput.getText().toLowerCase().startsWith("/setrule")) {
					// "/setrule cumulate" gives "cumulate"; a bare "/setrule" is shorter than the
					// 9-character prefix and yields "", which setGameRule rejects.
					String ruleName = tfInput.getText().length() >= "/setrule ".length() ? tfInput.getText().substring("/setrule ".length()) : "";
					if (setGameRule(ruleName)) {
						addLogEntry(lang.getTranslationString("RulesChanged", "Game rules changed for next game round!"));
					} else {
						addLogEntry(lang.getTranslationString("RuleNotFound", "Game rule not found!"));
					}
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/removerule")) {
					String ruleName = tfInput.getText().length() >= "/removerule ".length() ? tfInput.getText().substring("/removerule ".length()) : "";
					if (removeGameRule(ruleName)) {
						addLogEntry(lang.getTranslationString("RulesChanged", "Game rules changed for next game round!"));
					} else {
						addLogEntry(lang.getTranslationString("RuleNotFound", "Game rule not found!"));
					}
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/ping")) {
					addLogEntry(lang.getTranslationString("SendingPing", "Sending ping to all connected clients..."));
					broadcast(Connection.PONG);
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/kick ")) {
					// kick specified user
					addLogEntry(kickUser(tfInput.getText().substring(6)));
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/reloadcfg")) {
					// reload config
					loadConfig();
					addLogEntry(lang.getTranslationString("ConfigReloaded", "Config file reloaded!"));
					tfInput.setText("");
				} else if (tfInput.getText().toLowerCase().startsWith("/")) {
					addLogEntry(lang.getTranslationString("UnknownCommand", "Unknown command! Try") + " /help!");
				} else {
					// In debug mode the raw text goes out as a protocol line; otherwise it is sent
					// as a chat message with the "JOneServer" sender and '?' in front of the text.
					if (DEBUG) {
						broadcast(tfInput.getText());
						addLogEntry(tfInput.getText());
					} else {
						broadcast(Connection.CHAT_MSG + "JOneServer?" + tfInput.getText());
						addLogEntry("JOneServer\t" + tfInput.getText());
					}
					tfInput.setText("");
				}
			}
			tfInput.requestFocus();
		}
	}

	// EventHandling for Runnable
	public void run() {
		// Runs on the connect thread from startServer; the connection check and master server
		// registration begin only while the server is listening.
		checkConnTimer.start();
		boolean currentMasterserver = useMasterserver;
		if (currentMasterserver) {
			heartbeatTimer.start();
			try {
				String result = sendHTTPReqest(MASTERSERVER + "?mode=addserver&servername=" + URLEncoder.encode(servername, "UTF-8") + "&player=" + Integer.toString(getPlayerCount(TYPE_ALL)) + "&gametype=" + Long.toString(gameRules) + "&version=" + Double.toString(SERVER_BUILD));
				addLogEntry(lang.getTranslationString("SentToMasterserver", "Server sent to masterserver list, result:") + " " + result);
			} catch (Exception ex) {
			}
		}
		try {
			// accept wakes every second, so an interrupt from Stop or goOffline ends the loop
			// within about a second. Thread.interrupted clears the flag, so the log lines after the
			// loop can still wait for the log's lock.
			listen.setSoTimeout(1000);
			while (!Thread.interrupted()) {
				try {
					Socket client = listen.accept();
					// With 10 tracked connections, an extra client is still wrapped, with the last
					// argument true, but is not stored in the list.
					if (connections.size() >= 10) {
						new Connection(this, client, lang, true);
					} else {
						Connection c = new Connection(this, client, lang, false);
						connections.addElement(c);
					}
				} catch (SocketTimeoutException ste) {
					// timeout only to recheck the interrupt flag
				}
			}
			// Reached only after an interrupt; an IOException skips straight to the catch, so
			// clients are not sent EXIT_GAME and the socket is not closed on that path.
			closeAllClients();
			listen.close();
		} catch (IOException e) {
			printDebugLog(e);
			if (DEBUG) {
				System.err.println("Fehler beim Warten auf Verbindungen: " + e);
			}
		}
		// Uses the value captured at start so a server that registered also removes itself, even
		// if the checkbox changed meanwhile.
		if (currentMasterserver) {
			heartbeatTimer.stop();
			try {
				String result = sendHTTPReqest(MASTERSERVER + "?mode=removeserver");
				addLogEntry(lang.getTranslationString("RemovedFromMasterserver", "Server removed from masterserver list, result:") + " " + result);
			} catch (Exception ex) {
			}
		}
		addLogEntry(lang.getTranslationString("ServerStopped", "Server stopped..."));
		checkConnTimer.stop();
	}

	// get local address names
	private String getLocalIPAddresses() {
		StringBuffer addresses = new StringBuffer();
		try {
			InetAddress[] ia = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = 0; i < ia.length; i++) {
				if (i > 0) {
					addresses.append(" / ");
				}
				String tmp = ia[i].toString();
				addresses.append(tmp.substring(tmp.indexOf("/") + 1));
			}
		} catch (Exception e) {
			printDebugLog(e);
			if (DEBUG) {
				e.printStackTrace();
			}
		}
		return addresses.toString();
	}

	// close all client connections
	private void closeAllClients() {
		for (int i = 0; i < connections.size(); i++) {
			Connection you = (Connection) connections.elementAt(i);
			you.send(Connection.EXIT_GAME);
			you.startDisconnectTimer();
		}
	}

	// send the list of not playing users to all users
	void refreshLists() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < connections.size(); i++) {
			Connection you = (Connection) connections.elementAt(i);
			if (!you.isPlaying()) {
				if (sb.length() > 0) {
					sb.append("?");
				}
				sb.append(you.getNickName());
				sb.append("+");
				sb.append(you.isReady());
			}
		}
		broadcast(Connection.NICK_LIST + sb.toString());
	}

	// build the list of all users
	String getPlayerList() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < connections.size(); i++) {
			Connection you = (Connection) connections.elementAt(i);
			if (i > 0) {
				sb.append("?");
			}
			sb.append(you.getNickName());
			sb.append("+");
			sb.append(you.isReady());
		}
		return sb.toString();
	}

	// get all nicknames
	Vector getNickNames(int type) {
		Vector nicktmp = new Vector();
		for (int i = 0; i < connections.size(); i++) {
			Connection you = (Connection) connections.elementAt(i);
			// TYPE_PLAYING keeps only playing connections, TYPE_NOTPLAYING only idle ones, and
			// TYPE_ALL or any other value keeps all of them.
			if ((type == TYPE_ALL) || (((!you.isPlaying()) || (type != TYPE_NOTPLAYING)) && ((you.isPlaying()) || (type != TYPE_PLAYING)))) {
				nicktmp.addElement(you.getNickName());
			}
		}
		return nicktmp;
	}

	// called by running game to send next action
	void handlePlayerAction(Connection player, int card) {
		gRO.checkAction(player, card);
	}

	// called by running game to do ready check for next game
	void checkReady() {
		gRO.checkReady();
	}

	// check all connections, remove dead / offline connections, check running game
	private void checkConnections() {
		// i is decremented after each removal so the element that moves into the freed index is
		// checked too; each removal rechecks the running game and the ready state.
		for (int i = 0; i < connections.size(); i++) {
			Connection you = (Connection) connections.elementAt(i);
			if ((!you.isAlive()) || (!you.isOnline())) {
				if (DEBUG) {
					System.out.println("Remove dead connection from player " + you.getNickName());
				}
				handleLeavingPlayer(you);
				you.startDisconnectTimer();
				connections.removeElementAt(i);
				gRO.checkRunningGame();
				gRO.checkReady();
				i--;
			}
		}
	}

	// get player from nickname
	Connection getConnectionFromNick(String nickname) {
		// Returns the first connection with an exact nick match, or null if there is none.
		Connection retValue = null;
		for (int i = 0; i < connections.size(); i++) {
			Connection you = (Connection) connections.elementAt(i);
			if (you.getNickName().equals(nickname)) {
				retValue = you;
				break;
			}
		}
		return retValue;
	}

	// delete client connections
	void delConnection(Connection you) {
		handleLeavingPlayer(you);
		connections.removeElement(you);
		gRO.checkRunningGame();
		gRO.checkReady();
	}

	// handles leaving player
	void handleLeavingPlayer(Connection you) {
		gRO.handleLeavingPlayer(you);
	}

	// message all users
	public void broadcast(String msg) {
		// Sends to every tracked connection in list order; clients over the limit that were never
		// stored receive nothing.
		for (int i = 0; i < connections.size(); i++) {
			Connection you = (Connection) connections.elementAt(i);
			you.send(msg);
		}
	}

	// send http request
	private String sendHTTPReqest(String urlString) {
		// Plain GET without caching; response lines are joined without separators until the end or
		// the first line starting with "<br", and a non-200 status or any exception returns
		// "ERROR".
		try {
			URL url = new URL(urlString);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestMethod("GET");
			httpCon.setUseCaches(false);
			if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String line;
				StringBuffer sb = new StringBuffer();
				BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
				while (((line = br.readLine()) != null) && (!line.startsWith("<br"))) {
					sb.append(line);
				}
				br.close();
				return sb.toString();
			} else {
				return "ERROR";
			}
		} catch (Exception e) {
			return "ERROR";
		}
	}

	public static void main(String[] args) {
		boolean debugValue = false;
		boolean textValue = false;
		boolean minValue = false;
		// Only the first argument is examined, so debug, text and min cannot be combined; an
		// unrecognized argument prints the help and exits like /help.
		if ((args != null) && (args.length > 0)) {
			if ((args[0].equalsIgnoreCase("/debug")) || (args[0].equalsIgnoreCase("-debug")) || (args[0].equalsIgnoreCase("-d"))) {
				debugValue = true;
			} else if ((args[0].equalsIgnoreCase("/text")) || (args[0].equalsIgnoreCase("-text")) || (args[0].equalsIgnoreCase("-t"))) {
				textValue = true;
			} else if ((args[0].equalsIgnoreCase("/min")) || (args[0].equalsIgnoreCase("-min")) || (args[0].equalsIgnoreCase("-m"))) {
				minValue = true;
			} else if ((args[0].equalsIgnoreCase("/help")) || (args[0].equalsIgnoreCase("-help")) || (args[0].equalsIgnoreCase("-h"))) {
				System.out.println("JOneServer Version " + VERSION);
				System.out.println(showArgsHelp());
				return;
			} else {
				System.out.println("JOneServer Version " + VERSION);
				System.out.println(showArgsHelp());
				return;
			}
		}
		new JOneServer(debugValue, textValue, minValue);
	}

	// Get the arguments help
	private static String showArgsHelp() {
		return "/help\tShows this help text." + "\n" + "/text\tEnables the text mode without gui." + "\n" + "/min\tStarts the server and minimizes the gui on start.";
	}

}
