// Stand-ins for PostHog's session replay integration under the names app.* uses: the tracker is
// n3's, and the layout listener it registers on a decor view.
package replay

import android.view.ViewTreeObserver

typealias AnalyticsTracker = n3.AnalyticsTracker

class GlobalLayoutListener(tracker: AnalyticsTracker) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() { throw UnsupportedOperationException() }
}
