/*
 * Acts as a Consumer whose behaviour is fixed by mode: 0 forwards to a listener, 1 passes a result
 * to the target's p, and any other mode treats target as a request key. In that last mode the
 * waiting callbacks are taken out under PendingRequests.lock and called after the lock is
 * released.
 */
package app.dispatch

import androidx.core.util.Consumer

import requests.PendingRequests
import requests.RequestResult

/**
 * Consumer that either forwards to a listener, reports a request result, or
 * delivers a result to all callbacks waiting under a request key, depending on [mode].
 */
class DispatchingConsumer : Consumer<Any?> {
    @JvmField
    val mode: Int
    @JvmField
    var target: Any? = null
    /**
     * With no target, accept in mode 0 throws until target is assigned.
     */
    constructor() {
        this.mode = 0
    }
    constructor(target: Any?, mode: Int) {
        this.mode = mode
        this.target = target
    }
    override fun accept(o: Any?) {
        when (this.mode) {
            0 -> ((this.target ?: throw NullPointerException("Listener is not set.")) as Consumer<Any?>).accept(o)
            1 -> {
                var result: RequestResult? = o as RequestResult?
                if (result == null) {
                    // A null result becomes RequestResult(-3), so p always gets a value.
                    result = RequestResult(-3)
                }
                (this.target as io.sentry.internal.debugmeta.c_2).p(result)
            }
            else -> {
                val result: RequestResult? = o as RequestResult?
                val callbacks = synchronized(PendingRequests.lock) {
                    val pending = PendingRequests.pendingReplies
                    // With nothing waiting under the key, accept returns silently; the entry is
                    // removed, so each callback is called once.
                    val found = pending.get(this.target as String) as ArrayList<*>? ?: return
                    pending.remove(this.target as String)
                    found
                }
                for (i in 0 until callbacks.size) {
                    (callbacks.get(i) as Consumer<Any?>).accept(result)
                }
            }
        }
    }
}
