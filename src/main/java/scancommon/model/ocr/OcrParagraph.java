/*
 * A paragraph of the page tree; its children are lines.
 */
package scancommon.model.ocr;

public class OcrParagraph extends OcrUnit<OcrLine> {
}
