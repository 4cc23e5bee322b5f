// Stand-in for the connectivity Flutter plugin's stream handler, named by app.tasks.TaskRunnable.
package connectivity

import io.flutter.plugin.common.EventChannel

interface ConnectivityStreamHandler {
    val eventSink: EventChannel.EventSink
    val networkSource: NetworkSource

    interface NetworkSource {
        val manager: Any
    }
}
