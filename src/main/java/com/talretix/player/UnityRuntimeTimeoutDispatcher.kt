/*
 * Watches stopped Unity sessions for a cleanup deadline and carries out the runtime's health
 * decisions on the main thread. Sending a stop command ("game/quit" or "avatar/exit") arms one
 * shared timeout runnable against the bridge's cleanup deadline. A stop acknowledgement, a runtime
 * failure or an accepted health decision disarms it. When it fires, checkCleanupTimeout either
 * re-arms it while cleanup is pending or hands an accepted decision to onHealthDecision. That
 * method reports a failure to Flutter and GameActivity, or sends the decision's bridge commands,
 * holding back any whose earliest dispatch time is still ahead.
 */
package com.talretix.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.talretix.player.bridge.UnityBridgeRuntime
import com.talretix.player.bridge.UnityRuntimeCommand
import com.talretix.player.bridge.UnityRuntimeDecision
import com.talretix.player.bridge.UnityRuntimeHealthDecision
import com.talretix.player.bridge.bridgeCommands

object UnityRuntimeTimeoutDispatcher {
    private const val TAG = "UnityRuntimeTimeout"

    /**
     * Posting to the main looper runs timeouts and delayed commands on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeping one runnable instance lets removeCallbacks find it, so at most one cleanup timeout
     * is queued.
     */
    private val cleanupTimeoutRunnable = Runnable { handleCleanupTimeout() }

    fun onCommandDispatched(
        command: UnityRuntimeCommand,
        reason: String
    ) {
        // A null or any other command type never arms the timer.
        if (!command.type.isStopCommand()) return
        scheduleCleanupTimeout("command:$reason:${command.type}")
    }

    fun onStopAcknowledged(reason: String) {
        cancelCleanupTimeout("stopAck:$reason")
    }

    /**
     * A failed send is logged and returns false without arming the timer; a successful stop
     * command arms it through onCommandDispatched.
     */
    private fun sendRuntimeCommandNow(command: UnityRuntimeCommand, reason: String): Boolean {
        val sendResult = UnityBridgeRuntime.current().sendNativeUnityCommand(command)
        if (!sendResult.sent) {
            Log.w(
                TAG,
                "Unity command send failed. reason=$reason type=${command.type} " +
                    "failure=${sendResult.reason} error=${sendResult.errorMessage}"
            )
            return false
        }

        onCommandDispatched(command, reason)
        return true
    }

    private fun dispatchRuntimeCommands(commands: List<UnityRuntimeCommand>, reason: String) {
        commands.forEach { command ->
            val delayMillis = command.earliestDispatchAtMs - SystemClock.elapsedRealtime()
            if (delayMillis > 0) {
                handler.postDelayed(
                    { dispatchDelayedRuntimeCommand(command, reason) },
                    delayMillis
                )
            } else {
                sendRuntimeCommandNow(command, reason)
            }
        }
    }

    private fun dispatchDelayedRuntimeCommand(command: UnityRuntimeCommand, reason: String) {
        sendRuntimeCommandNow(command, "$reason:delayed")
    }

    fun onHealthDecision(
        decision: UnityRuntimeHealthDecision,
        reason: String
    ) {
        // RuntimeFailed is handled first and returns, so neither its commands nor the accepted
        // flag are acted on.
        val runtimeDecision = decision.runtimeDecision
        (runtimeDecision as? UnityRuntimeDecision.RuntimeFailed)?.let { failure ->
            cancelCleanupTimeout("runtimeFailed:$reason")
            sendRuntimeFailureEvent(failure)
            GameActivity.instance?.handleRuntimeTimeoutFailure(
                code = failure.code,
                message = failure.message
            )
            return
        }

        if (decision.accepted) {
            cancelCleanupTimeout("healthAccepted:$reason")
        }

        // A decision without a runtime decision dispatches nothing, though an accepted one has
        // already cancelled the timer.
        if (runtimeDecision != null) {
            dispatchRuntimeCommands(runtimeDecision.bridgeCommands(), "health:$reason")
        }
    }

    fun scheduleCleanupTimeout(reason: String) {
        val deadlineAtMs = UnityBridgeRuntime.current().cleanupTimeoutDeadlineMs()
        // A null deadline means no cleanup is running, so any pending timer is dropped instead of
        // armed.
        if (deadlineAtMs == null) {
            cancelCleanupTimeout("noActiveCleanup:$reason")
            return
        }

        // A deadline already passed clamps to 0, so the check runs on the next handler turn;
        // removing first replaces the pending timer instead of stacking a second.
        val delayMs = (deadlineAtMs - SystemClock.elapsedRealtime()).coerceAtLeast(0)
        handler.removeCallbacks(cleanupTimeoutRunnable)
        handler.postDelayed(cleanupTimeoutRunnable, delayMs)
    }

    fun cancelCleanupTimeout(reason: String) {
        handler.removeCallbacks(cleanupTimeoutRunnable)
    }

    private fun handleCleanupTimeout() {
        val decision = UnityBridgeRuntime.current().checkCleanupTimeout()
        // Only the rejection reason "cleanupPending" re-arms against a fresh deadline; any other
        // rejection leaves the timer off.
        if (!decision.accepted) {
            if (decision.reason == "cleanupPending") {
                scheduleCleanupTimeout("cleanupPending")
            }
            return
        }

        onHealthDecision(decision, "cleanupTimeout")
    }

    private fun sendRuntimeFailureEvent(decision: UnityRuntimeDecision.RuntimeFailed) {
        GameEventBridge.sendTypedEvent(
            type = "unity/runtimeFailed",
            sessionId = "runtime",
            payload = mapOf(
                "code" to decision.code,
                "message" to decision.message,
                "stage" to "cleanup"
            )
        )
    }

    private fun String?.isStopCommand(): Boolean {
        return this == "game/quit" || this == "avatar/exit"
    }
}
