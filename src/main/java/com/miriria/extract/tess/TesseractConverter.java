/*
 * Converts a Tesseract hOCR string into the OcrPage model. The string is parsed with a DOM builder
 * that does not expand external entities and replaces DTDs with empty input. All text-line
 * baselines are first averaged into a rotation angle, which is handed to G2DHelper. Every element
 * is then walked in document order, and zones, paragraphs, lines, words and characters are built
 * from each element's class attribute and its title properties. Each box is translated and
 * converted through the helper. getRotation depends on getOcrPage_DOM having set the angle first.
 */
package com.miriria.extract.tess;

import com.miriria.tc.model.object.NuanceOcrConfig;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import scancommon.extract.OcrException;
import scancommon.model.ocr.OcrChar;
import scancommon.model.ocr.OcrLine;
import scancommon.model.ocr.OcrPage;
import scancommon.model.ocr.OcrParagraph;
import scancommon.model.ocr.OcrUnit;
import scancommon.model.ocr.OcrWord;
import scancommon.model.ocr.OcrZone;
import scancommon.util.G2DHelper;
import scancommon.util.G2DUtils;

class TesseractConverter {

    private static final Logger logger = LogManager.getLogger(TesseractConverter.class);
    /**
     * Holds the page size and the baseline-derived rotation angle. Every unit box is passed
     * through it.
     */
    private final G2DHelper helper;

    private final String hocr;
    private final int width;
    private final int height;
    private final int dpiX;
    private final int dpiY;

    TesseractConverter(String hocr, int width, int height, int dpiX, int dpiY) {
        this.hocr = hocr;
        this.width = width;
        this.height = height;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        this.helper = new G2DHelper(width, height);
    }

    /**
     * The angle must be set before parseDOM runs, because the box translations inside it use that
     * angle. Parser, I/O and SAX errors are wrapped in OcrException. Number or null errors caused
     * by malformed titles are not caught here.
     */
    OcrPage getOcrPage_DOM()
            throws OcrException {
        try {
            final DocumentBuilder db = getDocumentBuilder();
            try (final InputStream hocrInput = new ByteArrayInputStream(hocr.getBytes(StandardCharsets.UTF_8))) {
                final Document doc = db.parse(hocrInput);
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Document: %s", doc.getClass().getName()));
                }
                helper.setRotAngle(getAngle(doc));
                return parseDOM(doc);
            }
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            throw new OcrException(ex);
        }
    }

    double getRotation() {
        // Adds the rotation angle to the helper's skew angle, then normalizes the sum with
        // G2DUtils.fixRotationAngle.
        final double angle = helper.getRotAngle() + helper.getSkewAngle();
        return G2DUtils.fixRotationAngle(angle);
    }

    // Average baseline slope of all text lines, in degrees
    private double getAngle(Document doc) {
        // Matches every element in document order, so the class of each node decides whether it is
        // used.
        final NodeList nodeList = doc.getElementsByTagName("*");
        double sum = 0;
        int count = 0;
        final int linecount = nodeList.getLength();
        if (linecount == 0) {
            return 0;
        }
        for (int i = 0; i < linecount; i++) {
            final Node node = nodeList.item(i);
            final Node classNode = node.getAttributes().getNamedItem("class");
            final String classValue = (classNode != null ? classNode.getNodeValue() : "");
            if (classValue.matches("ocr_line|ocr_header|ocr_caption|ocr_textfloat")) {
                // Every text line needs a title with a "baseline" part, or parsing throws.
                sum += getSlope(getTitleValue(node));
                count++;
            }
        }
        if (count == 0) {
            return 0;
        }
        // For example, slopes of 0.01 and 0.03 average to 0.02, which Math.toDegrees turns into
        // about 1.146.
        final double slope = sum / count;
        return Math.toDegrees(slope);
    }

    private OcrPage parseDOM(Document doc) {
        final OcrPage p = initPage(width, height, dpiX, dpiY);
        // Each new unit is attached to the most recently opened container. This relies on hOCR
        // listing parents before their children.
        OcrZone curZone = null;
        OcrParagraph curPara = null;
        OcrLine curLine = null;
        OcrWord curWord = null;
        String curLang = null;
        final NodeList nodeList = doc.getElementsByTagName("*");
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);
            final Node classNode = node.getAttributes().getNamedItem("class");
            final String classValue = (classNode != null ? classNode.getNodeValue() : "");
            // The language carries over from the last element that had one, not just from
            // ancestors. "eng" is used only until the first lang attribute appears.
            curLang = getLang(node, curLang, "eng");
            final NuanceOcrConfig.NuanceOcrLanguage ocrLang = NuanceOcrConfig.NuanceOcrLanguage.fromISO(curLang);
            switch (classValue) {
                case "ocr_carea":
                    curZone = new OcrZone();
                    p.add(curZone);
                    break;
                case "ocr_par":
                    // When a new paragraph starts, the previous one is dropped if it ended with no
                    // lines. Lines and words are handled the same way. The last unit of each kind
                    // is not checked here.
                    if (curPara != null && curPara.getChildCount() == 0) {
                        curZone.remove(curPara);
                    }
                    curPara = getPara(node, ocrLang);
                    curZone.add(curPara);
                    break;
                // Tesseract marks heading, caption and floating text lines with their own classes.
                case "ocr_header":
                case "ocr_caption":
                case "ocr_textfloat":
                case "ocr_line":
                    if (curLine != null && curLine.getChildCount() == 0) {
                        curPara.remove(curLine);
                    }
                    curLine = getLine(node, ocrLang);
                    curPara.add(curLine);
                    break;
                case "ocrx_word":
                    if (curWord != null && curWord.getChildCount() == 0) {
                        curLine.remove(curWord);
                    }
                    curWord = getWord(node, ocrLang);
                    // A word has no baseline of its own in hOCR, so it copies the baseline of its
                    // enclosing line.
                    curWord.setBaseLine(curLine.getBaseLine());
                    curLine.add(curWord);
                    break;
                case "ocrx_cinfo":
                    // Character entries carry no font size, so the current word's x_fsize is
                    // reused.
                    final OcrChar ch = getChar(node, curWord.getPointSize(), ocrLang);
                    if (curLine != null) {
                        ch.setBaseLine(curLine.getBaseLine());
                    }
                    curWord.add(ch);
                    break;
                case "ocr_page":
                default:
                    break;
            }
        }
        p.prune();
        p.determineBoxes(false);
        return p;
    }

    private static String getLang(Node node, String ... langs) {
        final Node attr =node.getAttributes().getNamedItem("lang");
        if (attr != null) {
            return attr.getTextContent();
        }
        for (final String l : langs) {
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    private OcrChar getChar(Node node, Float pointSize, NuanceOcrConfig.NuanceOcrLanguage curLang) {
        final String text = node.getTextContent();
        // Only the first code point of the element text is kept.
        final int cp = text.codePointAt(0);
        final String info = getTitleValue(node);
        final OcrChar c = new OcrChar((char)cp);
        // Character boxes come from the x_bboxes property, not from bbox.
        Rectangle2D bbox = getBBox(info, "x_bboxes");
        bbox = helper.translateShape(bbox).getBounds2D();
        c.setbBox(helper.getRel(bbox));
        // x_conf is on a 0 to 100 scale and is brought to 0 to 1; for example, 87 becomes 0.87.
        c.setConfidence(getFloat(info, "x_conf") / 100.0f);
        c.setPointSize(pointSize);
        c.setLanguage(curLang.getCsdkId());
        // The style fields get fixed values because no style information is read from the hOCR.
        c.setFontType(OcrUnit.FontType.Serif);
        c.setItalic(false);
        c.setBold(false);
        c.setUnderline(false);
        c.setSmallcaps(false);
        return c;
    }

    private OcrWord getWord(Node node, NuanceOcrConfig.NuanceOcrLanguage curLang) {
        final OcrWord w = new OcrWord();
        final String info = getTitleValue(node);
        Rectangle2D bbox = getBBox(info, "bbox");
        bbox = helper.translateShape(bbox).getBounds2D();
        w.setbBox(helper.getRel(bbox));
        w.setConfidence(getFloat(info, "x_wconf") / 100.0f);
        w.setLanguage(curLang.getCsdkId());
        // If x_fsize is missing, getPart returns null and Float.parseFloat throws.
        w.setPointSize(getFloat(info, "x_fsize"));
        return w;
    }
    
    private OcrLine getLine(Node node, NuanceOcrConfig.NuanceOcrLanguage curLang) {
        final OcrLine l = new OcrLine();
        final String info = getTitleValue(node);
        Rectangle2D bbox = getBBox(info, "bbox");
        bbox = helper.translateShape(bbox).getBounds2D();
        l.setbBox(helper.getRel(bbox));
        // The baseline is measured from the bottom of the translated box. For example, a maxY of
        // 500 and "baseline 0.012 -7" give 493.
        l.setBaseLine(getBaseLine(info, bbox.getMaxY()), height);
        l.setLanguage(curLang.getCsdkId());
        return l;
    }

    private double getBaseLine(String info, double bottom) {
        final String text = getPart(info, "baseline");
        final String[] parts = text.split("\\s+");
        // The second baseline number is the vertical offset; the first is the slope read by
        // getSlope.
        final double offset = Double.parseDouble(parts[1]);
        return bottom + offset;
    }

    private double getSlope(String info) {
        final String text = getPart(info, "baseline");
        final String[] parts = text.split("\\s+");
        return Double.parseDouble(parts[0]);
    }

    private OcrParagraph getPara(Node node, NuanceOcrConfig.NuanceOcrLanguage curLang) {
        final OcrParagraph para = new OcrParagraph();
        getTitleValue(node);
        para.setLanguage(curLang.getCsdkId());
        return para;
    }

    /**
     * For example, "bbox 1 2 3 4; x_wconf 91" with "x_wconf" gives 91.0.
     */
    static float getFloat(String info, String partName) {
        final String text = getPart(info, partName);
        return Float.parseFloat(text);
    }
    
    /**
     * For example, "bbox 10 20 110 60" gives x 10, y 20, width 100 and height 40. It returns null
     * if the property is missing or does not have exactly four numbers.
     */
    static Rectangle2D getBBox(String info, String partName) {
        final String bbox = getPart(info, partName);
        if (bbox == null) {
            return null;
        }
        final String[] dims = bbox.split("\\s+");
        if (dims.length == 4) {
            final float minX = Float.parseFloat(dims[0]);
            final float minY = Float.parseFloat(dims[1]);
            final float maxX = Float.parseFloat(dims[2]);
            final float maxY = Float.parseFloat(dims[3]);
            return new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);
        }
        return null;
    }

    static String getPart(String info, String partName) {
        // Title properties are separated by semicolons. Matching the name followed by a space
        // stops "x_conf" from matching "x_confs".
        final String[] infos = info.split(";");
        for (String part : infos) {
            part = part.trim();
            if (part.startsWith(partName + " ")) {
                int i = part.indexOf(' ');
                return part.substring(i + 1).trim();
            }
        }
        return null;
    }

    private static String getTitleValue(Node node) {
        // Throws NullPointerException if the element has no title attribute.
        return node.getAttributes().getNamedItem("title").getNodeValue();
    }
    
    private static OcrPage initPage(int width, int height, double dpiX, double dpiY) {
        final OcrPage page = new OcrPage();
        // U+FFFD, the Unicode replacement character, is used as the reject character. The page box
        // is the unit square, which is the full page in relative terms.
        page.setRejectChar('\uFFFD');
        page.setbBox(new Rectangle2D.Double(0, 0, 1, 1));
        page.setWidth(width);
        page.setHeight(height);
        page.setDpiX(dpiX);
        page.setDpiY(dpiY);
        return page;
    }

    static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are switched off, so entity references are not
        // loaded from outside the document.
        dbf.setExpandEntityReferences(false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        final DocumentBuilder db = dbf.newDocumentBuilder();
        // External DTDs are replaced by an empty document so nothing is fetched
        db.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                // The DOCTYPE that Tesseract1Ext writes points to a .dtd file, so it resolves to
                // empty input. Any other system ID returns null, which leaves the parser's default
                // resolution in place.
                if (systemId.endsWith(".dtd")) {
                    return new InputSource(new StringReader(""));
                } else {
                    return null;
                }
            }
        });
        logger.trace(String.format("DocumentBuilderFactory: %s, DocumentBuilder: %s", dbf.getClass().getName(), db.getClass().getName()));
        return db;
    }

}
