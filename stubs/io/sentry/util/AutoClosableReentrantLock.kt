// Stand-in for Sentry's closable lock, named by app.tasks.MultiTaskRunnable: acquire locks and
// returns what unlocks.
package io.sentry.util

import java.util.concurrent.locks.ReentrantLock

class AutoClosableReentrantLock : ReentrantLock() {
    /**
     * Returns a plain AutoCloseable, where Sentry's lock returns its ISentryLifecycleToken;
     * closing either one unlocks.
     */
    fun acquire(): AutoCloseable {
        lock()
        return AutoCloseable { unlock() }
    }
}
