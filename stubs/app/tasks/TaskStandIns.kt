// Stand-ins for library internals that the app.tasks cases name in this package: called members
// only.
package app.tasks

import java.util.concurrent.Executor
import java.util.concurrent.Future

/** A pair of references that a library case clears. */
interface ReferencePair {
    var first: Any?
    var second: Any?
}

/** A future that takes listeners (guava's fluent future). */
abstract class ChainedFuture {
    abstract fun addListener(listener: Runnable, executor: Executor)

    companion object {
        @JvmStatic
        fun of(future: Future<*>): ChainedFuture = throw UnsupportedOperationException()
    }
}
