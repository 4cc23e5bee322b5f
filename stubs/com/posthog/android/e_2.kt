// Stand-in for a PostHog Android internal (its configuration) named by the library cases of
// app.* and com.talretix.player: called members only.
package com.posthog.android

import com.posthog.internal.PostHogDateProvider
import com.posthog.internal.PostHogLogger

abstract class e_2 {
    /** The logger. */
    abstract val A: PostHogLogger
    /** The date provider. */
    abstract val O: PostHogDateProvider
    /** Whether the SDK is disabled. */
    abstract val b: Boolean
}
