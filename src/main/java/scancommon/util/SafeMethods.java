/*
 * A close that accepts null and logs an IOException instead of throwing it.
 */
package scancommon.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SafeMethods {

    private static final Logger logger = LogManager.getLogger(SafeMethods.class);

    private SafeMethods() {
    }

    /**
     * Closes a stream that may be null; an IOException on close is logged, not thrown.
     */
    public static void close(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ex) {
            logger.warn("Failed to close " + closeable, ex);
        }
    }
}
