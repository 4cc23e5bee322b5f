// Stand-in for a tink internal (a queue drained in batches) named by app.tasks.MultiTaskRunnable.
package com.google.crypto.tink.internal

interface t_2 {
    val d: Any?
    val f: Any?
    fun i()
    fun l(force: Boolean)
}
