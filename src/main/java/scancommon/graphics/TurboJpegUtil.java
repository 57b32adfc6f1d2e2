/*
 * Loads the TurboJPEG native library by name through NativeUtils.
 */
package scancommon.graphics;

import scanclient.util.NativeUtils;

public final class TurboJpegUtil {

    /**
     * JNA maps this name to the platform's file, such as libturbojpeg.so on Linux.
     */
    private static final String LIB_NAME = "turbojpeg";

    private TurboJpegUtil() {
    }

    /** Loads the TurboJPEG library; NativeUtils keeps it loaded, so a second call loads nothing. */
    public static void loadNativeLibs() {
        NativeUtils.loadLibraryNoInterface(LIB_NAME);
    }
}
