/*
 * A zone of the page tree; its children are paragraphs.
 */
package scancommon.model.ocr;

public class OcrZone extends OcrUnit<OcrParagraph> {
}
