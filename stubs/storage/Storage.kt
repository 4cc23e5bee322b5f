// Stand-ins for the transport library's event store, named by DispatchTask and DeferredImageTask.
package storage

import runnables.IndexedTask
import sync.CriticalSectionGuard

interface EventRepository

interface EventStore {
    fun runCritical(task: IndexedTask)
}

interface LocalEventStore : CriticalSectionGuard {
    fun runGuarded(task: Runnable)
}
