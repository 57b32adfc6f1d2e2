/*
 * An immutable value class that LangSelector builds from one index line, through a
 * LangSettingFactory; LangSelector returns only the enabled ones.
 */
package scanclient.util.translate;

/**
 * One language record of an index file: its code, its name, the archive's file name and
 * whether it is enabled.
 */
public class LangSetting {

    private final String code;
    private final String name;
    private final String file;
    private final boolean enabled;

    /**
     * For the line "eng;English;eng.zip;1" this receives eng, English, eng.zip and true.
     */
    public LangSetting(String code, String name, String file, boolean enabled) {
        this.code = code;
        this.name = name;
        this.file = file;
        this.enabled = enabled;
    }

    public String getCode() { return code; }

    public String getName() { return name; }

    /** The archive's file name in the base directory. */
    public String getFile() { return file; }

    public boolean isEnabled() { return enabled; }
}
