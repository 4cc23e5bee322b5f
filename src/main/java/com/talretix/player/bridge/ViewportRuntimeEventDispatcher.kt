package com.talretix.player.bridge

import java.util.concurrent.CopyOnWriteArrayList

internal class ViewportRuntimeEventDispatcher(
    private val executor: (() -> Unit) -> Unit = { action -> action() },
) {
    private val observers = CopyOnWriteArrayList<(ViewportRuntimeStateChanged) -> Unit>()

    fun observe(observer: (ViewportRuntimeStateChanged) -> Unit): AutoCloseable {
        observers.add(observer)
        return AutoCloseable { observers.remove(observer) }
    }

    fun dispatch(event: ViewportRuntimeStateChanged) {
        // Delivery runs on whatever thread the executor picks. By default it runs inline on the
        // caller's thread.
        executor.invoke {
            // Iterating the copy-on-write list walks a snapshot, so observers added or closed
            // mid-dispatch do not affect this event.
            for (observer in observers) {
                observer(event)
            }
        }
    }
}
