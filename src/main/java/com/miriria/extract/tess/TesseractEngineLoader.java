package com.miriria.extract.tess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.FileUtils;
import scanclient.util.ObjUtils;
import scanclient.util.translate.LangSelector;
import scanclient.util.translate.LangSetting;
import scanclient.util.translate.LangSettingFactory;

import scancommon.extract.TesseractLangFactory;
import scancommon.extract.TesseractLangSetting;
import scancommon.util.SafeMethods;

/**
 * Handles all tasks necessary to load the Tesseract OCR environment to be executed
 */
public class TesseractEngineLoader {

    private static final Logger logger = LogManager.getLogger(TesseractEngineLoader.class);
    
    private static final String TESSERACT_DIR = "tesseract-ocr";
    
    private static final String TESSERACT_MAIN_ARCHIVE = "tesseract-ocr.zip";
    
    private static final String TESSERACT_INDEX_FILE = "index.txt";
    
    private static final String TESSERACT_FILE_MAP = "tesseract-files.xml";
    
    /**
     * Both initializers append to this list without clearing it, so calling either one again adds
     * duplicate entries. Only setAvailableLanguages replaces the list.
     */
    private static List<TesseractLangSetting> ocrLangs = new ArrayList<>();

    public static void initializeTesseractForDocker(Path tessPath) {
        
        /* We simply need to check existence of necessary files and load the language definition file
         */
        
        if (!(Files.exists(tessPath) && Files.exists(tessPath.resolve("tesseract")) && Files.exists(tessPath.resolve("tessdata")) && Files.exists(tessPath.resolve("tessdata/eng.traineddata")))) {
            throw new RuntimeException("Some files are missing from tesseract dir: "+tessPath);
        }
        
        List<LangSetting> langs = null;
        File indexTxtBase = tessPath.resolve(TESSERACT_INDEX_FILE).toFile();
        if (indexTxtBase.exists()){
            // Parse the index file with language records and build their info
            LangSettingFactory factory = new TesseractLangFactory();
            langs = LangSelector.loadLangsFromIndexFile(indexTxtBase, factory);
            logger.debug(String.format("Found %d languages in the index file %s", langs.size(), indexTxtBase.getAbsolutePath()));
            // Languages are added before the empty check. For an empty index nothing is added and
            // the exception follows.
            langs.forEach(lang -> ocrLangs.add((TesseractLangSetting)lang));
            
            if (langs.isEmpty()) {
                throw new RuntimeException("No enabled languages found in index.txt file for tesseract");
            }
        }
        else {
            throw new RuntimeException("No index.txt file found in tesseract dir");
        }
        
    }
    
    /**
     * Examines Tesseract OCR files located in the tesseract-ocr subdirectory of the program home directory
     * and if any files from the base directory are newer, it will extract them to overwrite the existing files.
     * 
     * The base directory is expected to contain archives (with tesseract-ocr.zip having special significance
     * as the main archive with language-independent files) each of whose extraction will insert
     * additional language data files into the program home directory. Tesseract OCR language records will
     * consequently be prepared to include only those languages whose archives were extracted without failure
     * or were not modified since the previous extraction.
     * 
     * If the main archive cannot be extracted, Tesseract OCR will not be prepared for execution and this method will return null.
     * 
     * If the base directory is not present at all, no extraction or updating will be attempted. In that case the Tesseract home directory
     * (tesseract-ocr under the program home directory) is returned if it and its tessdata subdirectory are present, otherwise null.
     * 
     * @param homeDir Program's home directory. Tesseract files will be extracted into a subdirectory it.
     * @param tesBaseDir Tesseract OCR files' base directory. Files will be checked and copied from here to the home directory.
     * @return If Tesseract files exist, their local directory is returned; otherwise, null is returned.
     */
    public static File checkGetTesseractFiles(File homeDir, File tesBaseDir) {
        
        File tesDir = new File(homeDir, TESSERACT_DIR);
        File tesDataDir = new File(tesDir, "tessdata");
        
        if (!tesBaseDir.exists()) {
            // Only the directories' existence is checked, not their contents.
            if (tesDir.exists() && tesDataDir.exists()) { // JUST a test of existence of data files (maybe the directory is empty?!)
                logger.info(String.format("Tesseract files present, but base directory %s not present, cannot check for newer Tesseract files.", tesBaseDir.getAbsolutePath()));
                return tesDir;   // problem case
            }
            else {
                logger.warn(String.format("Tesseract files not present and base directory %s not present as well, Tesseract OCR not available.", tesBaseDir.getAbsolutePath()));
                return null;   // problem case
            }
        }
        
        logger.debug(String.format("Checking for Tesseract files under %s and extracting under %s", tesBaseDir.getAbsolutePath(), homeDir.getAbsolutePath()));
        
        Map<String, Long> tesFileMap = null;
        File tesFileMapFile = new File(tesDir, TESSERACT_FILE_MAP);
        if (tesFileMapFile.exists()) {
            try {
                // Acquire the Tesseract file map obtained previously
                tesFileMap = (Map<String, Long>) ObjUtils.objFromXml(tesFileMapFile);
                logger.debug("Loaded Tesseract files information");
            } catch (Exception ex) {
                logger.error("Could not acquire Tesseract files information, will overwrite from base directory "+tesBaseDir.getAbsolutePath()+".", ex);
            }
        }
        // An empty map makes every archive look new, so all of them are extracted again.
        if (tesFileMap == null) {  // not loaded above!
            tesFileMap = new HashMap<>();
        }

        File tesMainZipBase = new File(tesBaseDir, TESSERACT_MAIN_ARCHIVE);
        if (tesMainZipBase.exists()) {
            Long tesMainZipMod = tesMainZipBase.lastModified();
            if (!tesFileMap.containsKey(TESSERACT_MAIN_ARCHIVE) || (tesFileMap.get(TESSERACT_MAIN_ARCHIVE) < tesMainZipMod)) {
                // File has been modified OR is not existent!
                try {
                    // Archives are extracted into homeDir, not tesDir, so only entries under a
                    // "tesseract-ocr/" prefix end up in the directory returned below.
                    extractTesseractArchive(tesMainZipBase, homeDir);
                    // The map is updated only on success. Returning null below also skips language
                    // extraction and the map write, so everything is retried next time.
                    tesFileMap.put(TESSERACT_MAIN_ARCHIVE, tesMainZipMod); // only UPDATE the map in this case!
                    logger.debug("Updated main Tesseract archive");
                } catch (IOException ex) {
                    logger.error("Error while extracting main Tesseract archive, Tesseract OCR not available.", ex);
                    return null;   // problem case
                }
            }
            else {
                logger.debug("Main Tesseract archive not updated");
            }
        }
        else {
            logger.info(String.format("Tesseract main archive not present in base directory %s, not updating.", tesBaseDir.getAbsolutePath()));
        }

        // Next, parse the index file with language records and build their extraction data!
        List<LangSetting> langs;
        File indexTxtBase = new File(tesBaseDir, TESSERACT_INDEX_FILE);
        if (indexTxtBase.exists()){
            LangSettingFactory factory = new TesseractLangFactory();
            langs = LangSelector.loadLangsFromIndexFile(indexTxtBase, factory);
            logger.debug(String.format("Found %d languages in the index file %s", langs.size(), indexTxtBase.getAbsolutePath()));
        }
        else {
            // Without an index, no language is added by this call, yet tesDir is still returned
            // below.
            langs = Collections.emptyList();
            logger.warn(String.format("Tesseract languages index file does not exist: %s", indexTxtBase.getAbsolutePath()));
        }
    
        // Now extract files for each language. Of course, they won't necessarily be valid if this archive extraction fails!
        for (LangSetting lang : langs) {
            String langArchive = lang.getFile();
            File langArchiveFile = new File(tesBaseDir, langArchive);

            // lastModified() gives 0 for a missing file. With no recorded entry, extraction is
            // still attempted and fails with an IOException, which leaves the language out. With
            // any recorded entry, the missing archive counts as unmodified and the language is
            // kept.
            Long langArchiveMod = langArchiveFile.lastModified();
            // Extraction runs only when the archive is unrecorded or its recorded time is strictly
            // older. An equal or newer recorded time, as after restoring an older archive, skips
            // it.
            if (!tesFileMap.containsKey(langArchive) || (tesFileMap.get(langArchive) < langArchiveMod)) {
                // File has been modified OR is not existent!
                try {
                    extractTesseractArchive(langArchiveFile, homeDir);
                    // The timestamp is recorded only after a successful extraction, so a failed
                    // archive is retried on the next start and its language is not offered now.
                    tesFileMap.put(langArchive, langArchiveMod); // only UPDATE the map in this case!
                    ocrLangs.add((TesseractLangSetting)lang);
                    logger.debug(String.format("Extracted archive %d/%d: %s", langs.indexOf(lang) + 1, langs.size(), langArchive));
                } catch (IOException ex) {
                    logger.error(String.format("Error while extracting Tesseract OCR language archive %d/%d: %s", langs.indexOf(lang) + 1, langs.size(), langArchive), ex);
                }
            }
            else {
                ocrLangs.add((TesseractLangSetting)lang);
                logger.debug(String.format("Language archive file %d/%d: %s was not modified ", langs.indexOf(lang) + 1, langs.size(), langArchive));
            }
        }
          
        try {
            // The map is written even after partial failures, because failed archives keep their
            // old entry or none. If this write fails, the next start re-extracts everything.
            ObjUtils.objToXml(tesFileMap, tesFileMapFile);
            logger.debug("Stored Tesseract file information");
        } catch (IOException ex) {
            logger.error("Could not store Tesseract file information, will update on next start-up regardless of base file modifications.", ex);
        }
        
        // Returned even when no language archive was extracted or the main archive was absent.
        return tesDir;
        
    }
    
    /**
     * Purges (deletes) ALL files previously extracted from Tesseract OCR archives located in the program's home directory.
     * 
     * @param homeDir The program's home directory, where Tesseract files are expected to be.
     * @return True if no errors occurred during the deletion of files; false if at least one error was encountered.
     */
    public static boolean purgeTesseractFiles(File homeDir) {
        
        File tessDir = new File(homeDir, TESSERACT_DIR);
        return FileUtils.deleteDir(tessDir);
    }
    
    /**
     * Extracts all entries of an archive (whose type is determined by extension - .zip or .tar.gz) into a directory.
     * The directory will be created with its full parentage if it does not exist.
     * 
     * It is assumed that while the archive may contain directories, it does not contain any "leaf"
     * entries that have a path that is absolute, i.e. entry paths will be *composed* with the directory
     * into which this method stores archive contents. 
     * 
     * @param archive An archive file that should be in .zip or .tar.gz formats.
     * @param tesDir A directory into which archive contents should be extracted.
     * @throws IOException An I/O exception has occurred while reading files from the archive, or while writing them into the destination.
     */
    private static void extractTesseractArchive(File archive, File tesDir) throws IOException {
        if (!tesDir.exists()) {
            // The result of mkdirs() is ignored. A failure shows up later when the parent
            // directory cannot be created.
            tesDir.mkdirs();
        }
        
        // Decide on extraction mode
        if (archive.getName().toLowerCase().endsWith(".zip")) {
            ZipInputStream in = null;
            
            try {
                in = new ZipInputStream(new FileInputStream(archive));
                
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    // Entries are resolved before the directory test, so a directory entry that
                    // points outside the target also aborts the whole archive with an IOException.
                    File file = resolveEntryFile(tesDir, entry.getName());
                    if (!entry.isDirectory()) {
                        // We need to CREATE the containing path first!
                        File parentDir = file.getParentFile();
                        if (!parentDir.exists() && !parentDir.mkdirs()) {
                            throw new IOException("Could not create path "+parentDir.getAbsolutePath());
                        }
                        FileUtils.toFile(in, file);
                    }
                }
            } finally {
                SafeMethods.close(in);
            }
        }
        else if (archive.getName().toLowerCase().endsWith(".tar.gz")) {
            TarArchiveInputStream in = null;
            FileInputStream fileIn = null;
            
            try {
                // Gzip decompression wrapped by tar unpacking
                fileIn = new FileInputStream(archive);
                in = new TarArchiveInputStream(new GZIPInputStream(fileIn));
                
                TarArchiveEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    File file = resolveEntryFile(tesDir, entry.getName());
                    if (!entry.isDirectory()) {
                        // We need to CREATE the containing path first!
                        File parentDir = file.getParentFile();
                        if (!parentDir.exists() && !parentDir.mkdirs()) {
                            throw new IOException("Could not create path "+parentDir.getAbsolutePath());
                        }
                        FileUtils.toFile(in, file);
                    }
                }
            } finally {
                SafeMethods.close(in);
                SafeMethods.close(fileIn);
            }
        }
    }
    
    private static File resolveEntryFile(File tesDir, String entryName) throws IOException {
        File baseDir = tesDir.getCanonicalFile();
        File file = new File(baseDir, entryName).getCanonicalFile();
        // Both paths are canonical, so "../" segments and symbolic links are resolved before the
        // check. Path.startsWith compares whole name elements, so a sibling such as
        // "tesseract-ocrX" is not taken as lying inside "tesseract-ocr".
        if (!file.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        }
        return file;
    }
    
    /**
     * Sets the list of Tesseract languages that have available data files.
     * 
     * @param ocrLangs List of languages that officially have data files.
     * The list is copied into the internal static variable, so later changes
     * to the parameter do not affect the stored languages.
     */
    public static void setAvailableLanguages(List<TesseractLangSetting> ocrLangs) {
        // A null argument throws NullPointerException from the ArrayList constructor.
        TesseractEngineLoader.ocrLangs = new ArrayList<>(ocrLangs);   // copy, to avoid outside changes
    }
    
    /**
     * Obtains the list of Tesseract languages that definitely have available data files.
     * Returned list is unmodifiable.
     * 
     * @return An unmodifiable list of Tesseract language data whose files can be used in OCR.
     * WARNING: for performance reasons, the list returned by this method will not be a deep copy
     * of the internal one! No modifications to Tesseract language information can be done, but it is
     * the quicker solution to get this information.
     */
    public static List<TesseractLangSetting> getAvailableLanguages() {
        // This is a read-only view, not a snapshot. Later appends by the initializers are visible
        // through it, but a replacement by setAvailableLanguages is not.
        return Collections.unmodifiableList(ocrLangs);
    }
}
