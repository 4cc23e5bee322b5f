// Stand-in for PostHog's log record, named by app.tasks2.CallbackDispatcher.
package logging

interface LogRecord {
    val distinctId: String?
    val sessionId: String?
    val screenName: String?
    val appState: String?
    val featureFlags: List<String>
    val attributes: Map<String, Any?>
    val timeUnixNano: Long
    val observedTimeUnixNano: Long
    val severity: Severity
    val body: String
    val traceId: String?
    val spanId: String?
    val flags: Long?

    interface Severity {
        val severityNumber: Int
        val severityText: String
    }
}
