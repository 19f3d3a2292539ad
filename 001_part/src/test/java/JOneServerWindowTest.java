/*
 * Opens the server window, finds its log area and its Start and Stop buttons, and clicks them on
 * the event thread. The test holds the log document's read lock for two seconds across the stop
 * click, as painting would. It then checks that the final log line still arrives once the lock is
 * released.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

import org.junit.After;
import org.junit.Test;

/** The server window, driven through its own buttons; needs a display. */
public class JOneServerWindowTest {

	private JFrame frame;

	@After
	public void tearDown() {
		if (frame != null) {
			frame.dispose();
		}
		new File(TestClient.INI).delete();
	}

	@Test
	public void stopLogsServerStoppedWhileTheLogIsPainted() throws Exception {
		TestClient.writeConfig();
		new JOneServer(false, false, false);
		for (Frame f : Frame.getFrames()) {
			// getFrames also returns disposed frames, so only a displayable one is taken.
			if (f.isDisplayable() && f.getTitle().startsWith("JOneServer")) {
				frame = (JFrame) f;
			}
		}
		JTextArea log = (JTextArea) find(frame, null);
		AbstractButton start = (AbstractButton) find(frame, "Start Server");
		AbstractButton stop = (AbstractButton) find(frame, "Stop Server");
		SwingUtilities.invokeAndWait(start::doClick);
		AbstractDocument doc = (AbstractDocument) log.getDocument();
		// painting holds the read lock; the server's thread ends its loop while it is held
		doc.readLock();
		try {
			SwingUtilities.invokeAndWait(stop::doClick);
			Thread.sleep(2000);
		} finally {
			doc.readUnlock();
		}
		// Waits up to 50 × 100 ms after the release for the line to be appended.
		for (int i = 0; i < 50 && !log.getText().contains("Server stopped..."); i++) {
			Thread.sleep(100);
		}
		assertTrue(log.getText(), log.getText().endsWith("Server stopped..."));
	}

	/** The button with this text, or with null the text area. */
	private static Component find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (text == null ? child instanceof JTextArea : child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
