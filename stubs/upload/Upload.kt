// Stand-ins for the transport library's uploader, named by DeferredImageTask.
package upload

import android.content.Context
import storage.EventRepository
import sync.CriticalSectionGuard
import transport.DeliveryContext

abstract class UploadRunner(
    @JvmField val context: Context,
    @JvmField val eventRepository: EventRepository,
    @JvmField val guard: CriticalSectionGuard,
    @JvmField val retryScheduler: RetryScheduler,
) {
    abstract fun deliver(context: DeliveryContext, attempt: Int)
}

interface RetryScheduler {
    fun schedule(context: DeliveryContext, attempt: Int, force: Boolean)
}

class RescheduleTask(runner: UploadRunner, context: DeliveryContext, attempt: Int) : Runnable {
    override fun run() { throw UnsupportedOperationException() }
}
