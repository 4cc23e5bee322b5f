// Stand-in for a transport library task over the event repository, named by DeferredImageTask.
package dispatch

import storage.EventRepository

class DispatchRunnable(repository: EventRepository, kind: Int) : Runnable {
    override fun run() { throw UnsupportedOperationException() }
}
