/*
 * Exercises the static TesseractEngineHelper entry points against a real Tesseract install, using
 * pages drawn at run time by TestImages so that the expected text, positions and baselines are
 * known exactly. The engine is initialized once for the class before any test, since every OCR
 * call needs it loaded. Raw-buffer, BufferedImage and file inputs are each run through extraction,
 * and results are checked as text plus boxes given as fractions of the image size. The
 * zone-to-page rectangle mapping and parameter application are tested without OCR, the latter
 * through a Tesseract1 subclass that only records calls.
 */
package com.miriria.extract.tess;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.Tesseract1;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanclient.model.ExtractionData;
import scancommon.model.ocr.OcrChar;
import scancommon.model.ocr.OcrLine;
import scancommon.model.ocr.OcrPage;
import scancommon.model.ocr.OcrPageInfo;
import scancommon.model.ocr.OcrWord;

class TesseractEngineHelperTest {

    private static final String LINE1 = "Invoice number 4711";
    private static final String LINE2 = "Total amount due";

    @TempDir
    File tmp;

    @BeforeAll
    static void initialize() {
        TesseractEngineHelper.initialize(TestImages.TESS_BASE);
    }

    @Test
    void extractReadsTheZoneOfABottomUpImage() throws Exception {
        // Two lines give a 900 by 240 page with text starting at x = 50, so the full-page box
        // should start near 50 / 900, about 0.056, and end inside 0 to 1.
        BufferedImage img = TestImages.draw(LINE1, LINE2);
        // false stores the rows bottom-up, so getting the right text shows the helper reads them
        // in the right order.
        ExtractionData page = TesseractEngineHelper.extract(TestImages.toNImage(img, false), null, "eng", null);
        assertEquals(LINE1 + "\n" + LINE2, page.getExtractedText());
        assertTrue(page.getConfidence() > 0.5f && page.getConfidence() <= 1f, "confidence " + page.getConfidence());
        Rectangle2D box = page.getRect();
        assertEquals(50.0 / img.getWidth(), box.getX(), 0.02);
        assertTrue(box.getMaxX() < 1 && box.getMaxY() < 1);

        // The band from y = 120 to 200 holds the second baseline at 175 but not the first at 95,
        // so only LINE2 should come back.
        Rectangle secondLine = new Rectangle(20, 40 + TestImages.LINE_HEIGHT, 800, TestImages.LINE_HEIGHT);
        ExtractionData zone = TesseractEngineHelper.extract(TestImages.toNImage(img, false), secondLine, "eng", null);
        assertEquals(LINE2, zone.getExtractedText());

        // A blank page, here stored top-down, yields null rather than empty data.
        assertNull(TesseractEngineHelper.extract(TestImages.toNImage(TestImages.draw(""), true), null, "eng", null));
    }

    @Test
    void extractReadsABufferedImage() throws Exception {
        ExtractionData data = TesseractEngineHelper.extract(TestImages.draw(LINE1), "eng", null);
        assertEquals(LINE1, data.getExtractedValue());
    }

    @Test
    void ocrPageInfoBuildsTheTree() throws Exception {
        BufferedImage img = TestImages.draw(LINE1, LINE2);
        OcrPageInfo info = TesseractEngineHelper.getOcrPageInfo(TestImages.toNImage(img, true), "eng", null, img.getWidth(), img.getHeight(), 300, 300);
        assertEquals(0, info.getRotation(), 0.5);
        OcrPage page = info.getPage();
        assertEquals(img.getWidth(), page.getWidth());
        assertEquals(1, page.getChildCount());
        // The lines sit two levels below the page, each of those levels holding a single child
        // here.
        var lines = page.getChildren().get(0).getChildren().get(0).getChildren();
        assertEquals(2, lines.size());
        OcrLine line = lines.get(1);
        OcrWord word = line.getChildren().get(0);
        StringBuilder chars = new StringBuilder();
        word.getChildren().forEach(c -> chars.append(c.getChar()));
        assertEquals("Total", chars.toString());
        OcrChar first = word.getChildren().get(0);
        // Character boxes are fractions of the image width too: the T of Total at x = 50 gives
        // about 0.056.
        assertEquals(50.0 / img.getWidth(), first.getbBox().getX(), 0.01);
        assertTrue(first.getConfidence() > 0.5f && first.getConfidence() <= 1f);
        assertEquals(0, first.getLanguage());
        assertNotNull(first.getPointSize());
        // the second line's baseline is drawn at y = 175
        assertEquals(175.0 / img.getHeight(), line.getBaseLine(), 0.02);
        assertEquals(line.getBaseLine(), first.getBaseLine());
    }

    @Test
    void imageFileIsReadThroughFreeImage() throws Exception {
        File png = new File(tmp, "page.png");
        ImageIO.write(TestImages.draw(LINE1, LINE2), "png", png);

        // The text comes through the helper's file reader, not ImageIO; trim allows for whitespace
        // around the recognized text.
        assertEquals(LINE1 + "\n" + LINE2, TesseractEngineHelper.getText_testOnly(png, 0, 300, "eng").trim());
        String hocr = TesseractEngineHelper.getHocr_testOnly(png, 0, 300, "eng");
        assertTrue(hocr.startsWith("<!DOCTYPE html") && hocr.endsWith("</html>\n"));
        // ocrx_cinfo entries show the hOCR output carries per-character data.
        assertTrue(hocr.contains("class='ocrx_cinfo'"), hocr);
        // 900 and 240 are the drawn page's width and height.
        OcrPage page = TesseractEngineHelper.getOcrPageInfo_testOnly(png, "eng", 0, 900, 240, 300, 300).getPage();
        assertEquals(2, page.getChildren().get(0).getChildren().get(0).getChildCount());

        File notAnImage = new File(tmp, "notes.png");
        // A .png name over text content shows the format is judged from the bytes, failing with
        // IllegalArgumentException.
        Files.writeString(notAnImage.toPath(), "not an image");
        assertThrows(IllegalArgumentException.class, () -> TesseractEngineHelper.getText_testOnly(notAnImage, 0, 300, "eng"));
    }

    @Test
    void imageToPdfWritesTheTextLayer() throws Exception {
        File png = new File(tmp, "page.png");
        ImageIO.write(TestImages.draw(LINE1, LINE2), "png", png);
        File pdf = new File(tmp, "page.PDF");
        TesseractEngineHelper.imageToPDF(png, pdf, 300, null, null);
        // The output is asked for as page.PDF but read back as page.pdf, so the test expects the
        // lower-case name on disk.
        try (PDDocument doc = PDDocument.load(new File(tmp, "page.pdf"))) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains(LINE1) && text.contains(LINE2), text);
        }
    }

    @Test
    void ocrRectToPageRectMapsZoneFractionsToThePage() {
        // x is (100 + 0.5 * 400) / 1000 = 0.3, y is (200 + 0.2 * 100) / 2000 = 0.11, width 0.25 *
        // 400 / 1000 = 0.1 and height 0.5 * 100 / 2000 = 0.025.
        Rectangle2D page = TesseractEngineHelper.ocrRectToPageRect(new Rectangle2D.Double(0.5, 0.2, 0.25, 0.5), 1000, 2000, new Rectangle(100, 200, 400, 100));
        assertEquals(new Rectangle2D.Double(0.3, 0.11, 0.1, 0.025), page);
        // A null OCR rect maps to null.
        assertNull(TesseractEngineHelper.ocrRectToPageRect(null, 1000, 2000, new Rectangle(100, 200, 400, 100)));
    }

    @Test
    void applyParamsDropsFilteredKeysAndTakesTheEngineModeAsANumber() {
        Map<String, String> set = new HashMap<>();
        int[] mode = {-1};
        // The overrides only record what applyParams passes in, with the one-element array letting
        // the override store the mode.
        Tesseract1 tess = new Tesseract1() {
            @Override
            public void setVariable(String key, String value) {
                set.put(key, value);
            }

            @Override
            public void setOcrEngineMode(int ocrEngineMode) {
                mode[0] = ocrEngineMode;
            }
        };
        // user_defined_dpi is in the semicolon-separated filter and dropped; the upper-case
        // engine-mode key still matches and goes to setOcrEngineMode as a number instead of to
        // setVariable.
        TesseractEngineHelper.applyParams(tess, Map.of("tessedit_char_whitelist", "0123", "user_defined_dpi", "72", "TESSEDIT_OCR_ENGINE_MODE", "1"), "languages;user_defined_dpi");
        assertEquals(Map.of("tessedit_char_whitelist", "0123"), set);
        assertEquals(1, mode[0]);
        // A non-numeric engine mode throws, and a null filter is accepted.
        assertThrows(NumberFormatException.class, () -> TesseractEngineHelper.applyParams(tess, Map.of("tessedit_ocr_engine_mode", "lstm"), null));
    }
}
