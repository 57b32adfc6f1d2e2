/*
 * Draws known text into grey BufferedImages and repacks them as NImage buffers, giving OCR tests
 * inputs with a fixed layout: 900 pixels wide, 80 pixels per line, text from x = 50.
 */
package com.miriria.extract.tess;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.ByteBuffer;

import scancommon.graphics.NImage;

/** Text images drawn at run time, and Debian's Tesseract base dir. */
final class TestImages {

    /**
     * -Dtessdata.dir overrides the default; the base is its parent, since initialize expects a dir
     * that contains tessdata.
     */
    static final File TESS_BASE = new File(System.getProperty("tessdata.dir", "/usr/share/tesseract-ocr/5/tessdata")).getParentFile();

    static final int LINE_HEIGHT = 80;

    private TestImages() {
    }

    /** A white 8-bit grey page with one line of black text a row, from y = 40. */
    static BufferedImage draw(String... lines) {
        // Height is 80 plus one line height per line: two lines give 240, one gives 160.
        BufferedImage img = new BufferedImage(900, 80 + LINE_HEIGHT * lines.length, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        // Baselines fall at 95 + 80 * i, so 95 and 175 for two lines.
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 50, 95 + LINE_HEIGHT * i);
        g.dispose();
        return img;
    }

    /** The grey image in a direct buffer, its rows bottom-up unless topDown. */
    static NImage toNImage(BufferedImage img, boolean topDown) {
        // TYPE_BYTE_GRAY stores one byte per pixel in rows of exactly w bytes, which the row copy
        // below relies on.
        byte[] pixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        int w = img.getWidth();
        int h = img.getHeight();
        ByteBuffer buf = ByteBuffer.allocateDirect(pixels.length);
        // Bottom-up, output row y takes source row h - 1 - y, so the last image row comes first.
        for (int y = 0; y < h; y++)
            buf.put(pixels, (topDown ? y : h - 1 - y) * w, w);
        // flip sets the position back to 0 so NImage sees all the bytes.
        buf.flip();
        return new NImage(w, h, 8, buf, topDown);
    }
}
