// Stand-ins for the transport library's backend and delivery context, named by DispatchTask and
// DeferredImageTask.
package transport

import events.EventRecord

interface DefaultBackend {
    fun prepare(event: EventRecord): Any?
}

interface DeliveryContext
