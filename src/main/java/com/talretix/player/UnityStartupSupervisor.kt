/*
 * Supervises one Unity startup attempt at a time against a launch deadline, with optional repeated
 * readiness retries. beginAttempt bumps an attempt counter, cancels the previous attempt's
 * callbacks and schedules a deadline callback plus, unless skipped, a loop that calls onRetry
 * until the bridge is ready. All state sits behind lock, while the scheduler and the callbacks are
 * called outside it. Every callback therefore rechecks active and the attempt number, so stale
 * callbacks do nothing. Loading, destroy, supersession or a return to Flutter end the attempt
 * quietly, while passing the deadline ends it and calls onTimeout once.
 */
package com.talretix.player

import android.os.SystemClock
import callbacks.Action
import com.talretix.player.bridge.UnityRuntimeConfig
import kotlin.jvm.internal.Ref

internal class UnityStartupSupervisor(
    private val config: UnityRuntimeConfig = UnityRuntimeConfig(),
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val scheduler: UnityStartupScheduler = HandlerUnityStartupScheduler(),
    private val onRetry: () -> Unit,
    private val onTimeout: () -> Unit
) {
    enum class CallbackKind {
        RETRY,
        DEADLINE
    }

    // Tags each scheduled callback with its attempt and kind so the scheduler can cancel it. As a
    // data class, two tokens with the same attempt and kind compare equal.
    data class CallbackToken(
        val attempt: Long,
        val kind: CallbackKind
    )

    private val lock = Any()
    // Grows by one per beginAttempt; callbacks compare their captured value with it to detect that
    // a newer attempt began.
    private var attempt = 0L
    private var active = false
    // True only while readiness retries should keep running; the bridge becoming ready or the
    // attempt ending clears it.
    private var retryArmed = false
    private var deadlineAt: Long? = null
    private var retryToken: CallbackToken? = null
    private var deadlineToken: CallbackToken? = null

    fun beginAttempt(skipReadinessRetry: Boolean) {
        // The clock is read once, so the deadline and the first delay share one base.
        val now = clock()
        val expectedAttempt: Long
        val newDeadlineToken: CallbackToken
        val deadlineMs: Long
        val previousRetry: CallbackToken?
        val previousDeadline: CallbackToken?
        synchronized(lock) {
            previousRetry = retryToken
            previousDeadline = deadlineToken
            attempt += 1
            expectedAttempt = attempt
            active = true
            retryArmed = !skipReadinessRetry
            // Clamps instead of overflowing: now = Long.MAX_VALUE - 10 with a 100 ms timeout gives
            // Long.MAX_VALUE.
            deadlineMs = now.saturatingAdd(config.gameLaunchTimeoutMs)
            deadlineAt = deadlineMs
            val newRetryToken = CallbackToken(expectedAttempt, CallbackKind.RETRY)
            newDeadlineToken = CallbackToken(expectedAttempt, CallbackKind.DEADLINE)
            retryToken = newRetryToken
            deadlineToken = newDeadlineToken
        }
        // The old callbacks are cancelled after the lock is released; any that still run see a new
        // attempt number and return.
        previousRetry?.let(scheduler::cancel)
        previousDeadline?.let(scheduler::cancel)
        // The deadline callback receives this attempt's number boxed in a LongRef.
        val deadlineAttempt = Ref.LongRef().apply { element = expectedAttempt }
        scheduler.schedule(
            newDeadlineToken,
            (deadlineMs - now).coerceAtLeast(0L),
            Action(ArgumentForwarder(2, this, deadlineAttempt))
        )
        // With the retry skipped, only the deadline callback is scheduled.
        if (!skipReadinessRetry) {
            scheduleReadinessRetry(expectedAttempt, now)
        }
    }

    fun onBridgeReady() {
        // Stops retries but keeps the deadline running. The retry token leaves the lock and is
        // cancelled outside it, and an inactive supervisor cancels nothing.
        synchronized(lock) {
            if (!active) return
            retryArmed = false
            retryToken
        }?.let(scheduler::cancel)
    }

    fun onGameLoaded() {
        cancelAttempt()
    }

    // Checks the deadline at once instead of waiting for the scheduled callback; if time remains,
    // handleDeadline schedules it again.
    fun onForeground() {
        val expectedAttempt = synchronized(lock) {
            if (!active) return
            attempt
        }
        handleDeadline(expectedAttempt)
    }

    fun onDestroy() {
        cancelAttempt()
    }

    fun onSuperseded() {
        cancelAttempt()
    }

    fun onActualFlutterReturn() {
        cancelAttempt()
    }

    internal val currentAttempt: Long
        get() = synchronized(lock) { attempt }

    internal val deadlineAtMs: Long
        get() = deadlineAtMsOrNull ?: error("Unity startup deadline is not active")

    internal val deadlineAtMsOrNull: Long?
        get() = synchronized(lock) { deadlineAt }

    internal val isActive: Boolean
        get() = synchronized(lock) { active }

    // A second call returns early, so ending an attempt twice is harmless and never calls
    // onTimeout.
    private fun cancelAttempt() {
        val retry: CallbackToken?
        val deadline: CallbackToken?
        synchronized(lock) {
            if (!active) return
            active = false
            retryArmed = false
            retry = retryToken
            deadline = deadlineToken
            retryToken = null
            deadlineToken = null
            deadlineAt = null
        }
        retry?.let(scheduler::cancel)
        deadline?.let(scheduler::cancel)
    }

    // Each locked section rechecks the attempt, because another thread may begin or cancel one
    // between sections.
    private fun handleDeadline(expectedAttempt: Long) {
        val now = clock()
        val remainingMs = synchronized(lock) {
            if (!active || attempt != expectedAttempt) return
            val currentDeadline = deadlineAt ?: return
            // Yields the time left, or null at or past the deadline. For example, deadline 10000
            // at now 9400 yields 600 and reschedules.
            if (now < currentDeadline) currentDeadline - now else null
        }
        if (remainingMs != null) {
            val token = synchronized(lock) {
                if (!active || attempt != expectedAttempt) return
                deadlineToken ?: return
            }
            // Reusing the deadline token lets cancelAttempt and the next beginAttempt cancel this
            // callback as well.
            scheduler.schedule(
                token,
                remainingMs
            ) { handleDeadline(expectedAttempt) }
            return
        }
        val retry: CallbackToken?
        val deadline: CallbackToken?
        synchronized(lock) {
            if (!active || attempt != expectedAttempt) return
            // Clearing active under the lock lets only one caller per attempt reach onTimeout;
            // later callers fail the check.
            active = false
            retryArmed = false
            retry = retryToken
            deadline = deadlineToken
            retryToken = null
            deadlineToken = null
            deadlineAt = null
        }
        retry?.let(scheduler::cancel)
        deadline?.let(scheduler::cancel)
        onTimeout()
    }

    private fun scheduleReadinessRetry(expectedAttempt: Long, now: Long) {
        val token = synchronized(lock) {
            if (!active || attempt != expectedAttempt || !retryArmed) return
            retryToken ?: return
        }
        val selectedDeadline = synchronized(lock) {
            if (!active || attempt != expectedAttempt || !retryArmed) return
            deadlineAt ?: return
        }
        // For example, deadline 15000, now 12000 and unityReadyTimeoutMs 5000 wait 3000 ms, since
        // the delay is capped so a retry never lands after the deadline.
        val remaining = (selectedDeadline - now).coerceAtLeast(0L)
        // With no time left, the timeout is handled directly instead of scheduling a zero-delay
        // retry.
        if (remaining == 0L) {
            handleDeadline(expectedAttempt)
            return
        }
        scheduler.schedule(token, minOf(config.unityReadyTimeoutMs, remaining)) {
            handleReadinessRetry(expectedAttempt, token)
        }
    }

    private fun handleReadinessRetry(expectedAttempt: Long, expectedToken: CallbackToken) {
        val current = synchronized(lock) {
            // A callback acts only if its attempt is still active, still armed and still owns the
            // current retry token.
            active && attempt == expectedAttempt && retryArmed && retryToken == expectedToken
        }
        if (!current) return
        val now = clock()
        val currentDeadline = synchronized(lock) { deadlineAt }
        // A retry arriving at or after the deadline times out instead of retrying.
        if (currentDeadline == null || now >= currentDeadline) {
            handleDeadline(expectedAttempt)
            return
        }
        onRetry()
        // The clock is read again because onRetry takes time, so the next delay counts from after
        // it.
        val refreshedNow = clock()
        // onRetry may lead to onBridgeReady or cancellation, so the next retry is scheduled only
        // if retries are still armed.
        val stillCurrent = synchronized(lock) { active && attempt == expectedAttempt && retryArmed }
        if (stillCurrent) scheduleReadinessRetry(expectedAttempt, refreshedNow)
    }

    companion object {
        @JvmStatic
        fun handleDeadline(supervisor: UnityStartupSupervisor, expectedAttempt: Ref.LongRef) {
            supervisor.handleDeadline(expectedAttempt.element)
        }
    }

    private fun Long.saturatingAdd(delta: Long): Long =
        if (Long.MAX_VALUE - this < delta) Long.MAX_VALUE else this + delta
}
