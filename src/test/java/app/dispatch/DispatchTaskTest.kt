/*
 * Checks that DispatchTask, run directly, reports each scheduling outcome to its callback. A known
 * backend name leads to one stored task and a null error. An unknown name leads to an
 * IllegalArgumentException with nothing stored.
 */
package app.dispatch

import callbacks.ScheduleCallback
import events.EventContext
import events.EventRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import runnables.IndexedTask
import scheduling.EventScheduler
import storage.EventStore
import transport.DefaultBackend

class DispatchTaskTest {
    private val stored = mutableListOf<IndexedTask>()
    private val scheduler = object : EventScheduler {
        // Only "cct" is registered, so any other backend name is unknown.
        override val backendRegistry = mapOf<String, Any>("cct" to object : DefaultBackend {
            override fun prepare(event: EventRecord): Any = event
        })
        override val guard: Any = object : EventStore {
            // The guard records every task handed to it, so stored counts what was written.
            override fun runCritical(task: IndexedTask) {
                stored += task
            }
        }
    }

    private fun schedule(backendName: String): List<Exception?> {
        val outcomes = mutableListOf<Exception?>()
        val context = object : EventContext {
            override val backendName = backendName
        }
        val callback = object : ScheduleCallback {
            override fun onSchedule(error: Exception?) {
                outcomes += error
            }
        }
        // run() is called on the test thread, and the assertions read outcomes as soon as it
        // returns.
        DispatchTask(scheduler, context, callback, object : EventRecord {}).run()
        return outcomes
    }

    @Test
    fun schedulingTellsTheCallbackOfStorageOrAMissingBackend() {
        assertNull(schedule("cct").single())
        assertEquals(1, stored.size)

        val missing = schedule("absent").single()
        assertTrue(missing is IllegalArgumentException)
        assertEquals(1, stored.size)
    }
}
