/*
 * Sends viewport state-change events to registered observers through a pluggable executor, which
 * by default runs the action at once on the caller's thread. observe returns a handle that
 * unregisters the observer when closed.
 */
package com.talretix.player.bridge

import com.talretix.player.ArgumentForwarder
import java.util.concurrent.CopyOnWriteArrayList

class ViewportRuntimeEventDispatcher(
    private val executor: (() -> Unit) -> Unit = { action -> action() },
) {
    // Copy-on-write lets observers be added or removed during a dispatch; each loop walks a
    // snapshot.
    private val observers = CopyOnWriteArrayList<(ViewportRuntimeStateChanged) -> Unit>()

    fun observe(observer: (ViewportRuntimeStateChanged) -> Unit): AutoCloseable {
        observers.add(observer)
        // Removes one occurrence, so an observer registered twice needs two closes.
        return AutoCloseable { observers.remove(observer) }
    }

    fun dispatch(event: ViewportRuntimeStateChanged) {
        executor.invoke(ArgumentForwarder(6, this, event)::invoke)
    }

    companion object {
        fun notifyObservers(dispatcher: ViewportRuntimeEventDispatcher, event: ViewportRuntimeStateChanged) {
            for (observer in dispatcher.observers) {
                observer(event)
            }
        }
    }
}
