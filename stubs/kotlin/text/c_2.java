// Stand-in for a Kotlin standard library internal (the charsets holder) named by a library case.
package kotlin.text;

import java.nio.charset.Charset;

public final class c_2 {
    public static final Charset a = kotlin.text.Charsets.UTF_8;
}
