// Stand-ins for ML Kit common internals (shared helpers under obfuscated names) named by the
// library cases of app.* and com.talretix.player: called members only. These cases are compiled, not
// driven, so helpers with library behaviour throw UnsupportedOperationException.
package com.google.android.gms.internal.mlkit_vision_common

import android.view.View
import com.posthog.internal.PostHogLogger
import java.util.concurrent.Future

/** A load callback that takes a failure. */
interface A4 {
    fun a(error: Throwable)
}

object A_2 {
    fun d(attributes: Map<String, Any?>): Any? = throw UnsupportedOperationException()
}

object H2_2 {
    @JvmStatic
    fun a(resolver: androidx.camera.camera2.internal.j_2): Future<*> = throw UnsupportedOperationException()
}

object M_2 {
    /** Logs message, the error and the suffix as one line. */
    fun j(message: String, error: Throwable, suffix: Char, logger: PostHogLogger) {
        logger.R(message + error + suffix)
    }
}

/** A base class of options. */
abstract class j_2

object r_2 {
    fun b(view: View): Boolean = throw UnsupportedOperationException()
}

object z4 {
    fun a(fontSource: Any?): Config? = throw UnsupportedOperationException()

    interface Config {
        val metadataLoader: Any
    }
}
