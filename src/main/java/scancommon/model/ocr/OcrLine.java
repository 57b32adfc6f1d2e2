/*
 * A line of the page tree; its children are words.
 */
package scancommon.model.ocr;

public class OcrLine extends OcrUnit<OcrWord> {

    /** Stores the baseline given in pixels as a fraction of the page height. */
    public void setBaseLine(double pixels, int pageHeight) {
        // For example 245 pixels on a 500-pixel page gives 0.49.
        setBaseLine(pixels / pageHeight);
    }
}
