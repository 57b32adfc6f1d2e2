/*
 * Adds nothing to LangSetting; its type alone marks a record as a Tesseract language.
 */
package scancommon.extract;

import scanclient.util.translate.LangSetting;

/**
 * A Tesseract language whose data files come in the archive that getFile names.
 */
public class TesseractLangSetting extends LangSetting {

    public TesseractLangSetting(String code, String name, String file, boolean enabled) {
        super(code, name, file, enabled);
    }
}
