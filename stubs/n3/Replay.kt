// Stand-ins for PostHog's session replay integration, named by the library cases of app.*,
// ArgumentForwarder and UnityDispatchAction: called members only, not a working recorder. The
// tracker those cases pass around is one object, cast as AnalyticsTracker and as e_2.
package n3

import android.view.View
import android.view.Window
import com.posthog.android.e_2 as PostHogConfig
import com.posthog.internal.PostHogDateProvider
import com.posthog.internal.PostHogLogger
import decor.DecorListenerPair
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService

/** The integration: whether it is active (l), its config (b) and its executor (f). */
abstract class e_2 {
    abstract val l: Boolean
    abstract val b: Options
    abstract val f: Lazy<ExecutorService>

    interface Options {
        val D: String
    }
}

abstract class AnalyticsTracker : e_2() {
    abstract val config: Config
    abstract val isActive: Boolean
    abstract val isStopped: Boolean
    abstract val debugMetaLoader: Any?
    abstract val posthog: PostHogConfig
    abstract val decorViewTrackers: MutableMap<View, DecorListenerPair>
    abstract fun isViewChanging(view: View): Boolean
    abstract fun start(resume: Boolean)
    abstract fun stop()

    interface Config {
        val replayEnabled: Boolean
        val sdkName: String
        val logger: PostHogLogger
        val dateProvider: PostHogDateProvider
    }

    companion object {
        fun generateSnapshot(tracker: AnalyticsTracker, view: WeakReference<View>, window: WeakReference<Window>) { throw UnsupportedOperationException() }
    }
}
