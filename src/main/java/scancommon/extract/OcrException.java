/*
 * A checked exception that carries only the cause it wraps.
 */
package scancommon.extract;

/**
 * An OCR result that cannot be read, such as hOCR that does not parse.
 */
public class OcrException extends Exception {

    public OcrException(Throwable cause) {
        super(cause);
    }
}
