// Stand-in for a Flutter plugin's pending reply, named by app.tasks2.MultiTaskRunnable.
package channels

import io.flutter.plugin.common.MethodChannel

abstract class PendingResult(@JvmField val result: MethodChannel.Result)
