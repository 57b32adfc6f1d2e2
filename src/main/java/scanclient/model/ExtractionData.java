/*
 * A mutable holder for one zone's OCR result, filled through setters and read by callers such as
 * the example, which prints the text, confidence and box.
 */
package scanclient.model;

import java.awt.geom.Rectangle2D;

/**
 * The result of a zone OCR: the text, its lowest word confidence (0 to 1) and its box as
 * fractions of the image.
 */
public class ExtractionData {

    private String extractedValue;
    private String extractedText;
    private float confidence;
    /**
     * As fractions, an x of 0.3 on a 1000-pixel-wide image lies at pixel 300.
     */
    private Rectangle2D rect;

    public String getExtractedValue() { return extractedValue; }

    public void setExtractedValue(String extractedValue) { this.extractedValue = extractedValue; }

    public String getExtractedText() { return extractedText; }

    public void setExtractedText(String extractedText) { this.extractedText = extractedText; }

    public float getConfidence() { return confidence; }

    public void setConfidence(float confidence) { this.confidence = confidence; }

    public Rectangle2D getRect() { return rect; }

    public void setRect(Rectangle2D rect) { this.rect = rect; }
}
