// Stand-ins for androidx.core's downloadable-font request worker, named by app.dispatch.DispatchingConsumer:
// callbacks waiting under a request key, and a request's result code.
package requests

object PendingRequests {
    val lock = Any()
    /**
     * A HashMap of untyped values, where androidx.core's FontRequestWorker keeps a SimpleArrayMap
     * of callback lists per key.
     */
    val pendingReplies = HashMap<String, Any?>()
}

class RequestResult(code: Int)
