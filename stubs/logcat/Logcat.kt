// Stand-ins for PostHog's logcat capture, named by app.dispatch.DispatchTask: called members only.
// Parsing a line is library behaviour this program doesn't need.
package logcat

import analytics.AnalyticsClient
import java.util.GregorianCalendar

class LogcatParser {
    fun parse(line: String): Entry? = throw UnsupportedOperationException()

    /** One parsed line: level (a), time (b), tag (c) and message (d). */
    interface Entry {
        val a: String
        val b: GregorianCalendar?
        val c: String?
        val d: String?
    }
}

interface LogcatReader {
    var running: Boolean
    val client: AnalyticsClient?
    val config: n3.AnalyticsTracker.Config
}

typealias ViewListeners = decor.DecorListenerPair
