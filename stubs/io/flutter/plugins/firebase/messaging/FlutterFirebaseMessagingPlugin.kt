// Stand-in for the Firebase Messaging Flutter plugin, named by app.dispatch.DispatchTask.
package io.flutter.plugins.firebase.messaging

import tasks.TaskSignal

abstract class FlutterFirebaseMessagingPlugin {
    companion object {
        fun p(plugin: FlutterFirebaseMessagingPlugin, arguments: Map<*, *>, signal: TaskSignal) { throw UnsupportedOperationException() }
    }
}
