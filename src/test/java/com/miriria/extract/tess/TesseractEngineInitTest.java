/*
 * Checks that the shared engine becomes initialized only from a base dir holding tessdata, and
 * that a failed attempt leaves it uninitialized.
 */
package com.miriria.extract.tess;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TesseractEngineInitTest {

    @Test
    void initializeLoadsTheEngineOnlyWithTessdata(@TempDir File noTessdata) {
        RuntimeException ex = assertThrows(RuntimeException.class, () -> TesseractEngineHelper.initialize(noTessdata));
        assertTrue(ex.getMessage().contains("data dir"), ex.getMessage());
        assertFalse(TesseractEngineHelper.isTesseractInitialized());

        TesseractEngineHelper.initialize(TestImages.TESS_BASE);
        assertTrue(TesseractEngineHelper.isTesseractInitialized());
        // The datapath is the absolute tessdata dir under the base passed in.
        assertEquals(new File(TestImages.TESS_BASE, "tessdata").getAbsoluteFile(), TesseractEngineHelper.getDatapath());
        assertTrue(TesseractEngineHelper.getTesseractVersion().startsWith("5."));
    }
}
