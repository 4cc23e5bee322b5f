// Stand-in for a guava reflect internal named by app.dispatch.DispatchTask and TaskRunnable.
package com.google.common.reflect

import app.dispatch.EntrySource

interface x_2 {
    val d: Any?
    fun h(source: EntrySource, entry: Map.Entry<*, *>)
}
