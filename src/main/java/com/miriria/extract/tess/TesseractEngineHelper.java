/*
 * Runs Tesseract OCR through tess4j's JNA binding after loading the native libraries, and turns
 * the hOCR it emits into extracted text, a confidence and a page-relative box, into an
 * OcrPageInfo, or into a searchable PDF. initialize must run first: it loads the libraries and
 * records the tessdata directory in static fields that every engine built by createEngine reads.
 * Each extraction builds a fresh Tesseract1Ext, applies caller parameters minus a filtered set,
 * forces hOCR output and single-block segmentation, and then parses the result with a DOM walk.
 * ocrRectToPageRect maps a zone-relative result box back into whole-page fractions.
 */
package com.miriria.extract.tess;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.Tesseract1;
import net.sourceforge.tess4j.TesseractException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import scanclient.model.ExtractionData;
import scanclient.util.NativeUtils;
import scanclient.util.StringUtils;

import scancommon.extract.OcrException;
import scancommon.graphics.NImage;
import scancommon.graphics.TurboJpegUtil;
import scancommon.model.ocr.OcrPage;
import scancommon.model.ocr.OcrPageInfo;
import scancommon.util.Errors;
import scancommon.util.SensitiveLogger;

public class TesseractEngineHelper {

    private static final Logger logger = LogManager.getLogger(TesseractEngineHelper.class);
    private static final Logger sensitiveLogger = LogManager.getLogger(SensitiveLogger.class);

    public static final String LIB_NAME_TESS = "itw-tesseract-5.3.3";
    public static final String LIB_NAME_LEPT = "itw-leptonica-1.83.1";

    /**
     * Keys dropped from caller params in createEngine, because this class sets them itself
     * (language, page, dpi, hOCR options, PDF output, replacement character); the list is split on
     * ';' into PARAM_FILTER.
     */
    private static final String PARAM_FILTER_LIST = "languages;tessedit_page_number;user_defined_dpi;hocr_char_boxes;hocr_font_info;tessedit_create_pdf;unrecognised_char";
    private static final Set<String> PARAM_FILTER = new HashSet<>(List.of(PARAM_FILTER_LIST.split(";")));

    /**
     * Both directories stay null until initialize receives a non-null base dir; TESS_DATA_DIR is
     * always the "tessdata" child of TESS_BASE_DIR.
     */
    private static File TESS_BASE_DIR = null;
    private static File TESS_DATA_DIR = null;

    /**
     * Set only by initialize, after the libraries are loaded and the directories are checked.
     */
    private static boolean initialized = false;

    /**
     * Synchronized so concurrent callers cannot register the binding at the same time; it returns
     * early only once initialize has completed. On Linux, TurboJPEG and Leptonica are loaded
     * before the Tesseract library is registered.
     */
    public static synchronized void loadNativeLibs() {
        if (initialized)
            return;

        try {
            if (Platform.isLinux()) {
                // Turbojpeg
                TurboJpegUtil.loadNativeLibs();
                //load libleptonica.so
                NativeUtils.loadLibraryNoInterface(LIB_NAME_LEPT);
            }
            //load library and interface
            Native.register(TessAPI1.class, LIB_NAME_TESS);
        } catch (Throwable t) {
            logger.error("Failed to initialize tesseract native libraries", t);
            // Any loading failure, including an UnsatisfiedLinkError, surfaces as an unchecked
            // exception with the original as its cause.
            throw new RuntimeException(t);
        }
    }

    /** Loads the libraries needed if not already loaded. */
    public static void initialize(File tesBaseDir) throws RuntimeException {
        if (!initialized) {
            boolean is64bit = Platform.is64Bit();
            logger.info("Initializing Tesseract OCR engine on \"{}-bit\" JRE platform", is64bit ? 64 : 32);
            loadNativeLibs();
            // With a null base dir only the native libraries are loaded, and the data directory
            // stays unset.
            if (tesBaseDir != null) {
                TESS_BASE_DIR = tesBaseDir.getAbsoluteFile();
                if (!TESS_BASE_DIR.exists() || !TESS_BASE_DIR.isDirectory())
                    throw new RuntimeException(String.format("Failed to initialize tesseract: base dir does not exist or is not a directory: %s", TESS_BASE_DIR));

                TESS_DATA_DIR = new File(TESS_BASE_DIR, "tessdata").getAbsoluteFile();
                if (!TESS_DATA_DIR.exists() || !TESS_DATA_DIR.isDirectory())
                    throw new RuntimeException(String.format("Failed to initialize tesseract: data dir does not exist or is not a directory: %s", TESS_DATA_DIR));

                // The version is queried only after the library is registered, so this call
                // depends on loadNativeLibs having succeeded above.
                logger.info("Initialized Tesseract OCR engine. Runtime directory is \"{}\", JRE platform is \"{}-bit\", version is \"{}\"",
                        TESS_BASE_DIR, is64bit ? 64 : 32, getTesseractVersion());
            }
            initialized = true;
        }
    }

    private static void assertInitialized() {
        if (!initialized)
            throw new RuntimeException("Tesseract engine not properly initialized");
    }

    public static boolean isTesseractInitialized() { return initialized; }

    public static File getDatapath() { assertInitialized(); return TESS_DATA_DIR; }

    /**
     * The hOCR is produced because createEngine forces tessedit_create_hocr; the returned box is
     * normalized against the whole image size even when rect limits OCR to a region.
     */
    public static ExtractionData extract(NImage nImg, Rectangle rect, String langs, Map<String, String> params) throws Exception {
        Tesseract1Ext tess = createEngine(langs, params);

        String hOcr = tess.doOcr(nImg, rect);

        return getOCRResult(hOcr, nImg.width, nImg.height);
    }

    public static ExtractionData extract(BufferedImage img, String langs, Map<String, String> params) throws Exception {
        Tesseract1Ext tess = createEngine(langs, params);

        String hOcr = tess.doOCR(img);

        return getOCRResult(hOcr, img.getWidth(), img.getHeight());
    }

    /**
     * The variables are set after createEngine, so they replace anything it configured and ask for
     * per-character boxes and font data in the hOCR.
     */
    protected static String getHocr_testOnly(File image, int page, int dpi, String langs) {
        Tesseract1Ext tess = createEngine(langs, null);

        tess.setVariable("user_defined_dpi", Integer.toString(dpi));
        tess.setVariable("tessedit_page_number", Integer.toString(page));
        tess.setVariable("hocr_char_boxes", "1");
        tess.setVariable("hocr_font_info", "1");

        return Errors.rethrow().get(() -> tess.doOCR(image, null));
    }

    protected static String getText_testOnly(File image, int page, int dpi, String langs) {
        Tesseract1Ext tess = createEngine(langs, null);

        tess.setVariable("user_defined_dpi", Integer.toString(dpi));
        tess.setVariable("tessedit_page_number", Integer.toString(page));
        // hOCR output, which createEngine switches on, is turned back off here so the result is
        // plain text.
        tess.setVariable("tessedit_create_hocr", "0");
        tess.setVariable("tessedit_create_text", "1");

        return Errors.rethrow().get(() -> tess.doOCR(image, null));
    }

    public static OcrPageInfo getOcrPageInfo_testOnly(File image, String langs, int page, int width, int height, int dpiX, int dpiY)
        throws OcrException, TesseractException {
        String hocr = getHocr_testOnly(image, page, dpiX, langs);
        // The converter receives the same DPI that was given to Tesseract; its rotation is
        // returned next to the page model.
        TesseractConverter conv = new TesseractConverter(hocr, width, height, dpiX, dpiY);
        OcrPage ocr = conv.getOcrPage_DOM();

        // The supplier only hands back the page that was already built, so no OCR runs when it is
        // called.
        return new OcrPageInfo(() -> ocr, conv.getRotation());
    }

    public static OcrPageInfo getOcrPageInfo(NImage nImg, String langs, Map<String, String> params, int width, int height, int dpiX, int dpiY)
        throws OcrException, TesseractException {
        // Unlike the test variant, caller params go through the filter, then DPI and the hOCR box
        // and font options are set on top.
        Tesseract1Ext tess = createEngine(langs, params);
        tess.setVariable("user_defined_dpi", Integer.toString(dpiX));
        tess.setVariable("hocr_char_boxes", "1");
        tess.setVariable("hocr_font_info", "1");
        String hOcr = tess.doOcr(nImg, null);
        TesseractConverter conv = new TesseractConverter(hOcr, width, height, dpiX, dpiY);
        OcrPage ocr = conv.getOcrPage_DOM();

        return new OcrPageInfo(() -> ocr, conv.getRotation());
    }

    public static void imageToPDF(File inputFile, File outputFile, int dpi, String langs, Map<String, String> params)
        throws TesseractException {
        // An empty string falls back to "eng" here too, whereas createEngine defaults only on
        // null.
        if (langs == null || langs.isEmpty()) {
            logger.warn("Null string given for languages in method doOCR. Using default language");
            langs = "eng";
        }
        String outputFilename = outputFile.getAbsolutePath();
        String ext = FilenameUtils.getExtension(outputFilename);
        // createDocuments takes a base name for its output, so "/out/scan.pdf" is passed as
        // "/out/scan" to keep the extension from being doubled.
        if ("PDF".equalsIgnoreCase(ext))
            outputFilename = outputFilename.substring(0, outputFilename.lastIndexOf('.'));
        Tesseract1 tess = new Tesseract1Ext();
        tess.setDatapath(TESS_DATA_DIR.getAbsolutePath());
        tess.setLanguage(langs);
        // Params here bypass PARAM_FILTER, and the engine-mode key is not routed to
        // setOcrEngineMode.
        if (params != null)
            params.keySet().forEach(key -> tess.setVariable(key, params.get(key)));
        tess.setVariable("tessedit_create_pdf", "1");
        // A negative dpi leaves resolution to Tesseract; zero and above are passed through as
        // given.
        if (dpi >= 0)
            tess.setVariable("user_defined_dpi", Integer.toString(dpi));
        tess.createDocuments(inputFile.getAbsolutePath(), outputFilename, List.of(ITesseract.RenderedFormat.PDF));
    }

    protected static String getTesseractVersion() throws RuntimeException {
        return Tesseract1.TessVersion();
    }

    private static ExtractionData getOCRResult(String hocrText, int imgWidth, int imgHeight) throws OcrException, IOException {
        // The string is read back as UTF-8 and the source declares UTF-8, so the parser does not
        // guess the encoding from the XML declaration.
        try (InputStream stream = IOUtils.toInputStream(hocrText, StandardCharsets.UTF_8);
             Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            InputSource is = new InputSource(reader);
            is.setEncoding("UTF-8");
            return getOCRResult(is, imgWidth, imgHeight);
        }
    }

    private static ExtractionData getOCRResult(InputSource is, int imgWidth, int imgHeight) throws OcrException {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not expand entity references and do not resolve external entities
            dbf.setExpandEntityReferences(false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder db = dbf.newDocumentBuilder();
            // Second level of defense against any DTD downloads, have one's entity resolver
            // return a no-op here
            db.setEntityResolver((String publicId, String systemId) -> {
                // hOCR documents carry an XHTML DOCTYPE; any .dtd system id resolves to empty
                // input instead of being fetched, and returning null for other ids keeps the
                // parser's default resolution.
                if (systemId.endsWith(".dtd"))
                    return new InputSource(new StringReader(""));
                else
                    return null;
            });

            doc = db.parse(is);

            if (logger.isTraceEnabled()) {
                logger.trace(String.format("DocumentBuilderFactory: %s, DocumentBuilder: %s, Document: %s",
                        dbf.getClass().getName(), db.getClass().getName(), doc.getClass().getName()));
            }
        }
        catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new OcrException(ex);
        }

        // Reads the "bbox l t r b" entry from the hOCR title, e.g. "bbox 10 20 110 50; x_wconf 93"
        // gives Rectangle(10, 20, 100, 30); it yields null when there is no bbox entry with
        // exactly four numbers.
        Function<Node, Rectangle> getBoundingBoxFunc = element -> {
            Rectangle result = null;
            String blockTitleStr = element.getAttributes().getNamedItem("title").getNodeValue();
            String[] titleParts = blockTitleStr.split(";");

            for (String titlePart : titleParts) {
                titlePart = titlePart.trim();
                if (titlePart.startsWith("bbox ")) {
                    titlePart = titlePart.substring(5);
                    String[] nums = titlePart.split(" ");
                    int left, top, right, bottom;
                    if (nums.length == 4) {
                        left = Integer.parseInt(nums[0]);
                        top = Integer.parseInt(nums[1]);
                        right = Integer.parseInt(nums[2]);
                        bottom = Integer.parseInt(nums[3]);

                        int width = right - left;
                        int height = bottom - top;

                        if (logger.isTraceEnabled())
                            logger.trace(String.format("BLOCK: [l=%d, t=%d, r=%d, b=%d]", left, top, right, bottom));
                        result = new Rectangle(left, top, width, height);
                        break;
                    }
                }
            }
            return result;
        };

        // minConf starts at 100, the top of Tesseract's word confidence scale, so the first word
        // always lowers or keeps it.
        StringBuilder text = new StringBuilder();
        Rectangle resultBox = null;
        float sumConf = 0;
        float minConf = 100;
        int wordCount = 0;

        boolean paragraphStarted = false;
        boolean lineStarted = false;
        String wordSeparator = "";

        // The "*" lookup returns every element in document order, so paragraphs, lines and words
        // arrive in their nesting order and the flags below can rebuild layout.
        NodeList nodeList = doc.getElementsByTagName("*");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            Node classNode = node.getAttributes().getNamedItem("class");
            String classValue = classNode != null ? classNode.getNodeValue() : "";

            switch (classValue) {
                // A new paragraph ends the open line and adds a blank line after any earlier
                // paragraph: paragraph one with lines "a b" and "c", then paragraph two with "d",
                // gives "a b\nc\n\nd" once trimmed.
                case "ocr_par":
                    if (lineStarted)
                        text.append("\n");
                    if (paragraphStarted)
                        text.append("\n");

                    paragraphStarted = true;
                    lineStarted = false;
                    wordSeparator = "";
                    break;

                case "ocr_line":
                    if (lineStarted)
                        text.append("\n");
                    lineStarted = true;
                    wordSeparator = "";
                    break;

                case "ocrx_word":
                    String word = node.getTextContent();
                    if (word == null)
                        word = "";

                    text.append(wordSeparator).append(word);
                    wordSeparator = " ";

                    // Stays 0 when the title has no x_wconf entry, which then pulls the minimum
                    // confidence to 0.
                    float wordConf = 0;
                    Node titleNode = node.getAttributes().getNamedItem("title");
                    String title = titleNode.getNodeValue();
                    String[] titleParts = title.split(";");
                    for (String part : titleParts) {
                        part = part.trim();
                        if (part.startsWith("x_wconf ")) {
                            String confStr = part.substring(8);
                            wordConf = Float.parseFloat(confStr);
                        }
                    }

                    Rectangle box = null;
                    // Blank words still count toward word count and confidence but add no area to
                    // the union box.
                    if (!word.trim().isEmpty()) {
                        box = getBoundingBoxFunc.apply(node);
                        if (box != null)
                            resultBox = (resultBox == null) ? box : resultBox.union(box);
                    }

                    // This "trace" produces very verbose output in the log files
                    // containing the complete ocr data in its raw form.
                    if (sensitiveLogger.isTraceEnabled())
                        sensitiveLogger.trace(String.format("word=%s, conf=%f, rect=%s", word, wordConf, box));

                    wordCount++;
                    sumConf += wordConf;
                    minConf = Math.min(minConf, wordConf);
                    break;
                default:
                    break;
            }
        }

        // Closes the last line and paragraph the same way a following paragraph would; the trim
        // below removes these trailing breaks.
        if (lineStarted)
            text.append("\n");
        if (paragraphStarted)
            text.append("\n");

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Found %d words, average confidence=%f, min confidence=%f", wordCount, wordCount > 0 ? (sumConf / wordCount) : 0, minConf));
        }

        String s = text.toString().trim();
        // No recognised text yields null rather than an empty result, so callers must handle a
        // null return.
        if (s.isEmpty())
            return null;

        ExtractionData edata = new ExtractionData();
        edata.setExtractedValue(text.toString().trim());
        edata.setExtractedText(text.toString().trim());

        // set confidence here to minimum word confidence, out of 1.0
        edata.setConfidence(minConf / 100f);

        // The pixel union box becomes image fractions, e.g. (50, 20, 200, 40) on a 1000x500 image
        // gives (0.05, 0.04, 0.2, 0.08).
        edata.setRect(new Rectangle2D.Double(
                (double) resultBox.x / imgWidth,
                (double) resultBox.y / imgHeight,
                (double) resultBox.width / imgWidth,
                (double) resultBox.height / imgHeight));

        return edata;
    }

    private static Tesseract1Ext createEngine(String langs, Map<String, String> params) {
        Tesseract1Ext tess = new Tesseract1Ext();
        tess.setDatapath(TESS_DATA_DIR.getAbsolutePath());
        // Caller params go in first, so the language, segmentation mode and hOCR settings set
        // after them take precedence.
        applyParams(tess, params, PARAM_FILTER);
        tess.setLanguage(langs == null ? "eng" : langs);
        // page segmentation mode 6: single uniform block of text
        tess.setPageSegMode(ITessAPI.TessPageSegMode.PSM_SINGLE_BLOCK);
        tess.setVariable("tessedit_create_hocr", "1");
        // U+FFFD is the Unicode replacement character, so glyphs Tesseract cannot map show up as
        // that code point in the text.
        tess.setVariable("unrecognised_char", "\uFFFD");

        return tess;
    }

    /**
     * Turns a ';'-separated key list into the ignore set; a null or empty list ignores nothing.
     */
    static void applyParams(Tesseract1 tess, Map<String, String> params, String ignoredParamFilterList) {
        if (params == null || params.isEmpty())
            return;

        Set<String> set;
        if (StringUtils.nullOrEmpty(ignoredParamFilterList))
            set = Collections.emptySet();
        else
            set = new HashSet<>(List.of(ignoredParamFilterList.split(";")));

        applyParams(tess, params, set);
    }

    private static void applyParams(Tesseract1 tess, Map<String, String> params, Set<String> ignored) {
        if (params == null)
            return;

        // The filter match is case-sensitive, whereas the engine-mode key below is matched
        // ignoring case.
        Set<String> finalIgnored = (ignored == null ? Collections.emptySet() : ignored);
        params.entrySet().stream()
                .filter(entry -> !finalIgnored.contains(entry.getKey()))
                .forEach(entry -> {
                    if ("tessedit_ocr_engine_mode".equalsIgnoreCase(entry.getKey())) {
                        // Engine mode goes through setOcrEngineMode rather than as a variable; a
                        // non-integer value throws NumberFormatException out of the stream.
                        tess.setOcrEngineMode(Integer.parseInt(entry.getValue()));
                    }
                    else
                        tess.setVariable(entry.getKey(), entry.getValue());
                });
    }

    /**
     * ocrRect holds fractions of zoneRect, which is in page pixels; the result holds fractions of
     * the page, rounded through whole pixels on the way. E.g. zone (100, 200, 400, 100), ocr
     * (0.25, 0.5, 0.5, 0.2) on a 1000x2000 page gives point (200, 250), size (200, 20), and so
     * (0.2, 0.125, 0.2, 0.01).
     */
    public static Rectangle2D ocrRectToPageRect(Rectangle2D ocrRect, int pageWidth, int pageHeight, Rectangle2D zoneRect) {
        if (ocrRect == null)
            return null;

        // first is the extract point in overall page coordinates
        Point exPoint = new Point(
                (int) Math.round(zoneRect.getX() + (ocrRect.getX() * zoneRect.getWidth())),
                (int) Math.round(zoneRect.getY() + (ocrRect.getY() * zoneRect.getHeight())));

        // second is the extract dimension
        Dimension exDim = new Dimension(
                (int) Math.round(ocrRect.getWidth() * zoneRect.getWidth()),
                (int) Math.round(ocrRect.getHeight() * zoneRect.getHeight()));

        // finally set the extract point and dimension
        // back into the overall page rect
        return new Rectangle2D.Double(
                (double) exPoint.x/pageWidth,
                (double) exPoint.y/pageHeight,
                (double) exDim.width/pageWidth,
                (double) exDim.height/pageHeight);
    }
}
