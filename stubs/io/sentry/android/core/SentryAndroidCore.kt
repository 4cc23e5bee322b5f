// Stand-ins for Sentry Android core internals named by the app.tasks2 library cases: called
// members only. Helpers whose library behaviour this program doesn't need throw
// UnsupportedOperationException.
package io.sentry.android.core

import android.app.Activity
import io.sentry.SentryOptions

abstract class SentryAndroidOptions : SentryOptions()

abstract class ScreenshotEventProcessor(@JvmField val a: SentryAndroidOptions) {
    /** Takes a screenshot of the activity. */
    abstract fun b(activity: Activity): Any?
}

/** A source of context (a). */
abstract class O_2(@JvmField val a: Any?)

object Q_2 {
    @JvmStatic
    fun c(source: Any?, options: SentryAndroidOptions): Any? = throw UnsupportedOperationException()
}

/** A window-callback installer. */
interface N_2
