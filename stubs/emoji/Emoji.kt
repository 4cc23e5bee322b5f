// Stand-ins for EmojiCompat's font loading internals, named by app.dispatch.DispatchTask.
package emoji

import com.google.android.gms.internal.mlkit_vision_common.A4
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

abstract class FontMetadataLoader {
    @JvmField val lock = Any()
    abstract var executor: Executor?
}

class LoadCallback(callback: A4, executor: ThreadPoolExecutor)

interface MetadataLoader {
    fun load(callback: LoadCallback)
}
