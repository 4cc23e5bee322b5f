// Stand-in for a Kotlin standard library internal (string helpers) named by a library case.
package kotlin.text;

public final class m_2 {
    /** Whether text holds other, ignoring case when asked. */
    public static boolean s(String text, String other, boolean ignoreCase) {
        return kotlin.text.StringsKt.contains(text, other, ignoreCase);
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence L(String text) {
        return kotlin.text.StringsKt.trim((CharSequence) text);
    }
}
