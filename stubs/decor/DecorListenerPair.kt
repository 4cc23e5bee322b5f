// Stand-in for PostHog's pair of listeners kept per decor view (app.tasks2.CallbackDispatcher
// stores it, app.dispatch.DispatchTask removes it as logcat.ViewListeners).
package decor

import android.view.ViewTreeObserver

class DecorListenerPair(
    val drawListener: ViewTreeObserver.OnDrawListener,
    val layoutListener: ViewTreeObserver.OnGlobalLayoutListener,
)
