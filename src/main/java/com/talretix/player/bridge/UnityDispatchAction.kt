/*
 * Wraps a target, an action kind and two arguments in a no-argument function. invoke casts the
 * stored values to the types that kind needs and calls the matching routine, so a wrong type
 * throws ClassCastException.
 */
package com.talretix.player.bridge

import android.view.View
import android.view.Window
import app.dispatch.DispatchTask
import n3.e_2

// kind selects the action to run; owner, first and second are its arguments.
internal class UnityDispatchAction(
    @JvmField val owner: Any,
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            // Kind 0 completes a stop; the command id is cast as nullable, so it may be absent.
            0 -> UnityRuntimeOwner.completeStoppedFor(
                owner as UnityRuntimeOwner,
                first as UnitySessionId,
                second as UnityCommandId?,
            )

            // Kind 1 casts both arguments to non-null String, so a null argument throws.
            1 -> UnityRuntimeOwner.markRuntimeFailedFor(owner as UnityRuntimeOwner, first as String, second as String)
            else -> (owner as e_2).let { tracker ->
                val appView = first as View
                val window = second as Window
                // Every kind other than 0 or 1 lands here; it submits a task only when both checks
                // pass and otherwise returns Unit.
                if (tracker.l && tracker.b.D != "posthog-flutter") {
                    tracker.f.value.submit(DispatchTask(tracker, 25, appView, window))
                }
            }
        }
    }
}
