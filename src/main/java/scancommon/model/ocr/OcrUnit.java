/*
 * The shared base of every level of the page tree, from page down to char, each typed by the kind
 * of child it holds. Besides its fields, it does two tree walks: pruneChildren drops empty
 * containers and determineBoxes fills a container's box from its children.
 */
package scancommon.model.ocr;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A unit of the OCR page tree: a box as fractions of the page, a confidence from 0 to 1, a
 * language (CSDK number), a point size, a baseline as a fraction of the page height, and its
 * children.
 */
public abstract class OcrUnit<C extends OcrUnit<?>> {

    public enum FontType { Serif }

    private Rectangle2D bBox;
    private float confidence;
    private int language;
    private Float pointSize;
    private double baseLine;
    private final List<C> children = new ArrayList<>();

    public Rectangle2D getbBox() { return bBox; }

    public void setbBox(Rectangle2D bBox) { this.bBox = bBox; }

    public float getConfidence() { return confidence; }

    public void setConfidence(float confidence) { this.confidence = confidence; }

    public int getLanguage() { return language; }

    public void setLanguage(int language) { this.language = language; }

    public Float getPointSize() { return pointSize; }

    public void setPointSize(Float pointSize) { this.pointSize = pointSize; }

    public double getBaseLine() { return baseLine; }

    public void setBaseLine(double baseLine) { this.baseLine = baseLine; }

    public void add(C child) { children.add(child); }

    public void remove(C child) { children.remove(child); }

    public int getChildCount() { return children.size(); }

    /**
     * A read-only view that still shows children added later.
     */
    public List<C> getChildren() { return Collections.unmodifiableList(children); }

    /** Removes, below this unit, every container left with no children; chars are leaves. */
    void pruneChildren() {
        // Children are pruned first, so a paragraph whose lines all lose their words is already
        // empty when its parent checks it.
        children.forEach(OcrUnit::pruneChildren);
        children.removeIf(child -> !(child instanceof OcrChar) && child.getChildCount() == 0);
    }

    /**
     * Gives each container below and including this one the union of its children's boxes.
     * With recompute false, a unit that already has a box keeps it.
     *
     * @return This unit's box.
     */
    public Rectangle2D determineBoxes(boolean recompute) {
        Rectangle2D union = null;
        for (C child : children) {
            Rectangle2D box = child.determineBoxes(recompute);
            // getBounds2D copies the first box, so the union never shares an object with a child,
            // and null boxes are skipped. For example (0.1, 0.4, 0.2, 0.1) and (0.5, 0.4, 0.1,
            // 0.1) unite to (0.1, 0.4, 0.5, 0.1).
            if (box != null)
                union = (union == null) ? box.getBounds2D() : union.createUnion(box);
        }
        // A unit with no boxed children, a char for instance, keeps and returns its own box.
        if (union != null && (recompute || bBox == null))
            bBox = union;
        return bBox;
    }
}
