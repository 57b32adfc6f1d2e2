/*
 * Holds one page's size in pixels and its rotation, and uses them to turn boxes about the page
 * centre and to scale boxes to page fractions.
 */
package scancommon.util;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Geometry of one page: turns boxes by the page's rotation and makes them relative to the page.
 */
public class G2DHelper {

    private final int width;
    private final int height;
    private double rotAngle;
    private double skewAngle;

    public G2DHelper(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The rotation in degrees. */
    public double getRotAngle() { return rotAngle; }

    public void setRotAngle(double rotAngle) { this.rotAngle = rotAngle; }

    /** The skew in degrees. */
    public double getSkewAngle() { return skewAngle; }

    /**
     * Turns a box back by the rotation angle about the page centre, so that a box on a text line
     * that slopes by that angle comes out straight.
     */
    public Shape translateShape(Rectangle2D box) {
        // On a 1000 by 500 page the pivot is (500, 250); the result is a Shape because a turned
        // rectangle is no longer axis-aligned.
        return AffineTransform.getRotateInstance(Math.toRadians(-rotAngle), width / 2.0, height / 2.0).createTransformedShape(box);
    }

    /** The box as fractions of the page: x / width, y / height, w / width, h / height. */
    public Rectangle2D getRel(Rectangle2D box) {
        // A box at (100, 200), 100 by 50 pixels, on a 1000 by 500 page gives (0.1, 0.4, 0.1, 0.1).
        return new Rectangle2D.Double(box.getX() / width, box.getY() / height, box.getWidth() / width, box.getHeight() / height);
    }
}
