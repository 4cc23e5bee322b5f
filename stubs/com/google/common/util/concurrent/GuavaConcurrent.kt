// Stand-ins for guava concurrency internals named by app.tasks: called members only.
package com.google.common.util.concurrent

import java.util.concurrent.Future
import java.util.logging.Logger

abstract class P_2<V> : Future<V>

abstract class y_2 {
    /** Holds the logger for close failures. */
    object a {
        fun a(): Logger = Logger.getLogger(y_2::class.java.name)
    }
}
