/*
 * Feeds hand-written hOCR for a 1000 by 500 page at 300 DPI to TesseractConverter and checks the
 * page tree and rotation that come out. The tests cover pruning of empty units, language carried
 * down from line to char, boxes as page fractions, the mean baseline slope, header-like line
 * classes and a parse failure.
 */
package com.miriria.extract.tess;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

import scancommon.extract.OcrException;
import scancommon.model.ocr.OcrChar;
import scancommon.model.ocr.OcrLine;
import scancommon.model.ocr.OcrPage;
import scancommon.model.ocr.OcrParagraph;
import scancommon.model.ocr.OcrWord;
import scancommon.model.ocr.OcrZone;

class TesseractConverterTest {

    private static String hocr(String body) {
        // Every test page is 1000 by 500 pixels, which the converter is also given, so a pixel x
        // is divided by 1000 and a pixel y by 500.
        return "<html><body><div class='ocr_page' title='bbox 0 0 1000 500'>" + body + "</div></body></html>";
    }

    private static String line(String bbox, String baseline, String words) {
        // The title holds the box, then the baseline as slope and offset.
        return "<span class='ocr_line' title='bbox " + bbox + "; baseline " + baseline + "'>" + words + "</span>";
    }

    @Test
    void emptyUnitsAreDroppedAndLanguagesCarriedForward() throws Exception {
        String words = "<span class='ocrx_word' title='bbox 100 200 200 250; x_wconf 90; x_fsize 12'></span>"
                + "<span class='ocrx_word' title='bbox 300 200 400 250; x_wconf 80; x_fsize 12'>"
                + "<span class='ocrx_cinfo' title='x_bboxes 300 200 350 250; x_conf 75.5'>A</span></span>"
                + "<span class='ocrx_word' lang='fra' title='bbox 450 200 500 250; x_wconf 70; x_fsize 10'></span>";
        String body = "<div class='ocr_carea' title='bbox 0 0 1 1'>"
                + "<p class='ocr_par' title='bbox 0 0 1 1'></p>"
                + "<p class='ocr_par' title='bbox 0 0 1 1'>" + line("100 100 500 150", "0 -10", "")
                + "<span class='ocr_line' lang='deu' title='bbox 100 200 500 250; baseline 0 -5'>" + words + "</span></p></div>";
        // The first and last words, the last marked fra, have no chars, and the first paragraph
        // and the first line are empty, so all four are pruned away.
        OcrPage page = new TesseractConverter(hocr(body), 1000, 500, 300, 300).getOcrPage_DOM();

        assertEquals(new Rectangle2D.Double(0, 0, 1, 1), page.getbBox());
        assertEquals(1, page.getChildCount());
        OcrZone zone = page.getChildren().get(0);
        assertEquals(1, zone.getChildCount());
        OcrParagraph para = zone.getChildren().get(0);
        // 0 is English's number; the line's lang deu gives German's number, 1.
        assertEquals(0, para.getLanguage());
        assertEquals(1, para.getChildCount());
        OcrLine line = para.getChildren().get(0);
        assertEquals(1, line.getChildCount());
        assertEquals(1, line.getLanguage());
        // The offset -5 from the line's bottom at 250 gives 245 pixels, divided by the height 500.
        assertEquals(245.0 / 500, line.getBaseLine(), 1e-9);
        OcrWord word = line.getChildren().get(0);
        // The word's bbox 300 200 400 250 gives x 300/1000, y 200/500, width 100/1000 and height
        // 50/500.
        assertEquals(new Rectangle2D.Double(0.3, 0.4, 0.1, 0.1), word.getbBox());
        assertEquals(0.8f, word.getConfidence());
        assertEquals(line.getBaseLine(), word.getBaseLine());
        OcrChar ch = word.getChildren().get(0);
        assertEquals('A', ch.getChar());
        // x_conf 75.5 on a 0 to 100 scale becomes 0.755; the char has no lang of its own and takes
        // the line's.
        assertEquals(0.755f, ch.getConfidence(), 1e-6);
        assertEquals(12f, ch.getPointSize());
        assertEquals(1, ch.getLanguage());
        // The char's x_bboxes 300 200 350 250 gives a width of 50/1000.
        assertEquals(new Rectangle2D.Double(0.3, 0.4, 0.05, 0.1), ch.getbBox());
        // zones and paragraphs take the union of their children's boxes; lines keep their own
        assertEquals(line.getbBox(), zone.getbBox());
    }

    @Test
    void rotationIsTheMeanBaselineSlope() throws Exception {
        String body = "<div class='ocr_carea' title='bbox 0 0 1 1'><p class='ocr_par' title='bbox 0 0 1 1'>"
                + line("100 100 900 150", "0.01 -5", "") + line("100 200 900 250", "0.03 -5", "") + "</p></div>";
        TesseractConverter conv = new TesseractConverter(hocr(body), 1000, 500, 300, 300);
        conv.getOcrPage_DOM();
        // The slopes 0.01 and 0.03 average to 0.02 radians; they count even though both lines have
        // no words.
        assertEquals(Math.toDegrees(0.02), conv.getRotation(), 1e-9);

        TesseractConverter steep = new TesseractConverter(hocr(body.replace("0.01 -5", "4 -5").replace("0.03 -5", "4 -5")), 1000, 500, 300, 300);
        steep.getOcrPage_DOM();
        // A slope of 4 is about 229.2 degrees, which subtracting 360 brings into range as about
        // -130.8.
        assertEquals(Math.toDegrees(4) - 360, steep.getRotation(), 1e-9);
    }

    @Test
    void headerCaptionAndFloatingTextAreLinesOfTheirOwn() throws Exception {
        String word = "<span class='ocrx_word' title='bbox 100 100 200 150; x_wconf 90; x_fsize 12'>"
                + "<span class='ocrx_cinfo' title='x_bboxes 100 100 150 150; x_conf 90'>A</span></span>";
        String body = "<div class='ocr_carea' title='bbox 0 0 1 1'><p class='ocr_par' title='bbox 0 0 1 1'>"
                + line("100 100 900 150", "0.04 -5", word).replace("ocr_line", "ocr_header") + line("100 200 900 250", "0 -5", word)
                + line("100 300 900 350", "0 -5", word).replace("ocr_line", "ocr_caption")
                + line("100 400 900 450", "0 -5", word).replace("ocr_line", "ocr_textfloat") + "</p></div>";
        TesseractConverter conv = new TesseractConverter(hocr(body), 1000, 500, 300, 300);
        OcrParagraph para = conv.getOcrPage_DOM().getChildren().get(0).getChildren().get(0);
        // The header, plain line, caption and floating text each stay a separate line with their
        // own word.
        assertEquals(4, para.getChildCount());
        for (OcrLine line : para.getChildren()) {
            assertEquals(1, line.getChildCount());
        }
        // The header's slope 0.04 and three slopes of 0 average to 0.01, so all four classes count
        // towards the rotation.
        assertEquals(Math.toDegrees(0.01), conv.getRotation(), 1e-9);
    }

    @Test
    void hocrThatDoesNotParseThrows() {
        // A document cut off after its body tag cannot be parsed into a page.
        assertThrows(OcrException.class, () -> new TesseractConverter("<html><body>", 100, 100, 300, 300).getOcrPage_DOM());
    }
}
