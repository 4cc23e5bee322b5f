/*
 * Robolectric tests that drive GameActivity end to end. game.launch is invoked on MainActivity's
 * game channel, and the activity intent it starts is built as GameActivity. Unity's side is played
 * by posting protocol envelopes through UnityHostTransport.sendToHost. Results are read from the
 * commands UnityPlayer recorded and from the events on game_events. A launch reaches Unity only
 * after bridge/ready, and game/loaded echoes the launch token, so playing() runs those steps in
 * order. A loopback HTTP server feeds the poster and avatar loaders. Timed behaviour advances only
 * when the main looper is idled past it.
 */
package com.talretix.player

import android.app.GameManager
import android.app.IGameManagerService
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.talretix.player.bridge.UnityBridgeRuntime
import com.talretix.player.bridge.UnityRuntimeConfig
import com.talretix.player.media.PosterImageLoader
import com.talretix.player.media.PosterSource
import com.unity3d.player.UnityPlayer
import io.flutter.embedding.engine.dart.DartMessenger
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowServiceManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    /**
     * MainActivity's method channel, which Dart uses to launch and control games.
     */
    private val gameChannel = "com.talretix.player/game"
    private lateinit var main: MainActivity
    private lateinit var dart: DartMessenger
    private lateinit var gameEvents: DartMessenger.EventStream
    /**
     * Every launched controller, so tearDown can take each through pause, stop and destroy.
     */
    private val games = mutableListOf<ActivityController<GameActivity>>()

    @Before
    fun setUp() {
        // The Unity runtime, its readiness and the sent commands are per process: start each test from a cold Unity.
        repeat(2) { UnityBridgeRuntime.current().owner.markRuntimeRecovered() }
        // Cleared through reflection so that game/launch waits for bridge/ready, unless a test
        // marks Unity ready itself.
        UnityHolder::class.java.getDeclaredField("unityReady").apply { isAccessible = true }.setBoolean(null, false)
        // Leaves only this test's commands for commands() to read.
        UnityPlayer.clearSentCommands()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = main.flutterEngine.dartExecutor.binaryMessenger as DartMessenger
        // Subscribed before any launch, so every game event in the test is captured.
        gameEvents = dart.listen("com.talretix.player/game_events", null)
        idle()
    }

    @After
    fun tearDown() {
        // Ends each game activity the test created, so none outlives it.
        games.forEach { it.pause().stop().destroy() }
    }

    /**
     * Runs main-looper tasks due within ms on the looper's clock. A value of 0 runs only what is
     * already due, and delayed timeouts fire only when idled past.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Handles work on other threads, such as downloads. It makes up to 250 passes, idling and then
     * sleeping 20 ms on each, about 5 seconds in total before it fails.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(250) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    /** Dart's game.launch: MainActivity builds the intent, which is started as Android would start it. */
    private fun launch(vararg extra: Pair<String, Any?>): GameActivity {
        // Later pairs replace defaults with the same key; for example, "LOCALE" to "fa" replaces
        // "en".
        val args = mapOf<String, Any?>(
            "ENV" to "stage", "GAME_ID" to "g1", "PLACE_ID" to "p1", "TOKEN" to "t1", "USERNAME" to "neo",
            "GAME_TITLE" to "Sky Race", "DEVELOPER_NAME" to "Studio", "DEVELOPER_VERIFIED" to true,
            "LOGO_URL" to "", "BACKGROUND_URL" to "", "LOCALE" to "en", "IS_RTL" to false, "IS_DEBUG" to false,
        ) + extra
        assertTrue(dart.invokeMethod(gameChannel, "game.launch", args).isSuccess)
        // nextStartedActivity removes the intent it returns, so each launch reads its own intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        // setup takes the activity through create, start and resume with the intent MainActivity
        // produced.
        val controller = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        games += controller
        idle()
        return controller.get()
    }

    /**
     * Plays Unity's side. A version 2 envelope, with commandId only when one is given, goes to the
     * host as a JSON string, and the main-thread work it causes is then run.
     */
    private fun fromUnity(type: String, sessionId: String = "runtime", commandId: String? = null, payload: JSONObject = JSONObject()) {
        val envelope = JSONObject().put("version", 2).put("sessionId", sessionId).put("type", type).put("payload", payload)
        commandId?.let { envelope.put("commandId", it) }
        UnityHostTransport.sendToHost(envelope.toString())
        idle()
    }

    /**
     * Parses every message sent to Unity so far, in the order recorded, and keeps those of one
     * type.
     */
    private fun commands(type: String) =
        UnityPlayer.sentCommands().map { JSONObject(it.message) }.filter { it.getString("type") == type }

    /**
     * Announces protocol version 2, which releases a waiting game/launch.
     */
    private fun bridgeReady() = fromUnity("bridge/ready", payload = JSONObject().put("selectedProtocolVersion", 2))

    /** Launch, bridge/ready and game/loaded; returns the game session id. */
    private fun playing(game: GameActivity = launch()): String {
        bridgeReady()
        // Answers the latest game/launch with its own session and launch token.
        val session = commands("game/launch").last().getString("sessionId")
        fromUnity("game/loaded", session, payload = JSONObject().put("launchToken", launchToken()))
        assertEquals(GameActivity.GameState.PLAYING, game.gameState)
        return session
    }

    private fun launchToken() = commands("game/launch").last().getJSONObject("payload").getString("launchToken")

    /**
     * The type of each event map seen on game_events, in arrival order.
     */
    private fun eventTypes() = gameEvents.values.map { (it as Map<*, *>)["type"] }

    private fun <T : View> GameActivity.view(id: Int): T = findViewById(id)

    private fun GameActivity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Pops the next activity the game started; null means it has not returned to Flutter.
     */
    private fun flutterReturn(game: GameActivity): Intent? = shadowOf(game).nextStartedActivity

    // ---- Loading screen ----

    @Test
    fun loadingScreenShowsTheExtrasInTheGivenLocale() {
        val en = launch()
        assertEquals("Sky Race", en.text(R.id.game_title))
        assertEquals("Studio", en.text(R.id.developer_name))
        val row = en.view<LinearLayout>(R.id.developer_row)
        // The verified badge is the row's second child left to right, and its first child right to
        // left.
        assertSame(en.view<View>(R.id.developer_verified_badge), row.getChildAt(1))
        assertTrue(en.text(R.id.loading_status_text).startsWith("Joining server"))
        assertEquals(View.VISIBLE, en.view<View>(R.id.loading_layout).visibility)
        // Outside debug mode, Back stays hidden while loading.
        assertEquals(View.GONE, en.view<View>(R.id.back_button).visibility)

        // Expects the Persian strings for fa, an RTL layout and debug mode.
        val fa = launch("LOCALE" to "fa", "IS_RTL" to true, "IS_DEBUG" to true)
        assertTrue(fa.text(R.id.loading_status_text).startsWith("در حال اتصال به سرور"))
        assertEquals("خروج", fa.text(R.id.game_connection_exit_button))
        assertEquals(View.LAYOUT_DIRECTION_RTL, fa.view<View>(R.id.loading_layout).layoutDirection)
        assertSame(fa.view<View>(R.id.developer_verified_badge), fa.view<LinearLayout>(R.id.developer_row).getChildAt(0))
        // Debug mode skips the loading layer and offers Back.
        assertEquals(View.GONE, fa.view<View>(R.id.loading_layout).visibility)
        assertEquals(View.VISIBLE, fa.view<View>(R.id.back_button).visibility)
    }

    // ---- Launch handshake ----

    @Test
    fun launchWaitsForBridgeReadyAndLoadedHidesTheLoadingLayer() {
        val game = launch()
        // There is no bridge/ready yet, so the launch command is held back.
        assertTrue(commands("game/launch").isEmpty())
        bridgeReady()
        val launch = commands("game/launch").single()
        val payload = launch.getJSONObject("payload")
        assertEquals("neo", payload.getString("username"))
        assertEquals("en", payload.getString("locale"))
        assertTrue(launchToken().isNotEmpty())
        // The loading layer stays until Unity confirms game/loaded.
        assertEquals(View.VISIBLE, game.view<View>(R.id.loading_layout).visibility)

        fromUnity("game/loaded", launch.getString("sessionId"), payload = JSONObject().put("launchToken", launchToken()))
        assertEquals(View.GONE, game.view<View>(R.id.loading_layout).visibility)
        assertEquals(GameActivity.GameState.PLAYING, game.gameState)
        assertTrue("game/loaded" in eventTypes())
    }

    @Test
    fun launchGoesAtOnceWhenUnityIsReady() {
        // With Unity marked ready beforehand, the launch command goes out without bridge/ready.
        UnityHolder.markUnityReady()
        launch()
        assertEquals(1, commands("game/launch").size)
    }

    @Test
    fun startupWithoutBridgeReadyRetriesHelloThenFailsAndReturnsToFlutter() {
        val game = launch()
        val config = UnityRuntimeConfig()
        // Idles to just before the startup limit: bridge/hello has been retried, but nothing has
        // failed and the game has not returned. For example, if the limits were 20000 and 8000 ms,
        // this would idle 12000 ms, and the next idle would bring the total to 20000.
        idle(config.gameLaunchTimeoutMs - config.unityReadyTimeoutMs)
        assertTrue(commands("bridge/hello").size > 1)
        assertFalse("unity/runtimeFailed" in eventTypes())
        assertNull(flutterReturn(game))

        idle(config.unityReadyTimeoutMs)
        // Exactly one runtime failure, coded gameStartupTimeout, followed by a return to
        // MainActivity.
        val failed = gameEvents.values.map { it as Map<*, *> }.single { it["type"] == "unity/runtimeFailed" }
        assertEquals("gameStartupTimeout", (failed["payload"] as Map<*, *>)["code"])
        assertEquals(MainActivity::class.java.name, flutterReturn(game)!!.component!!.className)
    }

    // ---- Connection failure ----

    @Test
    fun connectFailedDialogRejoinsOrExits() {
        val game = launch()
        bridgeReady()
        val session = commands("game/launch").single().getString("sessionId")
        // A disconnected code shows the dialog titled Disconnected.
        fromUnity("game/connectFailed", session, payload = JSONObject().put("code", "disconnected"))
        assertEquals(View.VISIBLE, game.view<View>(R.id.game_connection_dialog_overlay).visibility)
        assertEquals("Disconnected", game.text(R.id.game_connection_dialog_title))

        val tokenBefore = launchToken()
        // Rejoin hides the dialog before any new launch is sent.
        game.view<View>(R.id.game_connection_rejoin_button).performClick()
        idle()
        assertEquals(View.GONE, game.view<View>(R.id.game_connection_dialog_overlay).visibility)
        // The failed session is stopped first; the new launch follows its game/stopped.
        val cleanup = commands("game/quit").single()
        // optString gives "" for a missing commandId, which becomes null so that no commandId is
        // sent.
        fromUnity("game/stopped", session, cleanup.optString("commandId").ifEmpty { null })
        assertEquals(2, commands("game/launch").size)
        // The new launch carries a fresh launch token.
        assertFalse(tokenBefore == launchToken())

        val rejoined = commands("game/launch").last().getString("sessionId")
        fromUnity("game/connectFailed", rejoined, payload = JSONObject().put("code", "join_rejected"))
        // join_rejected without a message maps to the generic Couldn't connect title.
        assertEquals("Couldn't connect", game.text(R.id.game_connection_dialog_title))
        game.view<View>(R.id.game_connection_exit_button).performClick()
        idle()
        // Exit sends a second game/quit and leaves the game in QUITTING.
        assertEquals(2, commands("game/quit").size)
        assertEquals(GameActivity.GameState.QUITTING, game.gameState)
    }

    @Test
    fun connectFailurePresentationFollowsCodeAndMessage() {
        // Both the code and the message decide. disconnected wins whatever the message says. Only
        // join_rejected with the friend's-room message gives FRIEND_ROOM_FULL. The same text under
        // timeout, or join_rejected with just "full", falls back to CONNECTION.
        assertEquals(GameConnectFailurePresentation.DISCONNECTED, GameConnectFailurePresentation.resolve("disconnected", "x"))
        assertEquals(
            GameConnectFailurePresentation.FRIEND_ROOM_FULL,
            GameConnectFailurePresentation.resolve("join_rejected", "friend's experience is full"),
        )
        assertEquals(GameConnectFailurePresentation.CONNECTION, GameConnectFailurePresentation.resolve("join_rejected", "full"))
        assertEquals(GameConnectFailurePresentation.CONNECTION, GameConnectFailurePresentation.resolve("timeout", "friend's experience is full"))
    }

    // ---- Unity events ----

    @Test
    fun orientationRequestsFromUnitySetTheRequestedOrientation() {
        val game = launch()
        val session = playing(game)
        fun request(orientation: String) =
            fromUnity("game/orientationRequest", session, payload = JSONObject().put("orientation", orientation))
        fun autoRotate(on: Boolean) =
            Settings.System.putInt(game.contentResolver, Settings.System.ACCELEROMETER_ROTATION, if (on) 1 else 0)
        val sensors = shadowOf(game.getSystemService(SensorManager::class.java))
        // A registered accelerometer lets the activity listen for device tilt.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }

        request("landscapeLeft")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.requestedOrientation)
        // With auto-rotate on, "sensor" follows the accelerometer (gravity along y: upright).
        autoRotate(true)
        request("sensor")
        // No reading has arrived yet, so the earlier landscape request stays.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.requestedOrientation)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 9.8f, 0f)).build())
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.requestedOrientation)
        // With auto-rotate off it leaves rotation to the user's setting.
        autoRotate(false)
        request("sensor")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, game.requestedOrientation)
    }

    @Test
    fun androidGameModeChangeIsSentToUnity() {
        // Robolectric publishes no "game" system service: this one answers the device's current game mode.
        var mode = GameManager.GAME_MODE_STANDARD
        val type = IGameManagerService::class.java
        // Answers getGameMode with the current value of mode, so changing mode changes the reply;
        // every other call gets null.
        val service = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> if (m.name == "getGameMode") mode else null }
        ShadowServiceManager.addBinderService(Context.GAME_SERVICE, type, service as IGameManagerService)
        try {
            val game = launch()
            val session = playing(game)
            // The launch payload carries the mode read at launch.
            assertEquals("standard", commands("game/launch").single().getJSONObject("payload").getString("androidGameMode"))
            mode = GameManager.GAME_MODE_PERFORMANCE
            // Pause and resume make the activity read the mode again and report the change.
            games.single().pause().resume()
            idle()
            val change = commands("game/setAndroidGameMode").single()
            assertEquals(session, change.getString("sessionId"))
            assertEquals("performance", change.getJSONObject("payload").getString("androidGameMode"))
        } finally {
            // Removes the service from Robolectric's static registry so later tests run without
            // it.
            val services = ShadowServiceManager::class.java.getDeclaredField("binderServices").apply { isAccessible = true }
            (services.get(null) as MutableMap<*, *>).remove(Context.GAME_SERVICE)
        }
    }

    // ---- Back / quit ----

    @Test
    fun backQuitsAndGameStoppedReturnsToFlutter() {
        val game = launch()
        val session = playing(game)
        // While playing, Back asks Unity to quit the session and then waits.
        game.view<View>(R.id.back_button).performClick()
        idle()
        val quit = commands("game/quit").single()
        assertEquals(session, quit.getString("sessionId"))
        // There is no return before Unity confirms game/stopped.
        assertNull(flutterReturn(game))

        fromUnity("game/stopped", session, quit.optString("commandId").ifEmpty { null })
        val back = flutterReturn(game)
        assertEquals(MainActivity::class.java.name, back!!.component!!.className)
        // The return asks for portrait.
        assertTrue(back.getBooleanExtra("UNITY_FORCE_PORTRAIT", false))
        assertTrue("game/stopped" in eventTypes())
    }

    @Test
    fun backWhileLoadingWaitsForAbortAllowed() {
        val game = launch()
        bridgeReady()
        // Before game/abortAllowed, system back sends no quit.
        game.onBackPressed()
        assertTrue(commands("game/quit").isEmpty())
        fromUnity("game/abortAllowed", commands("game/launch").single().getString("sessionId"))
        // After game/abortAllowed, the in-app Back shows and back sends one quit.
        assertEquals(View.VISIBLE, game.view<View>(R.id.back_button).visibility)
        game.onBackPressed()
        idle()
        assertEquals(1, commands("game/quit").size)
    }

    @Test
    fun launchQueuedBehindAStopStartsAfterGameStopped() {
        val first = launch()
        val session = playing(first)
        first.view<View>(R.id.back_button).performClick()
        idle()
        val quit = commands("game/quit").single()
        // A new launch arrives at the running activity while the stop is awaited.
        assertTrue(dart.invokeMethod(gameChannel, "game.launch", mapOf("GAME_ID" to "g2", "TOKEN" to "t1")).isSuccess)
        // Delivers the new launch intent to the running game activity instead of creating another
        // one.
        games.single().newIntent(shadowOf(main).nextStartedActivity)
        idle()
        // The launch is held back while the first session's stop is pending.
        assertEquals(1, commands("game/launch").size)

        fromUnity("game/stopped", session, quit.optString("commandId").ifEmpty { null })
        assertEquals(2, commands("game/launch").size)
        // The queued launch keeps the game open, so nothing returns to Flutter.
        assertNull(flutterReturn(first))
    }

    // ---- Live invite and joined-you ----

    @Test
    fun liveInviteJoinIgnoreAndTimeout() {
        val game = launch()
        val invites = dart.listen("com.talretix.player/live_invite_events", null)
        // Shows an invite through the game channel, expects true back, and runs the UI work that
        // follows.
        fun invite(id: String) = assertEquals(true, dart.invokeMethod(gameChannel, "game.showLiveInvite", mapOf(
            "inviteId" to id, "experienceId" to "e-$id", "senderName" to "Sara", "experienceName" to "Race", "senderGender" to "female",
        )).value).also { idle() }
        val overlay = game.view<View>(R.id.live_invite_overlay)

        invite("i1")
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("Sara invited you", game.text(R.id.live_invite_title))
        assertEquals("Sara wants you to join Race", game.text(R.id.live_invite_message))
        game.view<View>(R.id.live_invite_join_button).performClick()
        invite("i2")
        game.view<View>(R.id.live_invite_ignore_button).performClick()
        invite("i3")
        // Twelve seconds untouched hides the third invite, and the join click after that sends
        // nothing.
        idle(12_000)
        assertEquals(View.GONE, overlay.visibility)
        game.view<View>(R.id.live_invite_join_button).performClick()
        idle()
        // Only i1's join and i2's ignore reach the live invite channel; the timeout emits nothing.
        assertEquals(
            listOf(
                mapOf("type" to "liveInvite/join", "payload" to mapOf("inviteId" to "i1", "experienceId" to "e-i1")),
                mapOf("type" to "liveInvite/ignore", "payload" to mapOf("inviteId" to "i2", "experienceId" to "e-i2")),
            ),
            invites.values,
        )
    }

    @Test
    fun joinedYouToastShowsTheAvatarAndHides() {
        // A 6×6 image served over loopback acts as the avatar.
        val png = png(6, 6)
        val server = server(png)
        try {
            val game = launch()
            assertEquals(true, dart.invokeMethod(gameChannel, "game.showJoinedYou", mapOf(
                "displayName" to "Ali", "avatarUrl" to server.url("/a.png"), "gender" to "male", "locale" to "fa",
            )).value)
            idle()
            val toast = game.view<View>(R.id.joined_you_toast)
            assertEquals(View.VISIBLE, toast.visibility)
            // The fa locale selects the Persian text.
            assertEquals("Ali به شما پیوست", game.text(R.id.joined_you_text))
            val avatar = game.view<ImageView>(R.id.joined_you_avatar)
            // The avatar downloads on another thread, so this polls until a bitmap 6 pixels wide
            // is shown.
            waitUntil { (avatar.drawable as? BitmapDrawable)?.bitmap?.width == 6 }
            // After 4 seconds the toast is gone.
            idle(4_000)
            assertEquals(View.GONE, toast.visibility)
        } finally {
            server.stop()
        }
    }

    @Test
    fun updateAuthTokenReachesTheRunningGame() {
        val game = launch()
        val session = playing(game)
        assertTrue(dart.invokeMethod(gameChannel, "game.updateAuthToken", mapOf("TOKEN" to "t2")).isSuccess)
        idle()
        val update = commands("game/updateAuthToken").single()
        assertEquals(session, update.getString("sessionId"))
        assertEquals("t2", update.getJSONObject("payload").getString("token"))
        // The activity's own intent holds the new token too.
        assertEquals("t2", game.intent.getStringExtra("TOKEN"))
    }

    // ---- Posters ----

    private class Server(val http: HttpServer, val hits: AtomicInteger) {
        /**
         * Uses the port the system assigned when the server bound to port 0.
         */
        fun url(path: String) = "http://127.0.0.1:${http.address.port}$path"
        fun stop() = http.stop(0)
    }

    /**
     * PNG bytes of a blank w×h RGB image, encoded with ImageIO.
     */
    private fun png(w: Int, h: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** A loopback server answering every path with body, after gate (if any) opens; /missing answers 404. */
    private fun server(body: ByteArray, gate: CountDownLatch? = null): Server {
        val hits = AtomicInteger()
        // Port 0 lets the system choose a free port.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A pool lets handlers run at the same time. Without it they run one at a time, and a
        // first request waiting on the gate would block the second until the 5-second wait ran
        // out.
        http.executor = java.util.concurrent.Executors.newCachedThreadPool()
        http.createContext("/") { exchange ->
            hits.incrementAndGet()
            // Each request counts down and then waits up to 5 seconds for the others, so with a
            // latch of 2 both are answered together.
            gate?.countDown()
            gate?.await(5, TimeUnit.SECONDS)
            if (exchange.requestURI.path == "/missing") {
                // -1 means no body is sent.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
                return@createContext
            }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { out ->
                // Written in two parts, so two downloads of one URL overlap.
                out.write(body, 0, body.size / 2)
                out.flush()
                // For example, a 101-byte body goes out as 50 bytes, a 50 ms pause, then 51 bytes.
                Thread.sleep(50)
                out.write(body, body.size / 2, body.size - body.size / 2)
            }
        }
        http.start()
        return Server(http, hits)
    }

    /**
     * Turns the loader's two callbacks into one Result, with a null error becoming a bare
     * Exception, and waits for it.
     */
    private fun load(loader: PosterImageLoader, source: PosterSource, maxPixel: Int = 0): Result<Bitmap> {
        var result: Result<Bitmap>? = null
        loader.load(source, maxPixel, { result = Result.success(it) }, { result = Result.failure(it ?: Exception()) })
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun posterLoaderUsesMemoryThenLocalFileThenDiskThenNetwork() {
        val app = RuntimeEnvironment.getApplication()
        val server = server(png(20, 10))
        try {
            // Timestamped names keep cache entries from earlier runs from matching.
            val url = server.url("/poster-${System.nanoTime()}.png")
            val local = File(app.cacheDir, "local-${System.nanoTime()}.png").apply { writeBytes(png(4, 4)) }
            val loader = PosterImageLoader(app)

            // An existing local file wins, giving 4 pixels wide with no request made.
            assertEquals(4, load(loader, PosterSource(url, local.path)).getOrThrow().width)
            assertEquals(0, server.hits.get())
            // A missing local file falls through to the network; the copy lands in the disk cache.
            val fetched = load(loader, PosterSource(url, "/no/such/file.png"), maxPixel = 100).getOrThrow()
            assertEquals(20, fetched.width)
            assertEquals(1, server.hits.get())
            // The same URL and size from the same loader returns the very same bitmap instance.
            assertSame(fetched, load(loader, PosterSource(url), maxPixel = 100).getOrThrow())
            // A fresh loader with maxPixel 0 still gets the 20-pixel image without a second
            // request.
            assertEquals(20, load(PosterImageLoader(app), PosterSource(url)).getOrThrow().width)
            assertEquals(1, server.hits.get())

            assertTrue(load(loader, PosterSource("")).exceptionOrNull() is IllegalArgumentException)
            // A 404 reply also ends in failure.
            assertTrue(load(loader, PosterSource(server.url("/missing"))).isFailure)
        } finally {
            server.stop()
        }
    }

    @Test
    fun twoDownloadsOfOneUrlAtOnceBothSucceed() {
        val app = RuntimeEnvironment.getApplication()
        // A latch of 2 holds each request until both have arrived.
        val server = server(png(64, 64), CountDownLatch(2))
        try {
            val url = server.url("/same-${System.nanoTime()}.png")
            val loader = PosterImageLoader(app)
            val results = arrayOfNulls<Result<Bitmap>>(2)
            // Two sizes of one URL miss the memory cache separately and download together.
            listOf(0, 1).forEach { i ->
                loader.load(PosterSource(url), i * 16, { results[i] = Result.success(it) }, { results[i] = Result.failure(it!!) })
            }
            waitUntil { results.all { it != null } }
            // Two requests reached the server, and both results still succeed.
            assertEquals(2, server.hits.get())
            results.forEach { assertTrue(it.toString(), it!!.isSuccess) }
        } finally {
            server.stop()
        }
    }

    @Test
    fun logoStandingInForTheBackgroundIsFetchedOnce() {
        val server = server(png(30, 30))
        try {
            val logo = server.url("/logo-${System.nanoTime()}.png")
            // An empty background URL makes the logo fill in for the background image.
            val game = launch("LOGO_URL" to logo, "BACKGROUND_URL" to "")
            val bg = game.view<ImageView>(R.id.loading_bg_image)
            waitUntil { bg.drawable != null }
            assertNotNull(game.view<ImageView>(R.id.game_logo).drawable)
            // Both images were shown from one request, so the logo was fetched only once.
            assertEquals(1, server.hits.get())
        } finally {
            server.stop()
        }
    }
}
