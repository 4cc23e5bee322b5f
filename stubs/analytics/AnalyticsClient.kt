// Stand-in for PostHog's client as the replay and push cases of app.* use it.
package analytics

interface AnalyticsClient {
    fun isSessionActive(): Boolean
    fun distinctId(): String?
}
