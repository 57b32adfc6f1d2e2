/*
 * Keeps rotation angles in a single range.
 */
package scancommon.util;

public final class G2DUtils {

    private G2DUtils() {
    }

    /** The angle in degrees brought into (-180, 180]. */
    public static double fixRotationAngle(double angle) {
        // For example 270 gives -90, 540 gives 180, and -180 gives 180.
        double fixed = angle % 360;
        if (fixed <= -180)
            fixed += 360;
        else if (fixed > 180)
            fixed -= 360;
        return fixed;
    }
}
