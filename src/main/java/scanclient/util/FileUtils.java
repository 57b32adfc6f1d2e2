/*
 * Two file helpers: a recursive delete that logs a failure and reports it as false, and a
 * stream-to-file copy.
 */
package scanclient.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FileUtils {

    private static final Logger logger = LogManager.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Deletes a folder and all below it; a missing folder counts as deleted.
     *
     * @return True when no error occurred.
     */
    public static boolean deleteDir(File dir) {
        try {
            // Delegates to Commons IO; either exception type is logged with the absolute path and
            // becomes false, so callers never see it thrown.
            org.apache.commons.io.FileUtils.deleteDirectory(dir);
            return true;
        } catch (IOException | IllegalArgumentException ex) {
            logger.error("Could not delete " + dir.getAbsolutePath(), ex);
            return false;
        }
    }

    /**
     * Writes the rest of the stream to the file and leaves the stream open, so that an archive
     * stream can go on to its next entry.
     */
    public static void toFile(InputStream in, File file) throws IOException {
        // Copies until the stream ends and overwrites an existing file; the stream is not closed,
        // so closing it stays with the caller.
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
