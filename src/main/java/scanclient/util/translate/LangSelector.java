/*
 * Turns a language index file into a list of enabled LangSetting records; the factory decides
 * which LangSetting subclass each record becomes.
 */
package scanclient.util.translate;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LangSelector {

    private static final Logger logger = LogManager.getLogger(LangSelector.class);

    private LangSelector() {
    }

    /**
     * Reads an index file of one language a line, "code;name;archive;enabled", for example
     * "eng;English;eng.zip;1". Blank lines and lines starting with '#' are skipped; enabled is 1
     * or 0.
     *
     * @return The enabled records, in file order.
     * @throws UncheckedIOException The file cannot be read.
     */
    public static List<LangSetting> loadLangsFromIndexFile(File indexFile, LangSettingFactory factory) {
        List<String> lines;
        try {
            lines = Files.readAllLines(indexFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Checked read errors, including bytes that are not valid UTF-8, leave the method as
            // UncheckedIOException.
            throw new UncheckedIOException(ex);
        }
        List<LangSetting> langs = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // Each field is trimmed below, so " eng ; English ; eng.zip ; 1 " reads as eng,
            // English, eng.zip and true.
            String[] fields = line.split(";");
            // A line of three or five fields is logged and skipped rather than failing the whole
            // file.
            if (fields.length != 4) {
                logger.warn("Skipping malformed line in {}: {}", indexFile, line);
                continue;
            }
            // Only the exact text "1" enables a record; "0", "yes" and "true" all read as
            // disabled.
            LangSetting lang = factory.create(fields[0].trim(), fields[1].trim(), fields[2].trim(), "1".equals(fields[3].trim()));
            if (lang.isEnabled())
                langs.add(lang);
        }
        return langs;
    }
}
