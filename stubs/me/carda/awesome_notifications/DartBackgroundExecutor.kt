// Stand-in for the awesome_notifications plugin's background executor, named by
// app.tasks.MultiTaskRunnable.
package me.carda.awesome_notifications

import io.flutter.embedding.engine.FlutterEngine

interface DartBackgroundExecutor {
    var backgroundFlutterEngine: FlutterEngine?
}
