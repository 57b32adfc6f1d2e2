/*
 * A word of the page tree; its children are characters.
 */
package scancommon.model.ocr;

public class OcrWord extends OcrUnit<OcrChar> {
}
