/*
 * Runs Tesseract OCR on an image that is either loaded from a file through FreeImage and converted
 * by FreeImageHelper, or passed in as an NImage. Both public entry points call init and
 * setVariables, run ocrFromNImage, and then dispose the engine in a finally block. ocrFromNImage
 * gives the pixel buffer to the native API, flipping bottom-up images first. The isHocr flag, kept
 * up to date by setVariable, decides whether the recognized text is wrapped in an HTML page
 * skeleton. Native buffers are freed through Freeable guards.
 */
package com.miriria.extract.tess;

import com.sun.jna.Pointer;

import java.awt.Rectangle;
import java.io.File;
import java.nio.ByteBuffer;

import net.sourceforge.tess4j.Tesseract1;
import net.sourceforge.tess4j.TesseractException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scancommon.freeimage.FIBmpFile;
import scancommon.freeimage.FreeImageHelper;
import scancommon.graphics.Freeable;
import scancommon.graphics.NImage;

public class Tesseract1Ext extends Tesseract1 {

    Logger logger = LogManager.getLogger(Tesseract1Ext.class);

    protected boolean isHocr = false;

    @Override
    protected void setImage(int xsize, int ysize, ByteBuffer buf, Rectangle rect, int bpp) {
        // Integer division turns bits into whole bytes per pixel; for example, 24 bpp gives 3.
        int bytespp = (bpp / 8);
        // The row stride comes from the buffer size, so any row padding counts. For example, a
        // buffer of 800,000 bytes with 800 rows gives 1000 bytes per line.
        int bytespl = buf.capacity() / ysize;
        TessBaseAPISetImage(getHandle(), buf, xsize, ysize, bytespp, bytespl);
        // When rect is null or empty, no rectangle is set and the whole image is recognized.
        if (rect != null && !rect.isEmpty()) {
            TessBaseAPISetRectangle(getHandle(), rect.x, rect.y, rect.width, rect.height);
        }
    }

    @Override
    public void setVariable(String key, String value) {
        // Any value other than "1" clears the flag. The variable is still passed on to the engine
        // either way.
        if ("tessedit_create_hocr".equals(key)) {
            isHocr = "1".equals(value);
        }
        super.setVariable(key, value);
    }

    @Override
    @SuppressWarnings("ThrowFromFinallyBlock")
    public String doOCR(File inputFile, Rectangle rect) throws TesseractException {
        long now = System.currentTimeMillis();
        final Freeable.Guard cleanup = Freeable.Guard.get();
        try {
            init();
            setVariables();
            final FIBmpFile fiBmpFile = cleanup.add(new FIBmpFile(inputFile));
            final Pointer fiBmp = fiBmpFile.open(0);
            final Pointer grayBmp = FreeImageHelper.convertToProcessableType(fiBmp, true, false, true);
            cleanup.add(FreeImageHelper.toFreeable(grayBmp));
            return ocrFromNImage(FreeImageHelper.toNImageWrapAsIs(grayBmp), rect);
        } finally {
            // The engine is disposed even when loading or recognition throws, and this happens
            // before the guarded image buffers are freed.
            super.dispose();
            cleanup.free();
            logger.debug("doOCR completed in {} ms", System.currentTimeMillis() - now);
        }
    }

    public String doOcr(NImage nImg, Rectangle rect) throws TesseractException {
        try {
            init();
            setVariables();
            return ocrFromNImage(nImg, rect);
        } finally {
            super.dispose();
        }
    }

    private String ocrFromNImage(NImage nImg, Rectangle rect) throws TesseractException {
        final Freeable.Guard cleanup = Freeable.Guard.get();
        try {
            // A bottom-up image is flipped into a temporary buffer. The guard keeps that buffer
            // alive until recognition has finished.
            setImage(nImg.width, nImg.height, nImg.isTopDown() ? nImg.getByteBuffer() : cleanup.add(nImg.getVerticallyFlippedBuffer()).getByteBuffer(), rect, nImg.bpp);
            if (isHocr)  {
                StringBuffer sb = new StringBuffer(
                    "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n"
                    + "<html>\n<head>\n<title></title>\n"
                    + "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />\n"
                    + "<meta name='ocr-system' content='tesseract'/>\n"
                    + "</head>\n<body>\n");
                // The engine output is placed inside the HTML head and body added here, which
                // makes it a complete document.
                sb.append(getOCRText(null, 0));
                sb.append("</body>\n</html>\n");
                return sb.toString();
            } else {
                return getOCRText(null, 0);
            }
        } finally {
            cleanup.free();
        }
    }

}
