// Stand-ins for the transport library's event types, named by app.dispatch.DispatchTask.
package events

interface EventContext {
    val backendName: String
}

interface EventRecord
