import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This class asks the server to confirm the exit when the window is closed.
 * 
 */
class WindowExitListener extends WindowAdapter {
	
	final JOneServer server;
	
	WindowExitListener(JOneServer server) {
		this.server = server;
	}
	
	public void windowClosing(final WindowEvent e) {
		// Closing the window only asks the server; confirmExit decides whether to exit.
		server.confirmExit();
	}

}
