/*
 * Tests three pieces without launching the full app flow: UnityHolder moving the single Unity
 * frame between hosts, UnityHostTransport routing Unity messages to a Flutter or game host, and
 * UnityStartupSupervisor's retry and deadline timing. The runner here does not give each test a
 * fresh sandbox, so the transport and holder state is shared between tests. Tests therefore drain
 * or clear that state first, and they unregister or detach the hosts they set up before ending.
 * Time is moved only with the idle helper, so retries and deadlines fire at exact millisecond
 * offsets.
 */
package com.talretix.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.widget.FrameLayout
import com.talretix.player.bridge.UnityRuntimeConfig
import com.talretix.player.bridge.WindowHost
import io.flutter.embedding.engine.dart.DartMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnityHostTest {
    /**
     * Advances the main looper's clock by ms and runs whatever becomes due; with 0 it runs only
     * what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun envelope(type: String) =
        JSONObject().put("version", 2).put("sessionId", "s1").put("type", type).put("payload", JSONObject()).toString()

    private class RecordingHost : UnityHostMessageSink {
        val types = mutableListOf<String>()
        override fun onMessageFromUnity(message: String) {
            // A message that is not JSON is recorded as its raw text, so it can still be asserted
            // on.
            types += runCatching { JSONObject(message).getString("type") }.getOrDefault(message)
        }
    }

    // ---- The Unity frame moves between hosts ----

    @Test
    fun avatarPlatformViewHostsTheFrameUntilAnotherHostTakesIt() {
        // Creating a surface platform view on this activity's messenger makes MainActivity the
        // host of the shared frame.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = main.flutterEngine.dartExecutor.binaryMessenger as DartMessenger

        assertTrue(dart.createPlatformView("com.talretix.unity/surface", 1, null).isSuccess)
        val frame = UnityHolder.require().frameLayout
        assertSame(main.window.decorView, frame.rootView)
        assertTrue(UnityHolder.isSurfaceHostedBy(main))

        // The game host takes the frame; the avatar view's later dispose leaves it there.
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val gameContainer = FrameLayout(game).also { game.setContentView(it) }
        // Attaching to another host moves the same frame object out of the avatar view and into
        // gameContainer.
        UnityHolder.attachTo(game, gameContainer, WindowHost.GAME_ACTIVITY)
        assertSame(gameContainer, frame.parent)
        assertFalse(UnityHolder.isSurfaceHostedBy(main))
        // This dispose belongs to a view that no longer holds the frame, so the frame stays in the
        // game container.
        assertTrue(dart.disposePlatformView(1).isSuccess)
        assertSame(gameContainer, frame.parent)
        assertTrue(UnityHolder.isLifecycleHost(game))

        // A new avatar view takes it back, and its dispose detaches it and ends the hosting.
        assertTrue(dart.createPlatformView("com.talretix.unity/surface", 2, null).isSuccess)
        assertSame(main.window.decorView, frame.rootView)
        // Taking the frame back leaves the game container empty.
        assertEquals(0, gameContainer.childCount)
        assertTrue(dart.disposePlatformView(2).isSuccess)
        // The dispose of the current holder detaches the frame completely and ends MainActivity's
        // lifecycle hosting.
        assertNull(frame.parent)
        assertFalse(UnityHolder.isLifecycleHost(main))
    }

    @Test
    fun gameHostRegainsInputFocusAfterLosingIt() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(game).also { game.setContentView(it) }
        val other = android.widget.Button(game).also { container.addView(it) }
        UnityHolder.attachTo(game, container, WindowHost.GAME_ACTIVITY)
        val frame = UnityHolder.require().frameLayout
        assertTrue(frame.isFocused)
        other.isFocusableInTouchMode = true
        assertTrue(other.requestFocus())
        // The frame is expected to have focus again within 50 ms of losing it.
        idle(50)
        assertTrue(frame.isFocused)
        // The holder is shared across tests, so the frame is detached before the test ends.
        UnityHolder.detachFrom(game)
    }

    @Test
    fun orientationRequestsReachTheActivityThroughUnityHolder() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        var delegated = 0
        // With these arguments the change is refused: false is returned and the callback never
        // runs.
        assertFalse(UnityHolder.applyGameRequestedOrientationChange(main, 1, 1, "same") { delegated++ })
        assertEquals(0, delegated)
    }

    // ---- Unity's messages reach the host their type names ----

    @Test
    fun unityMessagesGoToTheHostTheirTypeNames() {
        val flutter = RecordingHost()
        val game = RecordingHost()
        // Registering a host delivers messages other tests left behind, so the lists are cleared
        // after idling.
        UnityHostTransport.registerFlutterHost(flutter)
        UnityHostTransport.registerGameHost(game)
        idle()
        flutter.types.clear()
        game.types.clear()

        listOf("game/loaded", "avatar/ready", "bridge/ready", "not json").forEach {
            assertTrue(UnityHostTransport.sendToHost(if (it == "not json") it else envelope(it)))
        }
        idle()
        // bridge/ready and the unparsable message go to the game host while one is registered;
        // only avatar/ready goes to Flutter.
        assertEquals(listOf("game/loaded", "bridge/ready", "not json"), game.types)
        assertEquals(listOf("avatar/ready"), flutter.types)

        // Without a game host, game events fall back to Flutter; an unregister of another host changes nothing.
        UnityHostTransport.unregisterGameHost(RecordingHost())
        UnityHostTransport.unregisterGameHost(game)
        UnityHostTransport.sendToHost(envelope("game/stopped"))
        idle()
        assertEquals(listOf("avatar/ready", "game/stopped"), flutter.types)
        UnityHostTransport.unregisterFlutterHost(flutter)
    }

    @Test
    fun messagesWithoutAHostWaitForOneAndOnlyTheLatest32AreKept() {
        val flutter = RecordingHost()
        val game = RecordingHost()
        UnityHostTransport.registerGameHost(game)
        UnityHostTransport.unregisterGameHost(game)
        // Registering and unregistering each host and then idling drains messages buffered by
        // earlier tests, so the queues start empty.
        UnityHostTransport.registerFlutterHost(flutter)
        UnityHostTransport.unregisterFlutterHost(flutter)
        idle()

        // A Flutter-only message never goes to the game host; it waits for a Flutter host.
        UnityHostTransport.registerGameHost(game)
        // The test expects false here, because a Flutter-only message cannot be handed to the game
        // host.
        assertFalse(UnityHostTransport.sendToHost(envelope("avatar/description")))
        UnityHostTransport.unregisterGameHost(game)
        // 33 messages are now waiting: avatar/description plus m0 to m31.
        repeat(32) { UnityHostTransport.sendToHost("m$it") }
        idle()
        assertTrue(game.types.isEmpty())

        UnityHostTransport.registerFlutterHost(flutter)
        idle()
        // Only the latest 32 survive, so avatar/description, the oldest, has been dropped.
        assertEquals((0 until 32).map { "m$it" }, flutter.types)
        UnityHostTransport.unregisterFlutterHost(flutter)
    }

    // ---- Start-up supervision ----

    private val config = UnityRuntimeConfig(unityReadyTimeoutMs = 1_000L, gameLaunchTimeoutMs = 3_500L)

    @Test
    fun startupRetriesHelloUntilTheDeadlineThenTimesOutOnce() {
        var retries = 0
        var timeouts = 0
        // The supervisor only calls its callbacks; counting them here shows when each one fires.
        val supervisor = UnityStartupSupervisor(config, onRetry = { retries++ }, onTimeout = { timeouts++ })
        supervisor.beginAttempt(skipReadinessRetry = false)
        idle(3_499)
        // Retries fire every unityReadyTimeoutMs, at 1000, 2000 and 3000 ms, which makes 3 before
        // 3499.
        assertEquals(3, retries)
        assertEquals(0, timeouts)
        idle(1)
        // The timeout falls at gameLaunchTimeoutMs, 3500 ms after the attempt began.
        assertEquals(1, timeouts)
        assertFalse(supervisor.isActive)
        idle(10_000)
        // After the timeout the supervisor is inactive, so no retry or timeout follows.
        assertEquals(3, retries)
        assertEquals(1, timeouts)
    }

    @Test
    fun bridgeReadyStopsRetriesAndLoadedOrANewAttemptEndsTheOldDeadline() {
        var retries = 0
        var timeouts = 0
        val supervisor = UnityStartupSupervisor(config, onRetry = { retries++ }, onTimeout = { timeouts++ })
        supervisor.beginAttempt(skipReadinessRetry = false)
        idle(1_000)
        supervisor.onBridgeReady()
        idle(2_000)
        // Only the retry at 1000 ms fired, because bridge ready stopped the ones that would have
        // come after it.
        assertEquals(1, retries)
        supervisor.beginAttempt(skipReadinessRetry = true)
        idle(1_000)
        // The first attempt's deadline at 3500 ms has passed by 4000 ms without a timeout, because
        // beginning a new attempt at 3000 ms replaced it.
        assertEquals(0, timeouts)
        supervisor.onGameLoaded()
        idle(10_000)
        // With skipReadinessRetry set, the new attempt adds no retries, and once the game has
        // loaded its deadline never fires.
        assertEquals(1, retries)
        assertEquals(0, timeouts)
    }

    @Test
    fun deadlineFollowsTheSupervisorClockNotTheHandler() {
        var now = 0L
        var timeouts = 0
        // The deadline is measured on this clock, not on the looper's time.
        val supervisor = UnityStartupSupervisor(config, clock = { now }, onRetry = {}, onTimeout = { timeouts++ })
        supervisor.beginAttempt(skipReadinessRetry = true)
        idle(3_500)
        // The handler's time reaches 3500, but the clock still reads 0, so nothing is due.
        assertEquals(0, timeouts)
        now = 3_000
        supervisor.onForeground()
        assertEquals(0, timeouts)
        now = 3_500
        // At 3500 on the clock the deadline is reached, and the foreground check reports the
        // timeout.
        supervisor.onForeground()
        assertEquals(1, timeouts)
        idle(10_000)
        // The timeout is reported once, even though time keeps passing on the handler.
        assertEquals(1, timeouts)
    }
}
