/*
 * Tests the Unity bridge from end to end. The facade turns launch, quit and avatar requests into
 * runtime commands and sends them through the native transport to UnityPlayer. Unity's replies
 * come back as raw JSON envelopes through dispatchRawUnityEvent. The owner and the facade share
 * one UnityRuntimeOwner, so owner.snapshot() shows the lease each facade call leaves behind. Both
 * read the mutable `now` as their clock, so a test moves time by assigning it. UnityPlayer's
 * recorded commands are cleared before each test, so toUnity sees only that test's traffic.
 */
package com.talretix.player.bridge

import android.app.Activity
import android.os.Looper
import android.view.SurfaceView
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {
    /**
     * The clock that both the owner and the facade read. It starts at 1_000, so deadlines in the
     * timeout tests come out as 1_000 plus their offset.
     */
    private var now = 1_000L
    private val owner = UnityRuntimeOwner({ now })
    /**
     * A cleanup timeout of 500 ms gives the quit deadline checked in
     * cleanupDeadlineItselfFiresTheTimeout: 1_000 + 500 = 1_500.
     */
    private val facade = UnityBridgeRuntimeFacade(owner, config = UnityRuntimeConfig(gameCleanupTimeoutMs = 500), clock = { now })

    @Before
    fun clearUnity() = UnityPlayer.clearSentCommands()

    /**
     * Runs the main looper's posted work. The viewport publisher needs this before its metrics
     * reach UnityPlayer.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What reached the Unity stand-in, as Unity's bridge object would receive it. */
    private fun toUnity(type: String? = null) = UnityPlayer.sentCommands().map {
        // The assertions run inside map before the type filter is applied. Any recorded command
        // that goes to another object or method therefore fails the test, even when the caller
        // asks for a single type.
        assertEquals(UnityNativeTransport.BRIDGE_OBJECT_NAME, it.gameObject)
        assertEquals("OnNativeCommand", it.method)
        JSONObject(it.message)
    }.filter { type == null || it.getString("type") == type }

    /**
     * Each runtime command is unwrapped to its native command, and every send must report sent ==
     * true.
     */
    private fun send(result: RuntimeControllerResult) =
        facade.sendNativeUnityCommands(result.commands.map { it.command }).forEach { assertTrue(it.sent) }

    /**
     * Builds a version 2 envelope. The payload is spliced in as raw text, so it must already be
     * valid JSON. commandId is added only when it is given, which lets acks for stops that Unity
     * starts itself leave it out.
     */
    private fun fromUnity(type: String, session: String, commandId: String? = null, payload: String = "{}") =
        facade.dispatchRawUnityEvent(JSONObject("""{"version":2,"sessionId":"$session","type":"$type","payload":$payload}""")
            .apply { commandId?.let { put("commandId", it) } }.toString())

    /**
     * Null whenever no session holds the runtime.
     */
    private fun lease() = owner.snapshot().activeLease

    @Test
    fun gameLaunchLoadedQuitAndStopped() {
        send(facade.beginGameLaunch(JSONObject().put("gameId", "g1")))
        val launch = toUnity("game/launch").single()
        assertEquals("g1", launch.getJSONObject("payload").getString("gameId"))
        // Unity answers against the session id that native chose for the launch, so the test reads
        // it from the command that was sent.
        val session = launch.getString("sessionId")
        assertTrue(fromUnity("game/loaded", session).accepted)
        assertEquals(UnityLeaseState.RUNNING, lease()!!.state)

        send(facade.beginGameQuit("user"))
        val quit = toUnity("game/quit").single()
        assertEquals(UnityLeaseState.STOPPING, lease()!!.state)
        // The stop ack must echo the quit's commandId. Once it is accepted, the lease is dropped
        // and orientation control returns to FLUTTER.
        assertTrue(fromUnity("game/stopped", session, quit.getString("commandId")).accepted)
        assertNull(lease())
        assertEquals(OrientationAuthority.FLUTTER, owner.snapshot().orientationAuthority)
    }

    @Test
    fun secondLaunchWaitsForTheStopOfTheFirst() {
        send(facade.beginGameLaunch(JSONObject()))
        val first = lease()!!.sessionId.value
        fromUnity("game/loaded", first)

        // A launch made while a game is RUNNING is held back. The facade asks the first game to
        // quit instead of launching at once.
        val queued = facade.beginGameLaunch(JSONObject().put("gameId", "g2"))
        assertEquals("queuedAndCleanupRequested", queued.decision.bridgeReason())
        send(queued)
        // Only the first launch has gone out; the second waits for the stop.
        assertEquals(1, toUnity("game/launch").size)
        val quit = toUnity("game/quit").single()

        val stopped = fromUnity("game/stopped", first, quit.getString("commandId"))
        // Accepting the stop yields the held launch. Sending it puts g2 out under a fresh session,
        // which becomes the new LAUNCHING lease.
        facade.sendNativeUnityCommands(stopped.commands)
        val second = toUnity("game/launch").last()
        assertEquals("g2", second.getJSONObject("payload").getString("gameId"))
        assertEquals(second.getString("sessionId"), lease()!!.sessionId.value)
        assertEquals(UnityLeaseState.LAUNCHING, lease()!!.state)
    }

    @Test
    fun avatarEnterExitAndActiveAvatarCommands() {
        // With no avatar lease there is no session to address, so no command is built.
        assertNull(facade.buildActiveAvatarCommand("avatar/rotate", JSONObject()))
        send(facade.beginAvatarEnter(JSONObject().put("preset", 3)))
        val session = toUnity("avatar/enter").single().getString("sessionId")
        assertTrue(fromUnity("avatar/ready", session).accepted)
        assertTrue(fromUnity("avatar/revealAllowed", session).accepted)
        // The avatar surface counts as visible only after both ready and revealAllowed are
        // accepted.
        assertEquals(UnitySurfaceState.AVATAR_SURFACE_VISIBLE, owner.snapshot().surfaceState)

        val rotate = facade.buildActiveAvatarCommand("avatar/rotate", JSONObject().put("deg", 90))!!
        assertTrue(facade.sendNativeUnityCommand(rotate).sent)
        // Active-session commands are stamped with the session id of the current lease.
        assertEquals(session, toUnity("avatar/rotate").single().getString("sessionId"))
        // A game command is refused while the active lease is an avatar session.
        assertNull(facade.buildActiveGameCommand("game/updateAuthToken", JSONObject()))

        send(facade.beginAvatarExit("avatar.exit"))
        val exit = toUnity("avatar/exit").single()
        assertTrue(fromUnity("avatar/destroyed", session, exit.getString("commandId")).accepted)
        assertNull(lease())
        assertNull(facade.buildActiveAvatarCommand("avatar/rotate", JSONObject()))
    }

    @Test
    fun malformedUnsupportedAndUnknownEventsAreRejected() {
        // Each envelope breaks exactly one rule: text that is not JSON, version 3, no version, a
        // blank session id, and a payload that is an array rather than an object.
        assertEquals("badJson", facade.dispatchRawUnityEvent("{not json").reason)
        assertEquals("unsupportedVersion", facade.dispatchRawUnityEvent("""{"version":3,"sessionId":"s","type":"game/loaded"}""").reason)
        assertEquals("missingVersion", facade.dispatchRawUnityEvent("""{"sessionId":"s","type":"game/loaded"}""").reason)
        assertEquals("missingSessionId", facade.dispatchRawUnityEvent("""{"version":2,"sessionId":" ","type":"game/loaded"}""").reason)
        assertEquals("badPayload", facade.dispatchRawUnityEvent("""{"version":2,"sessionId":"s","type":"game/loaded","payload":[1]}""").reason)
        // An unknown type is still parsed, so the rejection carries the envelope for inspection.
        val unknown = facade.dispatchRawUnityEvent("""{"version":2,"sessionId":"s","type":"game/dance"}""")
        assertFalse(unknown.accepted)
        assertEquals("unknownType", unknown.reason)
        assertEquals("game/dance", unknown.envelope!!.type)
        // A known event for no live session is refused as stale and not buffered.
        val stale = fromUnity("game/loadingStage", "game-9")
        assertEquals(BridgeReasons.stale("game/loadingStage"), stale.reason)
        assertTrue(facade.eventBuffer.replay(BridgeEventStream.GAME).isEmpty())
        // A Unity protocol other than 2 fails the runtime rather than being ignored.
        val mismatch = fromUnity("bridge/ready", "runtime", payload = """{"selectedProtocolVersion":3}""")
        // The mismatch surfaces as a RuntimeFailed decision with code protocolMismatch, not as a
        // plain rejection.
        assertEquals("protocolMismatch", (mismatch.runtimeDecision as UnityRuntimeDecision.RuntimeFailed).code)
    }

    @Test
    fun codecAndTransportRefuseWhatUnityMustNotGet() {
        // Every test command shares commandId c1, an empty payload and zero numeric fields.
        fun command(type: String, session: String) =
            UnityRuntimeCommand(type, UnitySessionId(session), UnityCommandId("c1"), JSONObject(), 0, 0)
        // The codec refuses unknown types. It also refuses host/setViewportMetrics addressed to a
        // game session rather than the runtime session.
        assertEquals("unknownType", (BridgeProtocolCodec.encodeNativeCommand(command("game/dance", "runtime")) as BridgeProtocolEncodeResult.Failure).code)
        assertEquals("invalidSession", (BridgeProtocolCodec.encodeNativeCommand(command("host/setViewportMetrics", "game-1")) as BridgeProtocolEncodeResult.Failure).code)
        // A valid command encodes with protocol version 2 and keeps its commandId.
        val json = JSONObject((BridgeProtocolCodec.encodeNativeCommand(command("game/quit", "game-1")) as BridgeProtocolEncodeResult.Success).json)
        assertEquals(2, json.getInt("version"))
        assertEquals("c1", json.getString("commandId"))

        // When encoding fails, the transport never calls the player, so nothing is recorded.
        val refused = UnityNativeTransport().sendNativeCommand(command("game/dance", "runtime"))
        assertFalse(refused.sent)
        assertTrue(UnityPlayer.sentCommands().isEmpty())
        // A sender that throws is reported as sendFailed, and the exception's message is kept.
        val failed = UnityNativeTransport { _, _, _ -> error("no player") }.sendNativeCommand(command("game/quit", "g"))
        assertEquals("sendFailed", failed.reason)
        assertEquals("no player", failed.errorMessage)
    }

    @Test
    fun crashSentinelIsReportedOnceOnTheNextStartThenCleared() {
        // Launching through a facade with an attached store writes a sentinel for the new lease.
        // The launching facade itself reports nothing stale, because the sentinel belongs to its
        // own live session.
        val store = AndroidUnityCrashSentinelStore(RuntimeEnvironment.getApplication())
        facade.attachCrashSentinelStore(store)
        facade.beginGameLaunch(JSONObject())
        val session = lease()!!.sessionId
        assertNull(facade.consumeStaleCrashSentinel())

        // A new facade with a fresh owner and a store on the same application acts like the next
        // process start. It sees the sentinel left by the earlier session.
        val nextStart = UnityBridgeRuntimeFacade(UnityRuntimeOwner())
        nextStart.attachCrashSentinelStore(AndroidUnityCrashSentinelStore(RuntimeEnvironment.getApplication()))
        val sentinel = nextStart.consumeStaleCrashSentinel()!!
        assertEquals(session, sentinel.sessionId)
        assertEquals(UnitySessionMode.GAME, sentinel.mode)
        assertEquals(UnityLeaseState.LAUNCHING, sentinel.leaseState)
        // The sentinel is consumed once: a second call returns null, and the store is emptied.
        assertNull(nextStart.consumeStaleCrashSentinel())
        assertNull(store.read())
    }

    @Test
    fun viewportMetricsAreSentOncePerChange() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val frame = FrameLayout(activity)
        val surface = SurfaceView(activity)
        // The SurfaceView is laid out at 400×300 inside the frame the publisher watches.
        frame.addView(surface, FrameLayout.LayoutParams(400, 300))
        activity.setContentView(frame)
        owner.markProtocolReady()
        send(facade.beginGameLaunch(JSONObject()))
        val publisher = UnityViewportMetricsPublisher(facade)
        // Binding as GAME_ACTIVITY makes the metrics report hostKind "game". idle() lets the
        // posted publish run.
        publisher.bind(activity, WindowHost.GAME_ACTIVITY, frame, surface)
        idle()
        val first = toUnity("host/setViewportMetrics")
        assertEquals(1, first.size)
        assertEquals("game", first.single().getJSONObject("payload").getString("hostKind"))

        // A relayout that leaves the metrics unchanged sends nothing new.
        frame.requestLayout()
        idle()
        assertEquals(1, toUnity("host/setViewportMetrics").size)

        facade.beginGameQuit("user")
        // Ending the session changes the host to "none". That is a real change, so a second
        // message goes out with revision 2, one step up from the first.
        facade.completeActiveStopped("test")
        idle()
        val metrics = toUnity("host/setViewportMetrics")
        assertEquals(2, metrics.size)
        assertEquals("none", metrics.last().getJSONObject("payload").getString("hostKind"))
        assertEquals(2L, metrics.last().getJSONObject("payload").getLong("revision"))
        publisher.close()
    }

    @Test
    fun cleanupDeadlineItselfFiresTheTimeout() {
        facade.beginGameLaunch(JSONObject())
        facade.beginGameQuit("user")
        val deadline = facade.cleanupTimeoutDeadlineMs()!!
        assertEquals(now + 500, deadline)
        // At 1_499, one ms before the deadline, the cleanup is still pending. At 1_500 the timeout
        // is accepted and the lease moves to FAILED rather than being dropped.
        now = deadline - 1
        assertEquals("cleanupPending", facade.checkCleanupTimeout().reason)
        now = deadline
        val timeout = facade.checkCleanupTimeout()
        assertTrue(timeout.accepted)
        assertEquals("cleanupTimeout", timeout.reason)
        assertEquals(UnityLeaseState.FAILED, lease()!!.state)
    }

    @Test
    fun heartbeatWindowStartsNoEarlierThanTheLease() {
        // The launch happens at 21_000. A heartbeat window counted from the clock's start at 1_000
        // would already be stale. Counted from the lease it is healthy, and it runs out 15_001 ms
        // later, at 36_001.
        now += 20_000
        facade.beginGameLaunch(JSONObject())
        assertEquals("healthy", facade.healthMonitor.checkHeartbeatTimeout().reason)
        now += 15_001
        assertEquals("heartbeatTimeout", facade.healthMonitor.checkHeartbeatTimeout().reason)
    }

    @Test
    fun ownerRulesForStopsAbortsAndAcks() {
        facade.beginGameLaunch(JSONObject())
        val game = lease()!!.sessionId
        // A launching game is not stopped before Unity allows the abort; the new launch waits.
        assertEquals("queuedUntilAbortAllowed", facade.beginGameLaunch(JSONObject()).decision.bridgeReason())
        // Abort permission for a session that holds no lease is ignored as stale.
        assertEquals("staleAbortAllowed", owner.markAbortAllowed(UnitySessionId("game-x")).bridgeReason())
        // Allowing the abort of the launching game turns the queued request into a quit for it.
        val stop = owner.markAbortAllowed(game) as UnityRuntimeDecision.StopRequested
        assertEquals("game/quit", stop.command.type)
        // The stop ack is matched to the quit by commandId. A missing id or a different id is
        // rejected, and the right id activates the queued launch.
        assertEquals("missingStoppedCommandId", owner.completeStopped(game).bridgeReason())
        assertEquals("staleStoppedCommand", owner.completeStopped(game, UnityCommandId("other")).bridgeReason())
        assertTrue(owner.completeStopped(game, stop.command.commandId) is UnityRuntimeDecision.ActivationReady)

        // A stop that Unity starts itself carries no command id, and its ack carries none either.
        val next = lease()!!.sessionId
        owner.markGameLoaded(next)
        assertEquals("unityStopRequested", fromUnity("game/stopRequested", next.value).reason)
        // A stop that Unity started has no quit to match, so an ack carrying any commandId is
        // refused.
        assertEquals("unexpectedStoppedCommandId", owner.completeStopped(next, UnityCommandId("c")).bridgeReason())
        assertTrue(fromUnity("game/stopped", next.value).accepted)
        assertNull(lease())
    }

    @Test
    fun reducerRules() {
        // The reducer is exercised directly on UnityRuntimeState values, with no owner or clock
        // involved.
        val lease = UnitySessionLease(UnitySessionId("game-1"), UnitySessionMode.GAME, UnityLeaseState.RUNNING, generation = 4, createdAtMs = 0)
        val pending = PendingUnityLaunch(UnitySessionId("game-2"), UnityCommandId("c2"), UnitySessionMode.GAME, "game/launch", 5, JSONObject(), 0)
        val base = UnityRuntimeReducer.queuePendingLaunch(UnityRuntimeReducer.activateLease(UnityRuntimeState(), lease), pending)
        // Activating the game lease records its generation, 4. A RUNTIME-mode lease with
        // generation 9 leaves that record at 4.
        assertEquals(4, base.lastActivatedLeaseGeneration)
        val runtimeLease = lease.copy(sessionId = UnitySessionId("runtime"), mode = UnitySessionMode.RUNTIME, generation = 9)
        assertEquals(4, UnityRuntimeReducer.activateLease(base, runtimeLease).lastActivatedLeaseGeneration)

        // A cancel for another session returns the very same state object. A matching cancel marks
        // the pending launch terminal rather than removing it.
        assertSame(base, UnityRuntimeReducer.cancelPendingLaunch(base, UnitySessionId("game-3")))
        assertTrue(UnityRuntimeReducer.cancelPendingLaunch(base, pending.sessionId).pendingLaunch!!.isTerminal)
        // Abort permission applies only to the active lease, not to a session that is merely
        // pending.
        assertSame(base, UnityRuntimeReducer.markAbortAllowed(base, pending.sessionId))

        // A null session id applies to the active lease. A mismatched id leaves the lease RUNNING
        // but still hands orientation to RETURNING_TO_FLUTTER.
        val returning = UnityRuntimeReducer.markReturningToFlutter(base, null, 7)
        assertEquals(UnityLeaseState.RETURNING, returning.activeLease!!.state)
        val unmatched = UnityRuntimeReducer.markReturningToFlutter(base, UnitySessionId("other"), 7)
        assertEquals(UnityLeaseState.RUNNING, unmatched.activeLease!!.state)
        assertEquals(OrientationAuthority.RETURNING_TO_FLUTTER, unmatched.orientationAuthority)

        val failed = UnityRuntimeReducer.markRuntimeFailed(base, "x", "boom", 9)
        assertEquals(UnityLeaseState.FAILED, failed.activeLease!!.state)
        // A FAILED lease stops accepting events for its session.
        assertFalse(UnityRuntimeReducer.acceptsEvent(failed, lease.sessionId))
        assertEquals("x", failed.lastErrorCode)
        // markProtocolReady clears the last error code only when ready is true, its default.
        assertNull(UnityRuntimeReducer.markProtocolReady(failed).lastErrorCode)
        assertEquals("x", UnityRuntimeReducer.markProtocolReady(failed, ready = false).lastErrorCode)
    }
}
