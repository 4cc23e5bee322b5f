// Stand-in for the transport library's scheduler, named by app.dispatch.DispatchTask.
package scheduling

import java.util.logging.Logger

interface EventScheduler {
    val backendRegistry: Map<String, Any>
    val guard: Any

    companion object {
        val logger: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
