/*
 * Holds a target and a case index and acts as a four-argument function. Cases 0 and 1 pass the
 * target activity, a window host, two ints and a string to UnityHolder's avatar or game
 * orientation handler. Any other index treats the target as n and sends barcode results to its b
 * as a single event map. The arguments are cast on each call, so callers must pass them in the
 * order their case reads them.
 */
package com.talretix.player

import android.app.Activity
import com.talretix.player.bridge.WindowHost
import dev.steenbakker.mobile_scanner.n

// Runs one of several four-argument callbacks, chosen by caseIndex.
class QuadArgumentForwarder(
    val target: Any?,
    val caseIndex: Int
) : (Any?, Any?, Any?, Any?) -> Any? {

    override fun invoke(first: Any?, second: Any?, third: Any?, fourth: Any?): Any? {
        return when (caseIndex) {
            0 -> UnityHolder.forwardAvatarOrientationChange(
                target as Activity,
                first as WindowHost,
                second as Int,
                third as Int,
                fourth as String
            )
            1 -> UnityHolder.forwardGameOrientationChange(
                target as Activity,
                first as WindowHost,
                second as Int,
                third as Int,
                fourth as String
            )
            else -> {
                // This cast is unchecked, so element types inside the list are only checked when
                // the data is read.
                val rawData = first as List<Map<String, Any?>>
                val imageBytes = second as ByteArray?
                val width = third as Int?
                val height = fourth as Int?
                val eventSink = (target as n).b

                // Width and height are converted to Double, and null stays null; for example,
                // width 640 becomes 640.0.
                eventSink.a(
                    mapOf(
                        "name" to "barcode",
                        "data" to rawData,
                        "image" to mapOf(
                            "bytes" to imageBytes,
                            "width" to width?.toDouble(),
                            "height" to height?.toDouble()
                        )
                    )
                )
                Unit
            }
        }
    }
}
