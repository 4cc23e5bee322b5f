// Stand-ins for PostHog session replay internals named by app.dispatch.DispatchTask.
package com.posthog.internal.replay

import analytics.AnalyticsClient

class RRPluginEvent(plugin: String, payload: Map<String, Any?>, timestamp: Long)

object RRUtilsKt {
    fun capture(events: Any?, client: AnalyticsClient) { throw UnsupportedOperationException() }
}
