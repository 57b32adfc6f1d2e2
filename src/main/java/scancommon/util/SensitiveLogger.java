/*
 * Has only a private constructor and no members, so it is never instantiated.
 */
package scancommon.util;

/**
 * Names the log4j logger for raw OCR data, which is logged at trace level only.
 */
public final class SensitiveLogger {

    private SensitiveLogger() {
    }
}
