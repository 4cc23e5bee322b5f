/*
 * Drives MainActivity in Robolectric, playing both the Dart side, through the engine's
 * DartMessenger, and Unity's side, through UnityHostTransport.sendToHost, then checks the
 * method-channel replies, the commands recorded by UnityPlayer and the events that reach Dart
 * listeners. Every helper that sends something idles the main looper afterwards, so handler-posted
 * work has run before a test inspects its results. Each test starts from an empty command log and
 * a fresh sandbox. The bridge has to report ready before avatar commands go to Unity, and
 * runAvatar builds that sequence for the tests that need a running avatar.
 */
package com.talretix.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Display
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerForActivityOrService
import io.flutter.embedding.engine.dart.DartMessenger
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Runs each test in a sandbox of its own: the app's process-wide objects (UnityHolder, the bridge
 * runtime, the event bridges) then start as in a new process.
 */
class FreshProcessRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * The class name added here never exists, but it differs for every test method, so no two
     * methods get equal configurations and no sandbox is shared between tests.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("fresh.process.${method.declaringClass.name}.${method.name}")
            .build()
}

/** Records the lifecycle calls that reach the Unity stand-in, which keeps none itself. */
@Implements(UnityPlayerForActivityOrService::class)
class UnityLifecycleRecorder {
    /**
     * Unity receives no real call; each call is only appended to the shared list.
     */
    @Implementation fun onResume() { calls += "onResume" }
    @Implementation fun onPause() { calls += "onPause" }

    companion object {
        /**
         * This list lives in the companion and outlives single calls, so a test clears it right
         * before the steps it measures.
         */
        val calls = mutableListOf<String>()
    }
}

@RunWith(FreshProcessRunner::class)
class MainActivityTest {
    /**
     * This is the default channel that call() uses.
     */
    private val game = "com.talretix.player/game"
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var dart: DartMessenger

    /**
     * UnityPlayer keeps its log of sent commands across activities, so clearing it first means
     * toUnity() sees only the current test's commands.
     */
    @Before
    fun clearUnityCommands() = UnityPlayer.clearSentCommands()

    private fun start(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        dart = activity.flutterEngine.dartExecutor.binaryMessenger
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The reply is returned only after the looper has idled, so commands to Unity and events
     * posted by the handler are already visible.
     */
    private fun call(method: String, args: Map<String, Any?>? = null, channel: String = game) =
        dart.invokeMethod(channel, method, args).also { idle() }

    /**
     * The default version 2 matches the selectedProtocolVersion that bridgeReady() announces; the
     * mismatch test passes 3 instead.
     */
    private fun fromUnity(type: String, session: String = "runtime", payload: String = "{}", version: Int = 2, commandId: String = "") {
        assertTrue(UnityHostTransport.sendToHost(
            """{"version":$version,"sessionId":"$session","type":"$type","payload":$payload,"commandId":"$commandId"}"""))
        idle()
    }

    private fun toUnity(type: String) =
        UnityPlayer.sentCommands().map { JSONObject(it.message) }.filter { it.getString("type") == type }

    private fun events(stream: DartMessenger.EventStream, type: String) =
        stream.values.map { it as Map<*, *> }.filter { it["type"] == type }

    private fun bridgeReady() = fromUnity("bridge/ready", payload = """{"selectedProtocolVersion":2}""")

    /** Unity is ready, Dart enters the avatar and Unity reports it ready; returns the session id. */
    private fun runAvatar(): String {
        bridgeReady()
        assertTrue(call("avatar.enter", mapOf("ENV" to "prod")).isSuccess)
        // The session id comes from the command the app sent, so the avatar/ready reply has to
        // echo it for the app to accept it.
        val session = toUnity("avatar/enter").single().getString("sessionId")
        fromUnity("avatar/ready", session)
        return session
    }

    @Test
    fun gameLaunchStartsGameActivityWithTheExtras() {
        start()
        // FOLLOW_USER_ID is given as an Int and is read back as a Long, and the null DNS resolver
        // is still passed along as a key.
        val reply = call("game.launch", mapOf("GAME_ID" to "g1", "TOKEN" to "t", "GAME_PROXY_TCP_PORT" to 7000,
            "FOLLOW_USER_ID" to 42, "GAME_PROXY_DNS_RESOLVER" to null, "IS_RTL" to true))
        assertTrue(reply.isSuccess)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.flags)
        assertEquals("g1", intent.getStringExtra("GAME_ID"))
        assertEquals(7000, intent.getIntExtra("GAME_PROXY_TCP_PORT", -1))
        // getIntExtra returns 0 rather than the -1 default, so the app puts a UDP port of 0 even
        // though none was given.
        assertEquals(0, intent.getIntExtra("GAME_PROXY_UDP_PORT", -1))
        assertEquals(42L, intent.getLongExtra("FOLLOW_USER_ID", -1))
        assertTrue(intent.getBooleanExtra("IS_RTL", false))
        assertTrue(intent.hasExtra("GAME_PROXY_DNS_RESOLVER"))
        // A key that is never given to game.launch produces no extra at all, unlike one given as
        // null.
        assertFalse(intent.hasExtra("GAME_PROXY_FALLBACK_DNS_RESOLVER"))
    }

    @Test
    fun liveInviteAndJoinedYouGoToTheRunningGame() {
        start()
        val invite = mapOf("inviteId" to "i1", "senderName" to "Sara")
        // No GameActivity is running yet, so the invite is not shown and the reply is false.
        assertEquals(false, call("game.showLiveInvite", invite).value)
        call("game.launch", mapOf("GAME_ID" to "g1", "TOKEN" to "t"))
        Robolectric.buildActivity(GameActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // Once GameActivity has been created from the intent the launch produced, both calls
        // report that they were shown.
        assertEquals(true, call("game.showLiveInvite", invite).value)
        assertEquals(true, call("game.showJoinedYou", mapOf("displayName" to "Sara")).value)
    }

    @Test
    fun updateAuthTokenNeedsAToken() {
        start()
        // An empty token counts as missing.
        assertEquals("MISSING_ACCESS_TOKEN", call("game.updateAuthToken", mapOf("TOKEN" to "")).errorCode)
        assertTrue(call("game.updateAuthToken", mapOf("TOKEN" to "abc")).isSuccess)
    }

    @Test
    fun exitAppFinishesTheActivity() {
        start()
        assertTrue(call("exitApp").isSuccess)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hapticsAndUnknownMethods() {
        start()
        assertTrue(call("replySelection", channel = "com.talretix.player/haptics").isSuccess)
        // Unknown methods on every channel answer "not implemented" instead of an error.
        assertTrue(call("buzz", channel = "com.talretix.player/haptics").isNotImplemented)
        assertTrue(call("other", channel = "com.talretix.player/performance_metrics").isNotImplemented)
        assertTrue(call("game.unknown").isNotImplemented)
    }

    @Test
    fun refreshRateFollowsTheCurrentResolutionUpTo120Hz() {
        start()
        val display = activity.window.decorView.display
        val (w, h) = display.mode.physicalWidth to display.mode.physicalHeight
        // The current mode is 60 Hz. The other candidates are 90 and 144 Hz at the same
        // resolution, and 120 Hz at half the resolution.
        ShadowDisplayManager.setSupportedModes(display.displayId, Display.Mode(display.mode.modeId, w, h, 60f),
            Display.Mode(91, w, h, 90f), Display.Mode(92, w, h, 144f), Display.Mode(93, w / 2, h / 2, 120f))
        // 144 Hz is above the 120 Hz cap and the 120 Hz mode uses a different resolution, so 90 Hz
        // is the highest rate that qualifies.
        assertEquals(90.0, call("getTargetRefreshRate", channel = "com.talretix.player/performance_metrics").value)
        controller.pause().resume()
        idle()
        // The preference is applied on resume, and it selects mode 91, the 90 Hz mode.
        assertEquals(91, activity.window.attributes.preferredDisplayModeId)
    }

    /**
     * instrumentedPackages lets the recorder shadow apply to the Unity player class.
     */
    @Test
    @Config(shadows = [UnityLifecycleRecorder::class], instrumentedPackages = ["com.unity3d.player"])
    fun lifecycleReachesUnityOnlyWhileHostingTheAvatarSurface() {
        start()
        runAvatar()
        dart.createPlatformView("com.talretix.unity/surface", 1, null)
        // Everything recorded during setup and surface creation is dropped, so only the pause and
        // resume that follow are compared.
        UnityLifecycleRecorder.calls.clear()
        controller.pause().resume()
        assertEquals(listOf("onPause", "onResume"), UnityLifecycleRecorder.calls)
        // A failed runtime leaves the frame in place, but the avatar session no longer owns it.
        fromUnity("unity/runtimeFailed", payload = """{"code":"crash"}""")
        UnityLifecycleRecorder.calls.clear()
        controller.pause().resume()
        // Once the runtime has failed, lifecycle calls no longer reach Unity even though the frame
        // is still attached.
        assertTrue(UnityLifecycleRecorder.calls.isEmpty())
    }

    @Test
    fun avatarEnterWaitsForBridgeReadyAndIsReplayedOnce() {
        start()
        val gameEvents = dart.listen("com.talretix.player/game_events", null)
        // The call succeeds at once, but the enter command is held back until the bridge reports
        // ready.
        assertTrue(call("avatar.enter", mapOf("ENV" to "prod", "LOCALE" to "fa")).isSuccess)
        assertTrue(toUnity("avatar/enter").isEmpty())
        bridgeReady()
        val enter = toUnity("avatar/enter").single()
        // The payload uses lower-case keys such as env and locale, not the upper-case argument
        // names.
        assertEquals("prod", enter.getJSONObject("payload").getString("env"))
        assertEquals("fa", enter.getJSONObject("payload").getString("locale"))
        assertEquals(1, events(gameEvents, "bridge/ready").size)
        // A second bridge/ready does not replay the held enter command, so it is sent only once.
        bridgeReady()
        assertEquals(1, toUnity("avatar/enter").size)
    }

    @Test
    fun avatarEnterRejectsInvalidRawJsonWithoutDeferringIt() {
        start()
        val reply = call("avatar.enter", mapOf("RAW_AVATAR_V2_JSON" to "{oops"))
        // Bad JSON is rejected when the call is made, so nothing is held for the bridge to send
        // later.
        assertEquals("AVATAR_INVALID_JSON", reply.errorCode)
        bridgeReady()
        assertTrue(toUnity("avatar/enter").isEmpty())
    }

    @Test
    fun avatarCommandsCheckTheirArgumentsAndTheSession() {
        start()
        // Arguments are checked before the session: a missing PRESET_ID gives AVATAR_INVALID_ARG,
        // while a valid id without a running avatar gives AVATAR_NOT_READY.
        assertEquals("AVATAR_INVALID_ARG", call("avatar.applyPreset").errorCode)
        assertEquals("AVATAR_NOT_READY", call("avatar.applyPreset", mapOf("PRESET_ID" to "p1")).errorCode)
        val bundle = mapOf("BUNDLE_TYPE" to "outfit", "REQUEST_ID" to "r1",
            "ASSETS" to listOf(mapOf("assetId" to 5, "assetTypeId" to 8), mapOf("assetId" to 0, "assetTypeId" to 8)))
        // The second asset has assetId 0, and that alone makes the whole bundle invalid.
        assertEquals("AVATAR_INVALID_ARG", call("avatar.tryOnBundle", bundle).errorCode)
        assertEquals("AVATAR_INVALID_ARG", call("avatar.captureHeadshot", mapOf("DESCRIPTION" to "[1")).errorCode)
        assertEquals("AVATAR_NOT_READY", call("avatar.captureHeadshot", mapOf("REQUEST_ID" to "h1")).errorCode)
        // rotate succeeds without a running avatar, yet, like the rejected calls, it sends nothing
        // to Unity.
        assertTrue(call("avatar.rotate", mapOf("DEGREES" to 30)).isSuccess)
        assertTrue(UnityPlayer.sentCommands().isEmpty())
    }

    @Test
    fun avatarCommandsAndEventsFlowOnceTheAvatarRuns() {
        start()
        val avatarEvents = dart.listen("com.talretix.player/avatar_events", null)
        val session = runAvatar()
        assertEquals(session, events(avatarEvents, "avatar/ready").single()["sessionId"])
        assertTrue(call("avatar.applyPreset", mapOf("PRESET_ID" to "p1")).isSuccess)
        assertEquals("p1", toUnity("avatar/applyPreset").single().getJSONObject("payload").getString("presetId"))
        assertTrue(call("avatar.tryOnItem", mapOf("ASSET_ID" to 5, "ASSET_TYPE_ID" to 8, "REQUEST_ID" to "r")).isSuccess)
        assertTrue(call("avatar.setView", mapOf("KIND" to "Closet")).isSuccess)
        assertEquals(1, toUnity("avatar/tryOnItem").size)
        assertEquals(1, toUnity("avatar/setView").size)
        // The nested JSON payload reaches Dart as lists and maps, and the null value inside is
        // kept.
        fromUnity("avatar/applied", session, """{"items":[1,{"a":null}],"ok":true}""")
        val applied = events(avatarEvents, "avatar/applied").single()["payload"] as Map<*, *>
        assertEquals(listOf(1, mapOf("a" to null)), applied["items"])
        assertEquals(true, applied["ok"])
    }

    @Test
    fun avatarExitWithoutDestroyedTimesOutAsRuntimeFailed() {
        start()
        val gameEvents = dart.listen("com.talretix.player/game_events", null)
        runAvatar()
        assertTrue(call("avatar.exit").isSuccess)
        assertEquals(1, toUnity("avatar/exit").size)
        // No avatar/destroyed arrives, so the exit deadline passes within 16 seconds and exactly
        // one runtimeFailed event is emitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(1, events(gameEvents, "unity/runtimeFailed").size)
    }

    @Test
    fun avatarDestroyedAcknowledgesTheExit() {
        start()
        val gameEvents = dart.listen("com.talretix.player/game_events", null)
        val avatarEvents = dart.listen("com.talretix.player/avatar_events", null)
        val session = runAvatar()
        call("avatar.exit")
        // The destroyed message echoes the commandId of the exit command, which is what settles
        // the pending exit before its deadline.
        fromUnity("avatar/destroyed", session, commandId = toUnity("avatar/exit").single().getString("commandId"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(1, events(avatarEvents, "avatar/destroyed").size)
        assertTrue(events(gameEvents, "unity/runtimeFailed").isEmpty())
    }

    @Test
    fun unityReadyIsAnsweredWithBridgeHello() {
        start()
        val gameEvents = dart.listen("com.talretix.player/game_events", null)
        fromUnity("unity/ready")
        // Unity's own readiness is answered with one bridge/hello command and is also forwarded to
        // Dart.
        assertEquals(1, toUnity("bridge/hello").size)
        assertEquals(1, events(gameEvents, "unity/ready").size)
    }

    @Test
    fun protocolVersionMismatchIsReportedAsRuntimeFailed() {
        start()
        val gameEvents = dart.listen("com.talretix.player/game_events", null)
        // Version 3 differs from the supported protocol, so the bridge fails with the code
        // protocolMismatch.
        fromUnity("bridge/ready", version = 3)
        val failed = events(gameEvents, "unity/runtimeFailed").single()
        assertEquals("protocolMismatch", (failed["payload"] as Map<*, *>)["code"])
    }

    @Test
    fun staleCrashSentinelIsReportedOnceAtStart() {
        // The sentinel is written before the activity starts, as a previous run would have left
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("talretix_unity_bridge", 0).edit()
            .putString("unity_crash_sentinel", """{"sessionId":"avatar-1","mode":"AVATAR",""" +
                """"leaseState":"RUNNING","reason":"unityPlayerQuitted","writtenAtMs":5}""").commit()
        start()
        val gameEvents = dart.listen("com.talretix.player/game_events", null)
        idle()
        val recovered = events(gameEvents, "unity/crashRecovered").single()
        assertEquals("avatar-1", recovered["sessionId"])
        // The mode arrives in lower case and writtenAtMs is left out of the payload.
        assertEquals(mapOf("mode" to "avatar", "leaseState" to "RUNNING", "reason" to "unityPlayerQuitted"),
            recovered["payload"])
        // The second start happens in the same process, and it does not report again because the
        // first report consumed the sentinel.
        start()
        val again = dart.listen("com.talretix.player/game_events", null)
        idle()
        assertTrue(events(again, "unity/crashRecovered").isEmpty())
    }

    @Test
    fun deepLinksAreBufferedUntilDartListens() {
        // Both the launch intent and later VIEW intents are held while Dart is not listening.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("talretix://game/1")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("talretix://game/2")))
        // An intent without data adds no link.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        val links = dart.listen("com.talretix.player/deep_links", null)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("talretix://game/3")))
        // Held links are delivered in arrival order when listening starts, and later ones follow
        // right away.
        assertEquals(listOf("talretix://game/1", "talretix://game/2", "talretix://game/3"), links.values)
    }

    @Test
    fun liveInviteActionsAreBufferedUntilDartListens() {
        start()
        // This action is sent before any listener exists and must be delivered once one does.
        LiveInviteEventBridge.sendAction("liveInvite/join", "i1", "e1")
        idle()
        val invites = dart.listen("com.talretix.player/live_invite_events", null)
        idle()
        assertEquals(listOf(mapOf("type" to "liveInvite/join", "payload" to mapOf("inviteId" to "i1", "experienceId" to "e1"))),
            invites.values)
    }
}
