// Stand-in for kotlinx.coroutines' Android dispatcher, named by app.tasks2.CallbackDispatcher.
package kotlinx.coroutines.android

import io.sentry.cache.g

abstract class HandlerContext {
    companion object {
        fun A(context: HandlerContext, scope: g, error: Throwable) { throw UnsupportedOperationException() }
    }
}
