// Stand-ins for Google Play services API client internals named by app.tasks.MultiTaskRunnable.
package apiclient

import connection.ConnectionOutcome

interface ClientConnection {
    val apiClient: ApiClient
    fun processPending()

    interface ApiClient {
        fun d(reason: String)
    }
}

interface SignInTracker {
    val failureHandler: FailureHandler

    interface FailureHandler {
        fun reportFailure(outcome: ConnectionOutcome)
    }
}
