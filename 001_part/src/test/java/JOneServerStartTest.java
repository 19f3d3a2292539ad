/*
 * Runs JOneServer with -min in a separate headless JVM, its classpath built from where JOneServer
 * and AppTranslation were loaded, and passes once a client can log in on its port.
 */
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.ConnectException;

import org.junit.Test;

/** JOneServer started as a program of its own, on a machine without a display. */
public class JOneServerStartTest {

	@Test
	public void minimizedStartWithoutDisplayServesInTextMode() throws Exception {
		TestClient.writeConfig();
		String classPath = new File(JOneServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ new File(AppTranslation.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", classPath, "JOneServer", "-min")
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		TestClient alice = null;
		try {
			// Retries every 100 ms, up to 100 times, while the process lives; a refused connection
			// means the server is not listening yet.
			for (int i = 0; i < 100 && alice == null && server.isAlive(); i++) {
				try {
					alice = TestClient.login("alice");
				} catch (ConnectException e) {
					Thread.sleep(100);
				}
			}
			assertNotNull("no server on the port", alice);
			alice.close();
		} finally {
			server.destroy();
			server.waitFor();
			new File(TestClient.INI).delete();
		}
	}
}
