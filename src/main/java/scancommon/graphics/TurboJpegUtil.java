package scancommon.graphics;

import scanclient.util.NativeUtils;

public final class TurboJpegUtil {

    private static final String LIB_NAME = "turbojpeg";

    private static boolean loaded = false;

    private TurboJpegUtil() {
    }

    /** Loads the TurboJPEG library once. */
    public static synchronized void loadNativeLibs() {
        if (loaded)
            return;
        NativeUtils.loadLibraryNoInterface(LIB_NAME);
        loaded = true;
    }
}
