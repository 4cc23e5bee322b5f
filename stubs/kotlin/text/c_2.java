// Stand-in for a Kotlin standard library internal (the charsets holder) named by a library case.
package kotlin.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class c_2 {
    public static final Charset a = StandardCharsets.UTF_8;
}
