/*
 * Tests how TesseractEngineLoader turns language archives and an index file into an extracted
 * Tesseract dir and a list of offered languages. Archives are built on the fly as single-entry zip
 * or tar.gz files. The loader's language list is static and outlives each test, so it is emptied
 * before every test and again before a second load. Further tests cover the ready-made Docker
 * layout, purging the extracted dir and the immutability of the language list.
 */
package com.miriria.extract.tess;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scancommon.extract.TesseractLangSetting;

class TesseractEngineLoaderTest {

    @TempDir
    File tmp;

    @BeforeEach
    void noLanguages() {
        TesseractEngineLoader.setAvailableLanguages(List.of());
    }

    private static void zip(File archive, String entry, String content) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void tarGz(File archive, String entry, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
            TarArchiveEntry tarEntry = new TarArchiveEntry(entry);
            // The tar header records the entry length, so the size is set before putArchiveEntry
            // and must match the bytes written.
            tarEntry.setSize(data.length);
            out.putArchiveEntry(tarEntry);
            out.write(data);
            out.closeArchiveEntry();
        }
    }

    /**
     * Reduces the offered languages to their codes, keeping the loader's order.
     */
    private static List<String> offered() {
        List<String> codes = new ArrayList<>();
        TesseractEngineLoader.getAvailableLanguages().forEach(lang -> codes.add(lang.getCode()));
        return codes;
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    @Test
    void checkGetTesseractFilesExtractsNewArchivesOnly() throws Exception {
        File base = new File(tmp, "base");
        File home = new File(tmp, "home");
        base.mkdirs();
        zip(new File(base, "tesseract-ocr.zip"), "tesseract-ocr/tessdata/pdf.ttf", "font");
        zip(new File(base, "eng.zip"), "tesseract-ocr/tessdata/eng.traineddata", "eng 1");
        tarGz(new File(base, "deu.tar.gz"), "tesseract-ocr/tessdata/deu.traineddata", "deu");
        // The .. entry would resolve from home to tmp/fra.traineddata; the assertion below checks
        // nothing is written there.
        zip(new File(base, "fra.zip"), "../fra.traineddata", "outside");
        // Index lines are code;name;archive;enabled after a # comment line; ita is disabled and
        // its archive is never made.
        Files.writeString(new File(base, "index.txt").toPath(),
                "# code;name;archive;enabled\neng;English;eng.zip;1\ndeu;German;deu.tar.gz;1\nfra;French;fra.zip;1\nita;Italian;ita.zip;0\n");

        // Archives are read from base and unpacked under home, whose tesseract-ocr dir is
        // returned.
        File tessDir = TesseractEngineLoader.checkGetTesseractFiles(home, base);
        assertEquals(new File(home, "tesseract-ocr"), tessDir);
        assertEquals("font", read(new File(tessDir, "tessdata/pdf.ttf")));
        assertEquals("eng 1", read(new File(tessDir, "tessdata/eng.traineddata")));
        assertEquals("deu", read(new File(tessDir, "tessdata/deu.traineddata")));
        assertFalse(new File(tmp, "fra.traineddata").exists());
        // fra and the disabled ita are not offered; eng and deu keep their index order.
        assertEquals(List.of("eng", "deu"), offered());

        // unchanged archives are not extracted again; a newer one is
        File eng = new File(base, "eng.zip");
        zip(eng, "tesseract-ocr/tessdata/eng.traineddata", "eng 2");
        // Moving the time ten seconds ahead keeps coarse file timestamps from making the rewritten
        // archive look unchanged.
        eng.setLastModified(eng.lastModified() + 10_000);
        // Deleting deu's file while its archive stays unchanged shows extraction is decided by the
        // archive, not by what is on disk.
        Files.delete(new File(tessDir, "tessdata/deu.traineddata").toPath());
        TesseractEngineLoader.setAvailableLanguages(List.of());
        TesseractEngineLoader.checkGetTesseractFiles(home, base);
        assertEquals("eng 2", read(new File(tessDir, "tessdata/eng.traineddata")));
        assertFalse(new File(tessDir, "tessdata/deu.traineddata").exists());
        // deu is still offered, so the list follows the index rather than the files present.
        assertEquals(List.of("eng", "deu"), offered());
    }

    @Test
    void dockerLayoutNeedsItsFilesAndAnEnabledLanguage() throws Exception {
        Path tess = tmp.toPath();
        Files.createDirectories(tess.resolve("tessdata"));
        Files.writeString(tess.resolve("tessdata/eng.traineddata"), "eng");
        // eng is disabled and the tesseract file is missing, so the first call fails.
        Files.writeString(tess.resolve("index.txt"), "eng;English;eng.zip;0\n");
        assertThrows(RuntimeException.class, () -> TesseractEngineLoader.initializeTesseractForDocker(tess));

        Files.writeString(tess.resolve("tesseract"), "");
        // With the tesseract file present it still fails while no language is enabled.
        assertThrows(RuntimeException.class, () -> TesseractEngineLoader.initializeTesseractForDocker(tess));
        Files.writeString(tess.resolve("index.txt"), "eng;English;eng.zip;1\n");
        TesseractEngineLoader.initializeTesseractForDocker(tess);
        assertEquals(List.of("eng"), offered());
    }

    @Test
    void purgeDeletesTheTesseractDir() throws Exception {
        File data = new File(tmp, "tesseract-ocr/tessdata");
        data.mkdirs();
        Files.writeString(new File(data, "eng.traineddata").toPath(), "eng");
        // Purging returns true and removes the whole tesseract-ocr tree, tessdata included.
        assertTrue(TesseractEngineLoader.purgeTesseractFiles(tmp));
        assertFalse(new File(tmp, "tesseract-ocr").exists());
    }

    @Test
    void availableLanguagesAreACopyThatCannotBeChanged() {
        List<TesseractLangSetting> langs = new ArrayList<>(List.of(new TesseractLangSetting("eng", "English", "eng.zip", true)));
        TesseractEngineLoader.setAvailableLanguages(langs);
        // Clearing the caller's list after setting leaves the loader's list intact, so the setter
        // keeps its own copy.
        langs.clear();
        assertEquals(List.of("eng"), offered());
        // The list returned by the getter refuses changes.
        assertThrows(UnsupportedOperationException.class, () -> TesseractEngineLoader.getAvailableLanguages().clear());
    }
}
