/*
 * Pairs the page supplier with a rotation fixed at construction.
 */
package scancommon.model.ocr;

import java.util.function.Supplier;

/**
 * An OCR page and its rotation in degrees.
 */
public class OcrPageInfo {

    private final Supplier<OcrPage> page;
    private final double rotation;

    public OcrPageInfo(Supplier<OcrPage> page, double rotation) {
        this.page = page;
        this.rotation = rotation;
    }

    /**
     * Calls the supplier each time, so whether a new page is built depends on the supplier.
     */
    public OcrPage getPage() { return page.get(); }

    public double getRotation() { return rotation; }
}
