import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

/**
 * Translations shared by JOneServer and JOne. loadTranslation reads
 * directory/prefix + language + suffix (e.g. Languages/JOne_de.lng) as key=value lines in UTF-8,
 * where language is that of the default locale. Every caller hands its English text, which is
 * used for any key the file lacks, or when there is no file.
 */
public class AppTranslation {

	private String languageDirectory = ".";
	private String languageFilePrefix = "";
	private String languageFileSuffix = "";
	private Properties translation = new Properties();

	public void setLanguageDirectory(String directory) {
		languageDirectory = directory;
	}

	public void setLanguageFilePrefix(String prefix) {
		languageFilePrefix = prefix;
	}

	public void setLanguageFileSuffix(String suffix) {
		languageFileSuffix = suffix;
	}

	public void loadTranslation() {
		// Clearing first keeps keys from an earlier file when the new one is missing.
		translation.clear();
		// The locale is read on every load, so a change takes effect on the next load.
		File languageFile = new File(languageDirectory, languageFilePrefix + Locale.getDefault().getLanguage() + languageFileSuffix);
		if (languageFile.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(languageFile), "UTF-8")) {
				translation.load(r);
			} catch (Exception e) {
				// A file that fails partway is dropped whole, so all text falls back to English.
				translation.clear();
			}
		}
	}

	public String getTranslationString(String key, String text) {
		return translation.getProperty(key, text);
	}

	// %1 in the text is replaced by arg
	public String getTranslationString(String key, String text, String arg) {
		// Every %1 is replaced. A null arg throws NullPointerException.
		return getTranslationString(key, text).replace("%1", arg);
	}
}
