/*
 * Loads native libraries by name through JNA and keeps a map of them, so each name is loaded once
 * however often it is asked for.
 */
package scanclient.util;

import com.sun.jna.NativeLibrary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NativeUtils {

    private static final Logger logger = LogManager.getLogger(NativeUtils.class);

    /** Held here so that JNA keeps the libraries loaded. */
    private static final Map<String, NativeLibrary> loaded = new ConcurrentHashMap<>();

    private NativeUtils() {
    }

    /**
     * Loads a native library by name through JNA, with no interface mapped, and keeps it loaded.
     *
     * @throws UnsatisfiedLinkError The library cannot be found or loaded.
     */
    public static void loadLibraryNoInterface(String name) {
        // computeIfAbsent runs getInstance at most once per name; if it throws, nothing is stored,
        // the error reaches the caller and a later call tries again.
        NativeLibrary lib = loaded.computeIfAbsent(name, NativeLibrary::getInstance);
        logger.debug("Loaded native library {} from {}", name, lib.getFile());
    }
}
