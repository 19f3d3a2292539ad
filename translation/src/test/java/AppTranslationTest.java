/*
 * Writes a UTF-8 language file for the default locale's language into a temporary directory. It
 * checks that loaded keys are translated, that %1 is filled in, and that a missing key falls back
 * to the handed text.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

public class AppTranslationTest {

	@Test
	public void languageFileOfDefaultLocaleIsUsedElseTheHandedText() throws Exception {
		File dir = Files.createTempDirectory("lang").toFile();
		File file = new File(dir, "JOne_" + Locale.getDefault().getLanguage() + ".lng");
		Files.write(file.toPath(), "Server=Sérveur\nClosed=Connexion de %1 fermée\n".getBytes(StandardCharsets.UTF_8));
		AppTranslation lang = new AppTranslation();
		lang.setLanguageDirectory(dir.getPath());
		lang.setLanguageFilePrefix("JOne_");
		lang.setLanguageFileSuffix(".lng");
		lang.loadTranslation();
		// The file is deleted right after loading, so the asserts show the entries were kept in
		// memory.
		file.delete();
		dir.delete();

		assertEquals("Sérveur", lang.getTranslationString("Server", "Server"));
		assertEquals("Connexion de bob fermée", lang.getTranslationString("Closed", "Connection from %1 closed...", "bob"));
		assertEquals("Player bob joins", lang.getTranslationString("Missing", "Player %1 joins", "bob"));
	}
}
