// Stand-ins for Sentry cache internals named by the app.* library cases: called members only.
package io.sentry.cache

import io.sentry.L2_2
import java.io.File
import java.util.concurrent.CountDownLatch

/** The envelope disk cache: moves a file and signals when the previous session is in place. */
abstract class c_2 {
    abstract val e: CountDownLatch
    abstract fun c(from: File, to: File)
}

interface g

/** The scope cache: writes one entry. */
interface h_2 {
    fun m(name: String, value: L2_2)
}
