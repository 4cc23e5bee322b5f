// Stand-ins for ML Kit barcode internals named by app.tasks.MultiTaskRunnable: called members
// only, not a working scanner.
package com.google.android.gms.internal.mlkit_vision_barcode

import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

/** The auto-zoom state of a scanner. */
abstract class A8 {
    @JvmField val c = Any()
    abstract val q: Int
    abstract val b: AtomicBoolean
    abstract val n: Future<*>?
    abstract val j: Float
    abstract val a: Options
    abstract fun a(): Float
    abstract fun c(zoom: Float, reason: zzrc, extra: Any?)

    interface Options {
        val h: Float
    }

    object s {
        fun b(message: String) { android.util.Log.d("AutoZoom", message) }
    }
}

enum class zzrc { SCANNER_AUTO_ZOOM_AUTO_RESET }

/** A task built from an owner, a kind, a list and a flag. */
class W_2(owner: Any?, kind: Int, items: Any?, flag: Boolean) : Runnable {
    override fun run() { throw UnsupportedOperationException() }
}
