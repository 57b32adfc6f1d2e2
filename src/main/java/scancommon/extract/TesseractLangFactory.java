/*
 * Given to LangSelector so that each index record comes back as a TesseractLangSetting rather than
 * a plain LangSetting.
 */
package scancommon.extract;

import scanclient.util.translate.LangSetting;
import scanclient.util.translate.LangSettingFactory;

public class TesseractLangFactory implements LangSettingFactory {

    @Override
    public LangSetting create(String code, String name, String file, boolean enabled) {
        return new TesseractLangSetting(code, name, file, enabled);
    }
}
