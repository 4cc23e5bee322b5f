// Stand-ins for Sentry internals named by the app.* library cases: called members only, not a
// working crash reporter.
package io.sentry

import java.io.Writer
import java.nio.charset.Charset

interface ILogger {
    fun k(level: SentryLevel, message: String)
    fun x(level: SentryLevel, message: String, error: Throwable)
}

enum class SentryLevel { DEBUG, INFO, ERROR }

abstract class SentryOptions {
    abstract val cacheDirPath: String?
    abstract val logger: ILogger
    abstract val envelopeDiskCache: Any?
}

/** The serializer: writes one payload as JSON. */
interface e0_2 {
    fun b(payload: Any, writer: Writer)
}

/** Holds the charset payloads are written in. */
object P1_2 {
    @JvmField val d: Charset = Charsets.UTF_8
}

/** Payload types the serializer writes. */
interface F1_2
interface I2_2
interface W2_2
interface f2_2
interface j2_2

/** A trace context: trace and span ids, a sample name, and its origin (i). */
class L2_2(traceId: Any?, spanId: Any?, name: String, parent: Any?) {
    var i: String? = null
}

abstract class Scope {
    abstract val propagationContext: PropagationContext

    interface PropagationContext {
        val a: Any?
        val b: Any?
    }
}
