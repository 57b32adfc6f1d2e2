/*
 * The lowest level of the OCR page tree, held as a word's children. The character is fixed at
 * construction, while the font type and style flags are set afterwards. OcrUnit.pruneChildren
 * keeps a char even though it has no children.
 */
package scancommon.model.ocr;

/**
 * A recognised character, a leaf of the page tree.
 */
public class OcrChar extends OcrUnit<OcrChar> {

    private final char character;
    /**
     * Null until setFontType is called; the style flags default to false.
     */
    private FontType fontType;
    private boolean italic;
    private boolean bold;
    private boolean underline;
    private boolean smallcaps;

    public OcrChar(char character) {
        this.character = character;
    }

    public char getChar() { return character; }

    public FontType getFontType() { return fontType; }

    public void setFontType(FontType fontType) { this.fontType = fontType; }

    public boolean isItalic() { return italic; }

    public void setItalic(boolean italic) { this.italic = italic; }

    public boolean isBold() { return bold; }

    public void setBold(boolean bold) { this.bold = bold; }

    public boolean isUnderline() { return underline; }

    public void setUnderline(boolean underline) { this.underline = underline; }

    public boolean isSmallcaps() { return smallcaps; }

    public void setSmallcaps(boolean smallcaps) { this.smallcaps = smallcaps; }
}
