// Stand-in for a Sentry Android internal (a draw listener on a decor view), named by the app.tasks2
// library cases.
package io.sentry.android.core.internal.util

import android.view.View
import android.view.ViewTreeObserver

class h_2 : ViewTreeObserver.OnDrawListener {
    constructor(view: View, metadata: Any?, dateProvider: Any?, onView: () -> Any?, onWindow: () -> Any?)
    constructor(view: View, onDraw: Runnable)

    override fun onDraw() { throw UnsupportedOperationException() }
}
