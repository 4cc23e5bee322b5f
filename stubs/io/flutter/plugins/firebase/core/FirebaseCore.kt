// Stand-ins for the Firebase core Flutter plugin, named by the app.* library cases: called
// members only.
package io.flutter.plugins.firebase.core

import com.google.firebase.f_2
import tasks.ResultSource
import tasks.TaskSignal

abstract class FlutterFirebaseCorePlugin {
    companion object {
        @JvmStatic
        fun k(plugin: FlutterFirebaseCorePlugin, options: GeneratedAndroidFirebaseCore.CoreFirebaseOptions, name: String, source: ResultSource) { throw UnsupportedOperationException() }

        @JvmStatic
        fun n(plugin: FlutterFirebaseCorePlugin, app: f_2, signal: TaskSignal) { throw UnsupportedOperationException() }
    }
}

abstract class GeneratedAndroidFirebaseCore {
    interface CoreFirebaseOptions
}
