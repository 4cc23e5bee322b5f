// Stand-ins for library helpers named by app.dispatch.DispatchTask: emoji2's font loader and a Kotlin
// stdlib one-item list helper.
package support

/** EmojiCompat's font loader: the font it loads. */
interface EmojiFontLoader {
    val fontSource: Any?
}

object Wrappers {
    /** A one-item list holding value. */
    fun wrap(value: Any?): List<Any?> = listOf(value)
}
