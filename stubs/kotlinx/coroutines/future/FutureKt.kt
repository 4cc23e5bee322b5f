// Stand-in for kotlinx.coroutines' future bridge, named by app.tasks2.CallbackDispatcher.
package kotlinx.coroutines.future

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Deferred

object FutureKt {
    fun b(future: CompletableFuture<Any?>, deferred: Deferred<Any?>, error: Throwable) { throw UnsupportedOperationException() }
}
