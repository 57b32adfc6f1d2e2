/*
 * Passed to LangSelector.loadLangsFromIndexFile, which calls create once per well-formed index
 * line.
 */
package scanclient.util.translate;

/**
 * Makes a LangSetting from the fields of one index record.
 */
public interface LangSettingFactory {

    LangSetting create(String code, String name, String file, boolean enabled);
}
