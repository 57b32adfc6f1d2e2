/*
 * Runs one image through the whole OCR path. FIBmpFile loads the first page, FreeImageHelper
 * converts it to 8-bit grey and wraps its pixels as an NImage without copying, and
 * TesseractEngineHelper reads the text, builds the page tree and writes the PDF. Every native
 * bitmap goes into one Freeable.Guard that is freed in the finally block, so the NImage must be
 * used up before that point.
 */
import com.miriria.extract.tess.TesseractEngineHelper;

import com.sun.jna.Pointer;

import java.io.File;

import scanclient.model.ExtractionData;
import scancommon.freeimage.FIBmpFile;
import scancommon.freeimage.FreeImageHelper;
import scancommon.graphics.Freeable;
import scancommon.graphics.NImage;
import scancommon.model.ocr.OcrPage;
import scancommon.model.ocr.OcrPageInfo;

/**
 * Reads an image file, prints its text and page tree, and writes a searchable PDF beside it.
 * Arguments: the image, then optionally a Tesseract base dir holding tessdata.
 */
public class OcrExample {

    /**
     * Used for both axes of the page tree and for the PDF.
     */
    private static final int DPI = 300;

    public static void main(String[] args) throws Exception {
        File image = new File(args[0]);
        // With one argument the Tesseract base directory defaults to this path; it is initialised
        // before any image is read.
        TesseractEngineHelper.initialize(new File(args.length > 1 ? args[1] : "/usr/share/tesseract-ocr/5"));

        Freeable.Guard cleanup = Freeable.Guard.get();
        try {
            // The file is added to the guard before open runs, so the guard holds it even if open
            // throws.
            Pointer bitmap = cleanup.add(new FIBmpFile(image)).open(0);
            Pointer grey = FreeImageHelper.convertToProcessableType(bitmap, true, false, true);
            // The grey bitmap gets its own guard entry; since the guard frees the last added
            // first, it is unloaded before the file.
            cleanup.add(FreeImageHelper.toFreeable(grey));
            // nImg points into grey's pixels, so it is valid only until cleanup.free().
            NImage nImg = FreeImageHelper.toNImageWrapAsIs(grey);

            ExtractionData data = TesseractEngineHelper.extract(nImg, null, "eng", null);
            if (data == null) {
                System.out.println("No text found");
            } else {
                System.out.println(data.getExtractedText());
                System.out.printf("confidence %.2f, box %s%n", data.getConfidence(), data.getRect());
            }

            OcrPageInfo info = TesseractEngineHelper.getOcrPageInfo(nImg, "eng", null, nImg.width, nImg.height, DPI, DPI);
            OcrPage page = info.getPage();
            int lines = 0, words = 0, chars = 0;
            // The walk goes zone, paragraph, line, word; a word's children are its chars, so chars
            // sums their counts.
            for (var zone : page.getChildren())
                for (var para : zone.getChildren())
                    for (var line : para.getChildren()) {
                        lines++;
                        for (var word : line.getChildren()) {
                            words++;
                            chars += word.getChildCount();
                        }
                    }
            System.out.printf("%d zones, %d lines, %d words, %d chars, rotation %.2f degrees%n",
                    page.getChildCount(), lines, words, chars, info.getRotation());
        } finally {
            cleanup.free();
        }

        // For example scan.tif gives scan.tif.pdf; imageToPDF takes the file itself, not the freed
        // bitmap.
        File pdf = new File(image.getPath() + ".pdf");
        TesseractEngineHelper.imageToPDF(image, pdf, DPI, "eng", null);
        System.out.println("Wrote " + pdf);
    }
}
