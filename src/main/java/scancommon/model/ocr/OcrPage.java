/*
 * The root of the page tree, holding the zones plus the page's size, resolution and reject
 * character.
 */
package scancommon.model.ocr;

public class OcrPage extends OcrUnit<OcrZone> {

    private char rejectChar;
    private int width;
    private int height;
    private double dpiX;
    private double dpiY;

    public char getRejectChar() { return rejectChar; }

    public void setRejectChar(char rejectChar) { this.rejectChar = rejectChar; }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }

    public void setHeight(int height) { this.height = height; }

    public double getDpiX() { return dpiX; }

    public void setDpiX(double dpiX) { this.dpiX = dpiX; }

    public double getDpiY() { return dpiY; }

    public void setDpiY(double dpiY) { this.dpiY = dpiY; }

    /** Removes every zone, paragraph, line and word left with no children. */
    public void prune() {
        // Runs depth-first from the page, so a zone whose paragraphs all empty out is removed too;
        // the page itself is never removed.
        pruneChildren();
    }
}
