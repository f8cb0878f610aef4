package app.intro.scenes;

public final class StringUtils {
    /** True when the string has a character other than white space. */
    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
