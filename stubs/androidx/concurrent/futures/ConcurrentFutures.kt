// Stand-ins for androidx.concurrent internals (a future's completer and a future) named by the
// app.* library cases: called members only.
package androidx.concurrent.futures

import java.util.concurrent.Future

/** Completes a future with a value (a) or a failure (b). */
interface h_2 {
    fun a(value: Any?)
    fun b(error: Throwable)
}

abstract class k_2 : Future<Any?>
