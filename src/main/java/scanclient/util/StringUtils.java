/*
 * A null-or-empty check; a string of spaces counts as not empty.
 */
package scanclient.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean nullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
