/*
 * Maps ISO 639-2 codes to the numbers of a second OCR engine for the same languages, so "eng" or
 * "deu" becomes 0 or 1 in the page tree.
 */
package com.miriria.tc.model.object;

/**
 * OCR settings shared with the Nuance OmniPage CSDK.
 */
public class NuanceOcrConfig {

    /**
     * OCR languages by their ISO 639-2 code, as Tesseract names them, with their number in the
     * CSDK LANGUAGES list.
     */
    public enum NuanceOcrLanguage {
        English("eng", 0),
        German("deu", 1),
        French("fra", 2),
        Dutch("nld", 3),
        Norwegian("nor", 4),
        Swedish("swe", 5),
        Finnish("fin", 6),
        Danish("dan", 7),
        Portuguese("por", 9),
        Spanish("spa", 10),
        Italian("ita", 13),
        /** Any code not listed above; -1 is no CSDK language. */
        Unknown("", -1);

        private final String iso;
        private final int csdkId;

        NuanceOcrLanguage(String iso, int csdkId) {
            this.iso = iso;
            this.csdkId = csdkId;
        }

        /** The language of an ISO 639-2 code, or Unknown; never null. */
        public static NuanceOcrLanguage fromISO(String iso) {
            // Case does not matter, so "DEU" gives German; a null code matches nothing and gives
            // Unknown.
            for (NuanceOcrLanguage lang : values()) {
                if (lang.iso.equalsIgnoreCase(iso))
                    return lang;
            }
            return Unknown;
        }

        /**
         * The ids skip some numbers, so ordinal() differs from this from Portuguese on: its
         * ordinal is 8, its id 9.
         */
        public int getCsdkId() {
            return csdkId;
        }
    }
}
