// Stand-in for Sentry's native scope, named by app.dispatch.DispatchTask.
package io.sentry.ndk

object NativeScope {
    fun nativeAddAttachmentBytes(bytes: ByteArray, name: String) { throw UnsupportedOperationException() }
}
