/*
 * Hosts the shared Unity player inside an Android activity. A native loading screen covers it
 * until Unity reports the game loaded, and game events are relayed between Unity, the platform and
 * the Flutter side of the app. Intent extras drive both the loading screen and the launch payload.
 * The payload goes to Unity through UnityBridgeRuntime at once when Unity is ready; otherwise
 * pendingDataSend and launchQueuedUntilStopped record that it is waiting, and bridge/ready or
 * game/stopped sends it later. Envelopes from Unity reach handleProtocolMessageFromUnity on the UI
 * thread, which updates gameState, the loading UI, orientation and the platform game state. When a
 * stop is awaited, pendingStopRequestId and deferUnityPauseUntilStopped hold back activity pause
 * and stop calls until Unity acknowledges with game/stopped, and only then is Unity detached and
 * the app routed back to Flutter.
 */
package com.talretix.player

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.GameManager
import android.app.GameState as PlatformGameState
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.WindowCompat

import app.dispatch.DispatchTask

import com.talretix.player.bridge.BridgeEnvelope
import com.talretix.player.bridge.BridgeEnvelopeParseResult
import com.talretix.player.bridge.GameOrientationMode
import com.talretix.player.bridge.GameOrientationPolicy
import com.talretix.player.bridge.RequestedOrientationPolicy
import com.talretix.player.bridge.RotationLockMonitor
import com.talretix.player.bridge.UnityBridgeRuntime
import com.talretix.player.bridge.UnityLaunchIdentity
import com.talretix.player.bridge.UnityRuntimeCommand
import com.talretix.player.bridge.UnityRuntimeDecision
import com.talretix.player.bridge.UnityRuntimeHealthDecision
import com.talretix.player.bridge.UnitySessionMode
import com.talretix.player.bridge.UnityStudioDebugFlags
import com.talretix.player.bridge.WindowHost
import com.talretix.player.bridge.WindowPolicyController
import com.talretix.player.media.PosterImageLoader
import com.talretix.player.media.PosterSource
import com.unity3d.player.IUnityPermissionRequestSupport
import com.unity3d.player.IUnityPlayerSupport
import com.unity3d.player.PermissionRequest
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerForActivityOrService

import java.net.URL
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the Unity host for game sessions. It hands out the player connection, receives Unity
 * messages through its onMessageFromUnity override, and passes Unity permission requests on only
 * while it still hosts the surface.
 */
class GameActivity : Activity(), IUnityPermissionRequestSupport, IUnityPlayerSupport,
    UnityHostMessageSink {

    /**
     * Holds process-wide entry points: the current instance for callers without an activity
     * reference, static forwarders that take the activity as a parameter, and the launch-token
     * counter shared by every GameActivity.
     */
    companion object {
        /**
         * The live invite overlay hides after 12 s and the joined-you toast after 4 s. Immersive
         * mode is reapplied every 250 ms while enforcement runs.
         */
        private const val LIVE_INVITE_VISIBLE_MS = 12_000L
        private const val JOINED_YOU_VISIBLE_MS = 4_000L
        private const val IMMERSIVE_REAPPLY_INTERVAL_MS = 250L
        /**
         * Action strings passed to LiveInviteEventBridge.sendAction by the Join and Ignore
         * buttons.
         */
        const val BRIDGE_LIVE_INVITE_JOIN = "liveInvite/join"
        const val BRIDGE_LIVE_INVITE_IGNORE = "liveInvite/ignore"

        @Volatile
        var instance: GameActivity? = null

        /**
         * Accepts only a well-formed game/stopped envelope and hands it to the live activity. Any
         * other type, a parse failure or no live instance returns false, leaving the message to
         * the caller.
         */
        fun forwardProtocolEvent(message: String): Boolean {
            val parsed = BridgeEnvelope.parse(message)
            if (parsed !is BridgeEnvelopeParseResult.Success) return false
            if (parsed.envelope.type != "game/stopped") return false
            val activity = instance ?: return false
            activity.onMessageFromUnity(message)
            return true
        }

        /**
         * Returns false when no activity is alive, so the caller knows nothing was shown.
         * Rendering goes through runOnUiThread, so these two helpers can be called from any
         * thread.
         */
        fun showLiveInvite(payload: JSONObject): Boolean {
            val activity = instance ?: return false
            activity.runOnUiThread(GameEventTask(activity, payload, 0))
            return true
        }

        fun showJoinedYou(payload: JSONObject): Boolean {
            val activity = instance ?: return false
            activity.runOnUiThread(GameEventTask(activity, payload, 1))
            return true
        }

        @JvmStatic
        fun renderLiveInvite(activity: GameActivity, payload: JSONObject) = activity.renderLiveInvite(payload)

        @JvmStatic
        fun renderJoinedYou(activity: GameActivity, payload: JSONObject) = activity.renderJoinedYou(payload)

        @JvmStatic
        fun handleStartupTimeout(activity: GameActivity): Any? = activity.handleStartupTimeout()

        @JvmStatic
        fun retryUnityStartupHandshake(activity: GameActivity): Any? = activity.retryUnityStartupHandshake()

        @JvmStatic
        fun applyResolvedGameOrientation(activity: GameActivity): Any? = activity.applyResolvedGameOrientation()

        /**
         * Clearing the pending ids means a Join or Ignore tap after the overlay hides finds no
         * invite in answerLiveInvite and sends nothing.
         */
        @JvmStatic
        fun hideLiveInvite(activity: GameActivity) {
            activity.pendingLiveInviteId = null
            activity.pendingLiveInviteExperienceId = null
            activity.liveInviteOverlay.visibility = View.GONE
        }

        @JvmStatic
        fun hideJoinedYou(activity: GameActivity) {
            activity.joinedYouToast.visibility = View.GONE
        }

        @JvmStatic
        fun stopLogoShimmerAnimation(view: View?, activity: GameActivity): Any? = activity.stopLogoShimmerAnimation(view)

        @JvmStatic
        fun startLoadingBgAnimationAfterLayout(imageView: ImageView, activity: GameActivity): Any? =
            // Start the drift once the image view has been laid out.
            imageView.post { activity.startLoadingBgAnimation(imageView) }

        /**
         * Opens the URL and decodes the bitmap on the calling thread, so this must run off the
         * main thread; only the view update is posted back with runOnUiThread. A failed download
         * is logged and the placeholder avatar stays. An undecodable stream yields a null bitmap,
         * which applyLoadedBitmap ignores.
         */
        @JvmStatic
        fun loadImageFromUrl(url: String, activity: GameActivity, token: Int, imageView: ImageView) {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                activity.runOnUiThread(DeferredImageTask(token, activity, bitmap, imageView))
            } catch (e: Exception) {
                Log.w(activity.TAG, "Overlay avatar load failed: ${e.message}")
            }
        }

        /**
         * Example: two overlays in a row raise overlayAvatarToken to 2, so a slow result still
         * carrying token 1 is dropped and the second avatar stays on screen.
         */
        @JvmStatic
        fun applyLoadedBitmap(token: Int, activity: GameActivity, bitmap: Bitmap?, imageView: ImageView) {
            // Ignore results of loads that were superseded by a newer overlay.
            if (token == activity.overlayAvatarToken && bitmap != null) {
                imageView.setImageBitmap(bitmap)
            }
        }

        /**
         * Click forwarders: back runs the normal back handling, exit and rejoin answer the
         * connection-failure dialog, and Ignore and Join answer the live invite.
         */
        @JvmStatic
        fun onBackButtonClick(view: View, activity: GameActivity) = activity.onBackPressed()

        @JvmStatic
        fun onExitButtonClick(view: View, activity: GameActivity) = activity.exitAfterGameConnectFailure()

        @JvmStatic
        fun onRejoinButtonClick(view: View, activity: GameActivity) = activity.rejoinAfterGameConnectFailure()

        @JvmStatic
        fun onIgnoreButtonClick(view: View, activity: GameActivity) = activity.answerLiveInvite(BRIDGE_LIVE_INVITE_IGNORE)

        @JvmStatic
        fun onJoinButtonClick(view: View, activity: GameActivity) = activity.answerLiveInvite(BRIDGE_LIVE_INVITE_JOIN)

        /**
         * Reapplies immersive mode when the focused view regains focus, but only while this
         * activity still hosts Unity and is not returning to Flutter.
         */
        @JvmStatic
        fun onFocusChanged(activity: GameActivity, view: View, hasFocus: Boolean) {
            if (hasFocus && activity.shouldForwardUnityHostCallbacks()) {
                activity.applyGameImmersiveMode()
            }
        }

        /**
         * Any layout change moves the status text, because its landscape position depends on the
         * card stack's bottom edge.
         */
        @JvmStatic
        fun onContainerLayoutChange(
            activity: GameActivity, view: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
        ) = activity.applyStatusTextPlacement()

        @JvmStatic
        fun sendRuntimeCommandNow(activity: GameActivity, command: UnityRuntimeCommand, reason: String) {
            activity.sendRuntimeCommandNow(command, reason)
        }

        /**
         * Tears down launch and stop tracking after a runtime timeout. flutterReturnRouted is read
         * before anything changes, so a return that was already routed is not routed twice.
         * pendingStopRequestId and the deferred lifecycle flags are cleared first because
         * returnToFlutter refuses to run while isUnityStopInFlight is true.
         */
        @JvmStatic
        fun applyRuntimeTimeoutFailure(activity: GameActivity, code: String, message: String) {
            Log.w(activity.TAG, "Runtime timeout failure. code=$code message=$message")
            val alreadyRouted = activity.flutterReturnRouted
            activity.pendingDataSend = false
            activity.launchQueuedUntilStopped = false
            activity.currentLaunchToken = null
            activity.pendingStopRequestId = null
            activity.clearDeferredUnityLifecycle()
            if (!alreadyRouted) {
                activity.returnToFlutter("runtime_$code")
            }
        }

        @Volatile
        private var launchTokenCounter = 0

        internal fun nextLaunchToken(): String =
            synchronized(GameActivity::class.java) {
                launchTokenCounter = if (launchTokenCounter == Int.MAX_VALUE) 1 else launchTokenCounter + 1
                launchTokenCounter
            }.toString()

        /**
         * Colours the three dots after the label, one in activeColor and two in passiveColor, each
         * span covering exactly one character. Example: for "Joining..." firstDotIndex is 7, so
         * the dots sit at 7, 8 and 9, and activeDotIndex 1 paints only index 8 active.
         */
        private fun renderLoadingDots(
            baseText: String,
            activeColor: Int,
            passiveColor: Int,
            firstDotIndex: Int,
            statusText: TextView,
            activeDotIndex: Int,
        ) {
            val spannable = SpannableString(baseText)
            for (index in 0 until 3) {
                val color = if (index == activeDotIndex) activeColor else passiveColor
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    firstDotIndex + index,
                    firstDotIndex + index + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            statusText.text = spannable
        }
    }

    /**
     * Returns the player held by UnityHolder rather than one owned by this activity, so every host
     * uses the same Unity instance.
     */
    override fun getUnityPlayerConnection(): UnityPlayerForActivityOrService = UnityHolder.require()
    // ── Mode ─────────────────────────────────────────────────────────────────

    enum class GameState { LOADING, PLAYING, QUITTING }

    /**
     * Describes a game/connectFailed report. Blank code and message are replaced before
     * construction, and retryable defaults to true when the payload omits it.
     */
    data class GameConnectFailure(
        val code: String,
        val message: String,
        val retryable: Boolean,
    )

    // ── Views ─────────────────────────────────────────────────────────────────

    private lateinit var loadingLayout: FrameLayout
    private lateinit var backButton: LinearLayout
    private lateinit var gameConnectDialogOverlay: FrameLayout
    private lateinit var gameConnectDialogTitle: TextView
    private lateinit var gameConnectDialogMessage: TextView
    /**
     * Bumped once per handleIntent. Image callbacks carrying an older value are dropped, so a slow
     * load from a previous launch cannot overwrite the current poster.
     */
    private var imageLoadToken: Int = 0

    // ── State ─────────────────────────────────────────────────────────────────

    var gameState: GameState = GameState.LOADING
        private set
    /**
     * Mirror the activity's own lifecycle, so a player attached later can be brought to the same
     * state in syncUnityLifecycleAfterAttach.
     */
    private var activityResumed = false
    private var activityStarted = false
    /**
     * While deferUnityPauseUntilStopped is set and this activity is the lifecycle host, onPause
     * and onStop set pendingUnityPause and pendingUnityStop instead of pausing Unity. The game
     * keeps running until it sends game/stopped, and flushDeferredUnityLifecycle then replays the
     * recorded calls.
     */
    private var deferUnityPauseUntilStopped = false
    private var pendingUnityPause = false
    private var pendingUnityStop = false
    /**
     * Read from the IS_DEBUG extra. Debug mode hides the native loading layer and keeps the back
     * button visible.
     */
    private var isDebugMode = false

    // ── Immersive enforcement ────────────────────────────────────────────────

    private val immersiveHandler = Handler(Looper.getMainLooper())
    /**
     * Holds commands whose earliestDispatchAtMs is still in the future; see
     * dispatchRuntimeCommands.
     */
    private val nativeCommandHandler = Handler(Looper.getMainLooper())
    /**
     * Watches each startup attempt. It receives two callbacks built from this activity as
     * onTimeout and onRetry, and is told about new attempts, bridge readiness, game loaded,
     * resumes, Flutter returns and destruction.
     */
    private val startupSupervisor = UnityStartupSupervisor(
        onTimeout = GameActivityProvider(this, 0)::invoke,
        onRetry = GameActivityProvider(this, 1)::invoke,
    )
    /**
     * Self-reposting loop on the main looper. Each run reasserts the chosen orientation and the
     * immersive flags, then schedules itself again 250 ms later. The loop ends when
     * stopGameImmersiveEnforcer removes it, or on the first run after returningToFlutterForeground
     * becomes true, because that run returns without reposting.
     */
    private val immersiveReapplyRunnable = object : Runnable {
        override fun run() {
            if (returningToFlutterForeground) return
            applyCurrentGameOrientation()
            applyGameImmersiveMode()
            immersiveHandler.postDelayed(this, IMMERSIVE_REAPPLY_INTERVAL_MS)
        }
    }

    // ── Game mode ────────────────────────────────────────────────────────────

    private var gameManager: GameManager? = null
    /**
     * Last mode read from GameManager and its tag. The tag reaches Unity as androidGameMode in the
     * launch payload, and again as a separate command when the mode changes.
     */
    private var currentGameMode: Int = GameManager.GAME_MODE_UNSUPPORTED
    private var currentGameModeTag: String = "unsupported"
    private var sensorOrientationListener: OrientationEventListener? = null
    /**
     * Last supported orientation tag from Unity, kept so applyResolvedGameOrientation can resolve
     * it again on resume or when auto-rotate changes. Null means Unity has not asked since the
     * last session reset.
     */
    private var lastOrientationRequest: String? = null
    /**
     * Orientation this activity itself chose. The setRequestedOrientation override pins every
     * other request to this value, so each internal caller writes it before calling;
     * SCREEN_ORIENTATION_UNSPECIFIED turns the pinning off.
     */
    private var lastRequestedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * Set once the activity starts returning to Flutter. From then on every orientation path
     * forces portrait instead of following Unity.
     */
    private var portraitLockedForFlutterReturn: Boolean = false
    /**
     * True from enterFlutterReturnMode until the next session reset. While set, Unity host
     * callbacks are not forwarded and the immersive loop stops.
     */
    private var returningToFlutterForeground: Boolean = false
    /**
     * Prevents routing back to Flutter twice within one session.
     */
    private var flutterReturnRouted: Boolean = false
    private var loadingShownAtMs: Long = 0
    /**
     * True when the launch payload is queued behind the previous game's stop, so game/stopped must
     * start that launch rather than return to Flutter.
     */
    private var launchQueuedUntilStopped: Boolean = false
    /**
     * Sent as launchToken in the payload. game/loaded tells the startup supervisor only when it
     * echoes this value.
     */
    private var currentLaunchToken: String? = null
    /**
     * Non-null while a stop sent to Unity awaits its game/stopped acknowledgement. It blocks back
     * presses, Flutter returns and the bridge/ready launch, and it makes a new intent queue its
     * launch behind the stop.
     */
    private var pendingStopRequestId: String? = null
    private val minLoadingVisibleMs = 20_000L
    private val loadingHideHandler = Handler(Looper.getMainLooper())
    /**
     * Set while a launch payload still has to be sent; cleared once a send goes through or the
     * session is abandoned.
     */
    private var pendingDataSend: Boolean = false
    /**
     * Running animators. They are cancelled and cleared before each restart and in onDestroy, so
     * no infinite animation outlives its screen.
     */
    private val loadingBgAnimators = mutableListOf<android.animation.Animator>()
    private val loadingShimmerAnimators = mutableListOf<android.animation.Animator>()
    private val loadingDotsHandler = Handler(Looper.getMainLooper())
    /**
     * Current dot-animation step, kept so stopLoadingDotsAnimation can remove exactly the posted
     * callback.
     */
    private var loadingDotsRunnable: Runnable? = null
    /**
     * Created on first use with a callback built from this activity. It is started only for
     * rotation-lock-sensitive orientation requests, and stopped on pause, session reset and
     * Flutter return.
     */
    private val rotationLockMonitor: RotationLockMonitor by lazy {
        RotationLockMonitor(
            contentResolver,
            Handler(Looper.getMainLooper()),
            GameActivityProvider(this, 2)::invoke,
        )
    }
    /**
     * The Lazy delegate is kept as its own field so onDestroy can check isInitialized and shut the
     * loader down without creating one just to close it.
     */
    private val posterImageLoaderDelegate = lazy { PosterImageLoader(this) }
    private val posterImageLoader: PosterImageLoader by posterImageLoaderDelegate
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fixed runnables posted on mainHandler as the overlay timeouts. Reusing one instance each
     * lets removeCallbacks cancel the pending timer before a new one is posted.
     */
    private val liveInviteTimeout = GameActivityTask(this, 0)
    private val joinedYouTimeout = GameActivityTask(this, 1)
    /**
     * Locale tag and text direction from the intent. Overlay payloads without their own locale
     * fall back to this tag.
     */
    private var currentLocaleTag: String = "en"
    private var currentIsRtl: Boolean = false

    private lateinit var liveInviteOverlay: LinearLayout
    private lateinit var liveInviteTitle: TextView
    private lateinit var liveInviteMessage: TextView
    private lateinit var liveInviteAvatar: ImageView
    private lateinit var joinedYouToast: LinearLayout
    private lateinit var joinedYouText: TextView
    private lateinit var joinedYouAvatar: ImageView
    /**
     * Incremented per overlay avatar load, so only the newest download may replace the
     * placeholder.
     */
    private var overlayAvatarToken: Int = 0

    /**
     * Invite currently on screen; null means no invite is waiting for an answer.
     */
    private var pendingLiveInviteId: String? = null
    private var pendingLiveInviteExperienceId: String? = null

    /**
     * Builds a context whose configuration carries the given locale, so strings come out in the
     * payload's language whatever the device language is. Underscores become hyphens because
     * forLanguageTag expects BCP 47 tags, so "pt_BR" becomes "pt-BR". An empty tag falls back to
     * "en".
     */
    private fun localizedString(locale: String, resId: Int, vararg args: Any?): String {
        val safeLocale = locale.replace('_', '-').ifEmpty { "en" }
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(safeLocale))
        return createConfigurationContext(configuration).getString(resId, *args)
    }

    /**
     * Same as the overload above but uses currentLocaleTag, and a blank tag falls back to "en-US".
     */
    private fun localizedString(resId: Int, vararg args: Any?): String {
        val safeLocale = currentLocaleTag.replace('_', '-').ifBlank { "en-US" }
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(safeLocale))
        return createConfigurationContext(configuration).getString(resId, *args)
    }

    /**
     * Returns the active lease's session id only when that lease is a GAME session. No lease, or a
     * lease in another mode, gives null.
     */
    private fun activeGameSessionId(): String? {
        val lease = UnityBridgeRuntime.current().owner.snapshot().activeLease ?: return null
        return lease.sessionId.takeIf { lease.mode == UnitySessionMode.GAME }?.value
    }

    /**
     * Does nothing unless an invite is pending, so a second tap or a tap after the timeout sends
     * no action. The ids are cleared and the timeout cancelled before sending, so each invite is
     * answered at most once. A missing experience id is sent as an empty string.
     */
    private fun answerLiveInvite(action: String) {
        val inviteId = pendingLiveInviteId ?: return
        val experienceId = pendingLiveInviteExperienceId.orEmpty()
        pendingLiveInviteId = null
        pendingLiveInviteExperienceId = null
        mainHandler.removeCallbacks(liveInviteTimeout)
        liveInviteOverlay.visibility = View.GONE
        LiveInviteEventBridge.sendAction(
            action,
            inviteId,
            experienceId,
        )
    }

    /**
     * Render effects exist only from API 31, so older devices show the background unblurred.
     */
    private fun applyBgBlur(view: ImageView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setRenderEffect(
                SurfaceEffects.blurEffect()
            )
        }
    }

    private val TAG = "GameActivity"

    // ── Intent handling ───────────────────────────────────────────────────────

    private fun handleIntent(intent: Intent) {
        // Resets the loading screen for the launch the intent describes, then either sends the
        // launch payload or leaves pendingDataSend set for bridge/ready. It runs from onCreate and
        // onNewIntent after the view fields are bound.
        val gameTitle     = findViewById<TextView>(R.id.game_title)
        val developerName = findViewById<TextView>(R.id.developer_name)
        val developerRow  = findViewById<LinearLayout>(R.id.developer_row)
        val verifiedBadge = findViewById<ImageView>(R.id.developer_verified_badge)
        val gameLogo      = findViewById<ImageView>(R.id.game_logo)
        val logoTile      = findViewById<View?>(R.id.logo_tile)
        val logoShimmer = findViewById<View?>(R.id.loading_logo_shimmer)
        val loadingStatusText = findViewById<TextView>(R.id.loading_status_text)
        val loadingBgImage = findViewById<ImageView>(R.id.loading_bg_image)
        gameConnectDialogOverlay.visibility = View.GONE

        val title        = intent.getStringExtra("GAME_TITLE")        ?: "Game"
        val devName      = intent.getStringExtra("DEVELOPER_NAME")    ?: ""
        val devVerified  = intent.getBooleanExtra("DEVELOPER_VERIFIED", false)
        val logoUrl      = intent.getStringExtra("LOGO_URL")          ?: ""
        val backgroundUrl = intent.getStringExtra("BACKGROUND_URL")   ?: ""
        val logoFile      = intent.getStringExtra("LOGO_FILE")
        val backgroundFile = intent.getStringExtra("BACKGROUND_FILE")
        // Read before applyLocalizedLoadingUi, which uses them for text direction and strings.
        currentLocaleTag = intent.getStringExtra("LOCALE") ?: "en"
        currentIsRtl = intent.getBooleanExtra("IS_RTL", false)
        isDebugMode        = intent.getBooleanExtra("IS_DEBUG", false)
        applyLocalizedLoadingUi()
        val joiningLabel = localizedString(currentLocaleTag, R.string.loading_joining_server)
        startLoadingDotsAnimation(loadingStatusText, joiningLabel)

        gameTitle.text     = title
        developerName.text = devName
        // The badge shows only next to a non-empty developer name. It is removed and re-added so
        // it sits before the name in RTL and after it in LTR, with a 6 dp gap on the side facing
        // the name; at density 3 that gap is 18 px.
        val showVerifiedBadge = devVerified && devName.isNotEmpty()
        verifiedBadge.visibility = if (showVerifiedBadge) View.VISIBLE else View.GONE
        if (showVerifiedBadge) {
            val badgeMargin = (6 * resources.displayMetrics.density).toInt()
            val badgeParams = verifiedBadge.layoutParams as LinearLayout.LayoutParams
            developerRow.removeView(verifiedBadge)
            if (currentIsRtl) {
                badgeParams.leftMargin = 0
                badgeParams.rightMargin = badgeMargin
                developerRow.addView(verifiedBadge, 0)
            } else {
                badgeParams.rightMargin = 0
                badgeParams.leftMargin = badgeMargin
                developerRow.addView(verifiedBadge)
            }
            verifiedBadge.layoutParams = badgeParams
        }
        gameLogo.setImageDrawable(null)
        // Clips the logo and its tile to a rounded rectangle sized from each view's current width
        // and height. The radius is 12 dp, which is 33 px at density 2.75.
        val cardRadiusPx = 12f * resources.displayMetrics.density
        val roundedOutline = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cardRadiusPx)
            }
        }
        gameLogo.outlineProvider = roundedOutline
        gameLogo.clipToOutline = true
        logoTile?.outlineProvider = roundedOutline
        logoTile?.clipToOutline = true

        // Load logo sharp
        val currentToken = ++imageLoadToken
        startLogoShimmerAnimation(logoShimmer)

        // Load background (blur is API-31+ only)
        loadingBgImage.setImageDrawable(null)
        // Without a background URL, the background reuses the logo source, and the onComplete
        // chain below loads it after the logo.
        val bgSource = if (backgroundUrl.isNotEmpty()) {
            PosterSource(backgroundUrl, backgroundFile)
        } else {
            PosterSource(logoUrl, logoFile)
        }
        applyBgBlur(loadingBgImage)
        // The background keeps its scale type (centerCrop = false), because
        // startLoadingBgAnimation sets a matrix scale type itself. Nothing loads when the source
        // has no URL.
        val loadBackground = {
            if (bgSource.hasUrl) loadImage(
                bgSource,
                loadingBgImage,
                currentToken,
                centerCrop = false,
                onComplete = ArgumentForwarder(loadingBgImage, this),
            )
        }
        val logoComplete = ArgumentForwarder(0, this, logoShimmer)
        if (logoUrl.isNotEmpty()) {
            loadImage(
                PosterSource(logoUrl, logoFile),
                gameLogo,
                currentToken,
                // A background that falls back to the logo loads after it, so a loaded logo comes from
                // the memory cache instead of a second download.
                onComplete = if (backgroundUrl.isEmpty()) ({ logoComplete(); loadBackground() }) else logoComplete,
            )
        }
        if (backgroundUrl.isNotEmpty()) loadBackground()

        // Debug mode skips the native loading layer.
        if (isDebugMode) {
            loadingLayout.visibility = View.GONE
        } else {
            loadingLayout.visibility = View.VISIBLE
        }
        // A pending stop means this intent arrived while the previous game was still stopping.
        // Launch state is kept and the new payload queues behind the stop.
        val isPostStopRetry = pendingStopRequestId != null
        // Native back is only offered in debug mode or while a previous stop is pending.
        backButton.visibility = if (isDebugMode || isPostStopRetry) View.VISIBLE else View.GONE

        resetOrientationForNewSession(clearLaunchState = !isPostStopRetry)
        // A fresh token for each launch lets a game/loaded from an older launch be told apart.
        currentLaunchToken = nextLaunchToken()
        val unityReadyAtLaunch = UnityHolder.isUnityReady()
        startupSupervisor.beginAttempt(unityReadyAtLaunch)

        applyGameImmersiveMode()
        refreshGameMode()
        reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)

        // Both flags are set before the send, so game/stopped knows a launch is waiting even when
        // the runtime queues or ignores this one.
        if (isPostStopRetry) {
            pendingDataSend = true
            launchQueuedUntilStopped = true
            sendLaunchPayloadToUnity()
            return
        }

        // Otherwise the payload waits for bridge/ready, which sends it while pendingDataSend is
        // set.
        if (UnityHolder.isUnityReady()) {
            pendingDataSend = false
            launchQueuedUntilStopped = false
            sendLaunchPayloadToUnity()
        } else {
            pendingDataSend = true
            launchQueuedUntilStopped = false
        }
    }

    // ── Immersive mode ──────────────────────────────────────────────────────

    private fun applyGameImmersiveMode() {
        // API 30 and later let content draw under the bars, hide the bars with swipe-to-reveal,
        // and extend into the short-edge cutout. Older releases fall back to the deprecated
        // fullscreen flag and sticky immersive visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.insetsController?.apply {
                systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            }
            setCutoutMode(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }
    }

    /**
     * Undoes applyGameImmersiveMode for the Flutter return: the bars are shown, content fits
     * inside them again, and the cutout mode returns to default.
     */
    private fun restoreSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            window.insetsController?.apply {
                show(WindowInsets.Type.systemBars())
            }
            setCutoutMode(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * Cutout modes exist only from API 28. The attributes are written only when the mode differs,
     * so the 250 ms enforcer does not trigger a window attribute update on every tick.
     */
    private fun setCutoutMode(mode: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || window.attributes.layoutInDisplayCutoutMode == mode) {
            return
        }
        val attrs = window.attributes
        attrs.layoutInDisplayCutoutMode = mode
        window.attributes = attrs
    }

    /**
     * Does not start once the return to Flutter has begun. Removing first keeps at most one copy
     * of the loop queued, however often this is called.
     */
    private fun startGameImmersiveEnforcer() {
        if (returningToFlutterForeground) return
        immersiveHandler.removeCallbacks(immersiveReapplyRunnable)
        applyGameImmersiveMode()
        immersiveHandler.postDelayed(immersiveReapplyRunnable, IMMERSIVE_REAPPLY_INTERVAL_MS)
    }

    private fun stopGameImmersiveEnforcer() {
        immersiveHandler.removeCallbacks(immersiveReapplyRunnable)
    }

    // ── Logo shimmer animation ────────────────────────────────────────────────

    private fun startLogoShimmerAnimation(shimmer: View?) {
        // Sweeps the shimmer across its parent in an infinite 1.4 s loop. Widths are read inside a
        // post so they come from a laid-out view, and a zero parent width skips the animation.
        // Example: a 60 px shimmer in a 200 px parent moves translationX from -60 to 200, starting
        // just off the left edge and ending past the right edge.
        if (shimmer == null) return
        loadingShimmerAnimators.forEach { it.cancel() }
        loadingShimmerAnimators.clear()
        shimmer.visibility = View.VISIBLE
        shimmer.alpha = 1f

        shimmer.post {
            val parentWidth = (shimmer.parent as? View)?.width?.toFloat() ?: return@post
            val shimmerWidth = shimmer.width.toFloat().coerceAtLeast(1f)
            if (parentWidth <= 0f) return@post
            val anim = ObjectAnimator.ofFloat(
                shimmer,
                "translationX",
                -shimmerWidth,
                parentWidth,
            )
            anim.duration = 1400L
            anim.repeatCount = ValueAnimator.INFINITE
            anim.interpolator = LinearInterpolator()
            anim.start()
            loadingShimmerAnimators.add(anim)
        }
    }

    /**
     * Cancels the sweep even without a view, then fades the view out over 180 ms and sets it to
     * GONE at the end.
     */
    private fun stopLogoShimmerAnimation(shimmer: View?) {
        loadingShimmerAnimators.forEach { it.cancel() }
        loadingShimmerAnimators.clear()
        if (shimmer == null) return
        shimmer.animate()
            .alpha(0f)
            .setDuration(180L)
            .withEndAction { shimmer.visibility = View.GONE }
            .start()
    }

    /**
     * Restarts the cycle so only one loop runs. The label gets three dots, and every 400 ms the
     * active dot moves 0 → 1 → 2 → 0. activeColor is -1, which as an ARGB int is opaque white;
     * passiveColor is white with alpha 0x33.
     */
    private fun startLoadingDotsAnimation(statusText: TextView, baseText: String) {
        stopLoadingDotsAnimation()
        val dottedBase = "$baseText..."
        val firstDotIndex = baseText.length
        val activeColor = -0x000001
        val passiveColor = 0x33FFFFFF
        renderLoadingDots(
            baseText = dottedBase,
            activeColor = activeColor,
            passiveColor = passiveColor,
            firstDotIndex = firstDotIndex,
            statusText = statusText,
            activeDotIndex = 0,
        )
        var activeDotIndex = 0

        loadingDotsRunnable = Runnable {
            activeDotIndex = (activeDotIndex + 1) % 3
            renderLoadingDots(
                baseText = dottedBase,
                activeColor = activeColor,
                passiveColor = passiveColor,
                firstDotIndex = firstDotIndex,
                statusText = statusText,
                activeDotIndex = activeDotIndex,
            )
            // The runnable reposts itself; stopLoadingDotsAnimation removes it to end the loop.
            loadingDotsHandler.postDelayed(loadingDotsRunnable!!, 400L)
        }
        loadingDotsHandler.postDelayed(loadingDotsRunnable!!, 400L)
    }

    private fun stopLoadingDotsAnimation() {
        loadingDotsRunnable?.let { loadingDotsHandler.removeCallbacks(it) }
        loadingDotsRunnable = null
    }

    // ── Background drift animation ────────────────────────────────────────────

    private fun startLoadingBgAnimation(imageView: ImageView) {
        // Pans the background so the image covers the view as center-crop would, drifting across
        // the horizontal overflow for 41 s each way. It needs a drawable and measured, non-zero
        // sizes; otherwise it returns after cancelling any earlier pan.
        loadingBgAnimators.forEach { it.cancel() }
        loadingBgAnimators.clear()

        val drawable = imageView.drawable ?: return
        val vw = imageView.width.toFloat()
        val vh = imageView.height.toFloat()
        val iw = drawable.intrinsicWidth.toFloat()
        val ih = drawable.intrinsicHeight.toFloat()
        if (vw <= 0f || vh <= 0f || iw <= 0f || ih <= 0f) return

        // Example: a 1080×2400 view with a 1000×1000 image gives coverScale = max(1.08, 2.4) =
        // 2.4. The scaled image is 2400×2400, leaving maxDX = 2400 − 1080 = 1320 px of travel.
        val coverScale = maxOf(vw / iw, vh / ih)
        val scaledWidth = iw * coverScale
        val scaledHeight = ih * coverScale
        // At least 1 px, so an image that fits exactly still gets a non-zero animation range.
        val maxDX = (scaledWidth - vw).coerceAtLeast(1f)
        // Centres the overflow vertically. With the example above, scaledHeight equals vh, so dY = 0.
        val dY    = -(scaledHeight - vh) / 2f   // constant vertical offset (fills the view, no gap)

        // The matrix is replaced on every frame, and the view applies it only with the MATRIX
        // scale type.
        imageView.scaleType = ImageView.ScaleType.MATRIX

        val pan = ValueAnimator.ofFloat(0f, -maxDX)
        pan.duration     = 41_000L
        pan.repeatCount  = ValueAnimator.INFINITE
        pan.repeatMode   = ValueAnimator.REVERSE
        pan.interpolator = LinearInterpolator()
        pan.addUpdateListener { va ->
            val tx = va.animatedValue as Float
            Matrix().apply {
                setScale(coverScale, coverScale)
                postTranslate(tx, dY)
            }.also { imageView.imageMatrix = it }
        }
        pan.start()
        loadingBgAnimators.add(pan)
    }

    // ── Image loading ─────────────────────────────────────────────────────────

    private fun loadImage(
        source: PosterSource,
        imageView: ImageView,
        expectedToken: Int,
        centerCrop: Boolean = true,
        onComplete: (() -> Any?)? = null,
    ) {
        // Skips the load when the source has neither a URL nor a local file. Both callbacks
        // compare expectedToken with imageLoadToken, so results from an older handleIntent are
        // ignored. A failure still runs onComplete for the current load, so a chain such as
        // logo-then-background is not left waiting.
        if (!source.hasUrl && source.localFile.isNullOrEmpty()) return
        val screenWidth = resources.displayMetrics.widthPixels
        posterImageLoader.load(
            source,
            screenWidth,
            { bitmap ->
                if (expectedToken != imageLoadToken) return@load
                imageView.setImageBitmap(bitmap)
                if (centerCrop) imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                onComplete?.invoke()
            },
            { e ->
                Log.e(TAG, "Loading-screen poster failed: ${source.url}", e)
                if (expectedToken == imageLoadToken) onComplete?.invoke()
            },
        )
    }

    // ── Overlay avatars ───────────────────────────────────────────────────────

    private fun defaultAvatarRes(gender: String): Int {
        // Only "female", in any case, picks the girl avatar. Every other value, including an empty
        // one, picks the boy avatar.
        if (gender.equals("female", ignoreCase = true)) {
            return R.drawable.default_avatar_girl
        }
        return R.drawable.default_avatar_boy
    }

    private fun loadOverlayAvatar(url: String, gender: String, imageView: ImageView) {
        // The default avatar is set first, so the view never shows the previous person's photo
        // while the new one loads, and the default stays when the URL is empty.
        imageView.setImageResource(defaultAvatarRes(gender))
        if (url.isEmpty()) return
        // The token is taken before the thread starts, so applyLoadedBitmap can compare it against
        // later loads.
        val token = ++overlayAvatarToken
        Thread(DeferredImageTask(url, this, token, imageView, 0)).start()
    }

    /**
     * Ignores payloads without an inviteId. A new invite replaces any invite on screen, including
     * its pending ids, and restarts the 12 s timeout.
     */
    private fun renderLiveInvite(payload: JSONObject) {
        val inviteId = payload.optString("inviteId")
        if (inviteId.isEmpty()) return
        val senderName = payload.optString("senderName")
        val experienceName = payload.optString("experienceName")
        val locale = payload.optString("locale").ifBlank { currentLocaleTag }
        pendingLiveInviteId = inviteId
        pendingLiveInviteExperienceId = payload.optString("experienceId")
        liveInviteTitle.text = localizedString(locale, R.string.live_invite_title, senderName)
        liveInviteMessage.text = localizedString(locale, R.string.live_invite_message, senderName, experienceName)
        findViewById<TextView>(R.id.live_invite_ignore_button).text =
            localizedString(locale, R.string.live_invite_ignore)
        findViewById<TextView>(R.id.live_invite_join_button).text =
            localizedString(locale, R.string.live_invite_join)
        loadOverlayAvatar(
            payload.optString("senderAvatarUrl"),
            payload.optString("senderGender"),
            liveInviteAvatar,
        )
        liveInviteOverlay.visibility = View.VISIBLE
        mainHandler.removeCallbacks(liveInviteTimeout)
        mainHandler.postDelayed(liveInviteTimeout, LIVE_INVITE_VISIBLE_MS)
    }

    /**
     * Ignores payloads without a displayName. Each new toast restarts the 4 s timeout.
     */
    private fun renderJoinedYou(payload: JSONObject) {
        val displayName = payload.optString("displayName")
        if (displayName.isEmpty()) return
        val locale = payload.optString("locale").ifBlank { currentLocaleTag }
        joinedYouText.text = localizedString(locale, R.string.live_invite_joined_you, displayName)
        loadOverlayAvatar(
            payload.optString("avatarUrl"),
            payload.optString("gender"),
            joinedYouAvatar,
        )
        joinedYouToast.visibility = View.VISIBLE
        mainHandler.removeCallbacks(joinedYouTimeout)
        mainHandler.postDelayed(joinedYouTimeout, JOINED_YOU_VISIBLE_MS)
    }

    // ── View helpers ──────────────────────────────────────────────────────────

    private fun resetOrientationForNewSession(clearLaunchState: Boolean = true) {
        // Returns to portrait and clears the Flutter-return flags for a new session. With
        // clearLaunchState false, the previous session's stop tracking and launch token survive,
        // so a stop still in flight can finish.
        returningToFlutterForeground = false
        flutterReturnRouted = false
        portraitLockedForFlutterReturn = false
        lastOrientationRequest = null
        disableSensorOrientationListener()
        rotationLockMonitor.stop()
        if (clearLaunchState) {
            clearDeferredUnityLifecycle()
            launchQueuedUntilStopped = false
            pendingStopRequestId = null
            currentLaunchToken = null
        }
        // Written before the call, so the setRequestedOrientation override accepts portrait
        // instead of pinning to an older value.
        lastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    /**
     * The return flag and the portrait lock come first, so the enforcer loop and orientation
     * callbacks already see the return by the time the bars are restored.
     */
    private fun enterFlutterReturnMode() {
        returningToFlutterForeground = true
        forcePortraitForFlutterReturn()
        stopGameImmersiveEnforcer()
        restoreSystemBars()
    }

    /**
     * Stops every source of rotation (Unity's tag, the sensor listener and the rotation-lock
     * monitor), and requests portrait only if it is not already requested.
     */
    private fun forcePortraitForFlutterReturn() {
        portraitLockedForFlutterReturn = true
        lastOrientationRequest = null
        disableSensorOrientationListener()
        rotationLockMonitor.stop()
        lastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    /**
     * Unity callbacks go to the shared player only while this activity hosts its surface and is
     * not on its way back to Flutter.
     */
    private fun shouldForwardUnityHostCallbacks(): Boolean {
        return !returningToFlutterForeground && UnityHolder.isSurfaceHostedBy(this)
    }

    /**
     * Lifecycle calls are held back only while a stop is awaited and this activity owns Unity's
     * lifecycle.
     */
    private fun shouldCaptureDeferredUnityLifecycle(): Boolean {
        return deferUnityPauseUntilStopped && UnityHolder.isLifecycleHost(this)
    }

    /**
     * Either field alone counts as a stop in flight.
     */
    private fun isUnityStopInFlight(): Boolean {
        return pendingStopRequestId != null || deferUnityPauseUntilStopped
    }

    /**
     * With no current token, only an empty echoed token matches; otherwise the echo must equal the
     * current token exactly. Example: current "7" accepts "7" but not "6" from an earlier launch.
     */
    private fun isCurrentLaunchToken(token: String): Boolean {
        val expected = currentLaunchToken
        if (expected.isNullOrEmpty()) {
            return token.isEmpty()
        }
        return token == expected
    }

    private fun logUnityLifecyclePoint(point: String) {
        UnityHolder.isSurfaceHostedBy(this)
        hasWindowFocus()
        activeGameSessionId()
        UnityHolder.debugState(this)
    }

    /**
     * Stores the new token in the intent, so later launch payloads such as a rejoin carry it, then
     * sends it to the active game. An empty token is rejected, and nothing is sent when
     * buildActiveGameCommand returns null.
     */
    @Throws(JSONException::class)
    fun updateAuthToken(accessToken: String) {
        if (accessToken.isEmpty()) {
            Log.e(TAG, "Rejected empty access-token update")
            return
        }
        intent.putExtra("TOKEN", accessToken)
        val runtime = UnityBridgeRuntime.current()
        val payload = JSONObject().put("token", accessToken)
        val command = runtime.buildActiveGameCommand("game/updateAuthToken", payload)
            ?: return
        dispatchRuntimeCommands(listOf(command), "gameAuthTokenUpdate")
    }

    /**
     * Commands whose earliestDispatchAtMs lies ahead are posted on nativeCommandHandler for the
     * remaining time; the rest go out at once. Example: earliest 5000 with elapsedRealtime 4800
     * posts the command to run after 200 ms. The result is false for an empty list or when any
     * immediate send fails, and delayed commands count as sent.
     */
    private fun dispatchRuntimeCommands(commands: List<UnityRuntimeCommand>, reason: String): Boolean {
        if (commands.isEmpty()) return false
        var allSent = true
        commands.forEach { command ->
            val delayMs = command.earliestDispatchAtMs - SystemClock.elapsedRealtime()
            if (delayMs > 0L) {
                nativeCommandHandler.postDelayed(DispatchTask(this, 10, command, "$reason:delayed"), delayMs)
            } else if (!sendRuntimeCommandNow(command, reason)) {
                allSent = false
            }
        }
        return allSent
    }

    /**
     * Only a successful send is reported to UnityRuntimeTimeoutDispatcher. A failure is logged
     * with the runtime's reason and error and surfaces only through the return value.
     */
    private fun sendRuntimeCommandNow(command: UnityRuntimeCommand, reason: String): Boolean {
        val result = UnityBridgeRuntime.current().sendNativeUnityCommand(command)
        if (!result.sent) {
            Log.w(
                TAG,
                "Unity command send failed. reason=$reason type=${command.type} " +
                    "failure=${result.reason} error=${result.errorMessage}",
            )
        } else {
            UnityRuntimeTimeoutDispatcher.onCommandDispatched(command, reason)
        }
        return result.sent
    }

    /**
     * Tells the game side the runtime failed, carrying the decision's code and message, with
     * "runtime" in the session-id position.
     */
    private fun sendRuntimeFailureEvent(failed: UnityRuntimeDecision.RuntimeFailed) {
        GameEventBridge.sendTypedEvent(
            "unity/runtimeFailed",
            "runtime",
            mapOf("code" to failed.code, "message" to failed.message),
        )
    }

    // ── Launch payload ───────────────────────────────────────────────────────

    private fun sendLaunchPayloadToUnity(): Boolean {
        // Builds the launch JSON from the intent extras and hands it to
        // UnityBridgeRuntime.beginGameLaunch. It returns true only when the launch proceeds and
        // every immediate command is sent. A queued launch sets launchQueuedUntilStopped and
        // pendingDataSend and returns false; an ignored one clears the queue flag and returns
        // false.
        val env = intent.getStringExtra("ENV") ?: "stage"
        val token = intent.getStringExtra("TOKEN") ?: ""
        val username = intent.getStringExtra("USERNAME") ?: ""
        val gameId = intent.getStringExtra("GAME_ID") ?: ""
        val placeId = intent.getStringExtra("PLACE_ID") ?: ""
        val experienceName = intent.getStringExtra("EXPERIENCE_NAME") ?: ""
        val isDebug = intent.getBooleanExtra("IS_DEBUG", false)
        val locale = intent.getStringExtra("LOCALE") ?: "en"
        val isRtl = intent.getBooleanExtra("IS_RTL", false)
        val gameJoinApiUrl = intent.getStringExtra("GAME_JOIN_API_URL") ?: ""
        val gameProxyHost = intent.getStringExtra("GAME_PROXY_HOST") ?: ""
        val gameProxyTcpPort = intent.getIntExtra("GAME_PROXY_TCP_PORT", 0)
        val gameProxyUdpPort = intent.getIntExtra("GAME_PROXY_UDP_PORT", 0)
        val assetBaseUrl = intent.getStringExtra("GAME_ASSET_BASE_URL") ?: ""
        val platformApiUrl = intent.getStringExtra("PLATFORM_API_URL") ?: ""
        val gameNoTls = intent.getBooleanExtra("GAME_NO_TLS", false)
        val freshRoom = intent.getBooleanExtra("GAME_FRESH_ROOM", false)
        val studioRuntime = intent.getBooleanExtra("GAME_STUDIO_RUNTIME", false)
        val forwardServerLuauConsole = intent.getBooleanExtra("GAME_FORWARD_SERVER_LUAU_CONSOLE", false)
        val followUserId = intent.getLongExtra("FOLLOW_USER_ID", 0L)
        // The resolver keys are added only when the extra exists, so an absent extra and an empty
        // string reach Unity differently.
        val hasDnsResolver = intent.hasExtra("GAME_PROXY_DNS_RESOLVER")
        val hasFallbackDnsResolver = intent.hasExtra("GAME_PROXY_FALLBACK_DNS_RESOLVER")
        val dnsResolver = intent.getStringExtra("GAME_PROXY_DNS_RESOLVER") ?: ""
        val fallbackDnsResolver = intent.getStringExtra("GAME_PROXY_FALLBACK_DNS_RESOLVER") ?: ""

        // Identity and studio debug flags are added by helpers first, then the remaining fields.
        // Missing string extras become empty strings and missing ports become 0.
        val payload = UnityStudioDebugFlags.putStudioDebugFlags(
            UnityLaunchIdentity.putLegacyGameIdentity(JSONObject().put("env", env), gameId, placeId, token),
            freshRoom,
            studioRuntime,
            forwardServerLuauConsole,
        ).put("username", username)
            .put("experienceName", experienceName)
            .put("androidGameMode", currentGameModeTag)
            .put("isDebug", isDebug)
            .put("locale", locale)
            .put("isRTL", isRtl)
            .put("gameJoinApiUrl", gameJoinApiUrl)
            .put("gameProxyHost", gameProxyHost)
            .put("gameProxyTcpPort", gameProxyTcpPort)
            .put("gameProxyUdpPort", gameProxyUdpPort)
            .put("assetBaseUrl", assetBaseUrl)
            .put("platformApiUrl", platformApiUrl)
            .put("gameNoTls", gameNoTls)
            .put("followUserId", followUserId)
            .put("launchToken", currentLaunchToken ?: "")
        if (hasDnsResolver) {
            payload.put("gameProxyDnsResolver", dnsResolver)
        }
        if (hasFallbackDnsResolver) {
            payload.put("gameProxyFallbackDnsResolver", fallbackDnsResolver)
        }

        val result = UnityBridgeRuntime.current().beginGameLaunch(payload)
        when (val decision = result.decision) {
            is UnityRuntimeDecision.LaunchQueued -> {
                // Commands returned for a queued launch are still sent now, before the flags mark
                // the launch as waiting.
                dispatchRuntimeCommands(result.commands.map { it.command }, "queuedLaunchCleanup")
                launchQueuedUntilStopped = true
                pendingDataSend = true
                return false
            }
            is UnityRuntimeDecision.Ignored -> {
                Log.w(TAG, "Ignoring launch dispatch. reason=${decision.reason}")
                launchQueuedUntilStopped = false
                return false
            }
            else -> Unit
        }
        launchQueuedUntilStopped = false
        // The game surface is attached before the launch commands are sent.
        UnityBridgeRuntime.current().attachActiveGameSurface()
        return dispatchRuntimeCommands(result.commands.map { it.command }, "gameLaunch")
    }

    // ── Unity protocol events ────────────────────────────────────────────────

    override fun onMessageFromUnity(message: String) {
        // All handling is moved to the UI thread; a false result from the handler is only logged.
        runOnUiThread {
            if (!handleProtocolMessageFromUnity(message)) {
                Log.w(TAG, "Rejected retired Unity bridge message in GameActivity: $message")
            }
        }
    }

    /**
     * Returns false only for an envelope that fails to parse for a reason other than
     * unsupportedVersion. An unsupported version marks the runtime failed as protocolMismatch and
     * tells the game side. Envelopes the runtime rejects, or that turn into a runtime failure, are
     * consumed with no further handling.
     */
    private fun handleProtocolMessageFromUnity(message: String): Boolean {
        val parsed = BridgeEnvelope.parse(message)
        if (parsed !is BridgeEnvelopeParseResult.Success) {
            if (parsed is BridgeEnvelopeParseResult.Failure && parsed.code == "unsupportedVersion") {
                UnityBridgeRuntime.current().owner.markRuntimeFailed("protocolMismatch", parsed.message)
                GameEventBridge.sendTypedEvent(
                    "unity/runtimeFailed",
                    "runtime",
                    mapOf("code" to "protocolMismatch", "message" to parsed.message),
                )
                return true
            }
            return false
        }
        val dispatch = UnityBridgeRuntime.current().dispatchRawUnityEvent(message)
        if (!dispatch.accepted) {
            Log.w(TAG, "Rejected Unity protocol event. type=${parsed.envelope.type} reason=${dispatch.reason}")
            return true
        }
        val failed = dispatch.runtimeDecision as? UnityRuntimeDecision.RuntimeFailed
        if (failed != null) {
            sendRuntimeFailureEvent(failed)
            return true
        }
        val envelope = parsed.envelope
        // game/stopped commands are not sent here. handleProtocolGameStopped receives them as
        // promotedCommands and decides whether they start a queued launch.
        if (envelope.type != "game/stopped") {
            dispatchRuntimeCommands(dispatch.commands, "unityEvent:${envelope.type}")
        }
        when (envelope.type) {
            "avatar/error" -> AvatarEventBridge.sendProtocolEvent(envelope)
            "game/stopped" -> handleProtocolGameStopped(envelope, dispatch.commands)
            "game/orientationRequest" -> {
                // Orientation requests apply only when the session is not quitting, this activity
                // hosts Unity, and the window policy leaves orientation to Unity.
                if (gameState == GameState.QUITTING) return true
                if (!shouldForwardUnityHostCallbacks()) return true
                val policy = WindowPolicyController.resolve(
                    UnityBridgeRuntime.current().owner.snapshot(),
                    WindowHost.GAME_ACTIVITY,
                )
                if (policy.requestedOrientation != RequestedOrientationPolicy.UNITY_CONTROLLED) return true
                applyOrientationFromUnity(envelope.payload.optString("orientation"))
            }
            "game/error", "bridge/error", "unity/runtimeFailed" -> GameEventBridge.sendProtocolEvent(envelope)
            "game/loaded" -> {
                if (gameState == GameState.QUITTING) return true
                if (!shouldForwardUnityHostCallbacks()) return true
                // A stale token still hides the loading layer, but only the current launch tells
                // the startup supervisor that the game loaded.
                if (isCurrentLaunchToken(envelope.payload.optString("launchToken"))) {
                    startupSupervisor.onGameLoaded()
                }
                loadingLayout.visibility = View.GONE
                if (!isDebugMode) {
                    backButton.visibility = View.GONE
                }
                UnityHolder.restoreInputFocus(this)
                applyCurrentGameOrientation()
                applyGameImmersiveMode()
                gameState = GameState.PLAYING
                // Gameplay is reported as uninterruptible only here and in onResume while PLAYING.
                reportGameStateToPlatform(loading = false, mode = PlatformGameState.MODE_GAMEPLAY_UNINTERRUPTIBLE)
                GameEventBridge.sendProtocolEvent(envelope)
            }
            "avatar/destroyed" -> {
                // Treated as the stop acknowledgement: stop and launch tracking are cleared and
                // the state returns to LOADING.
                UnityRuntimeTimeoutDispatcher.onStopAcknowledged("gameAvatarDestroyed")
                pendingStopRequestId = null
                launchQueuedUntilStopped = false
                pendingDataSend = false
                gameState = GameState.LOADING
                reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)
                AvatarEventBridge.sendProtocolEvent(envelope)
            }
            "game/abortAllowed" -> {
                GameEventBridge.sendProtocolEvent(envelope)
                if (!shouldForwardUnityHostCallbacks()) return true
                // During loading in non-debug mode, the back button follows the runtime's window
                // policy.
                if (gameState == GameState.LOADING && !isDebugMode) {
                    backButton.visibility = if (isLoadingAbortAllowedByRuntime()) View.VISIBLE else View.GONE
                }
            }
            "unity/ready" -> {
                GameEventBridge.sendProtocolEvent(envelope)
                // Unity announcing readiness is answered with a bridge hello; the launch payload
                // waits for bridge/ready.
                dispatchRuntimeCommands(
                    listOf(UnityBridgeRuntime.current().buildBridgeHelloCommand()),
                    "unityReadyHandshake",
                )
            }
            "game/connectFailed" -> {
                if (gameState == GameState.QUITTING) return true
                GameEventBridge.sendProtocolEvent(envelope)
                if (!shouldForwardUnityHostCallbacks()) return true
                // Blank fields fall back to "failed" and a generic message, and retryable defaults
                // to true.
                val code = envelope.payload.optString("code").ifBlank { "failed" }
                val failureMessage = envelope.payload.optString("message").ifBlank { "Game connection failed" }
                val retryable = envelope.payload.optBoolean("retryable", true)
                showGameConnectFailureDialog(GameConnectFailure(code, failureMessage, retryable))
            }
            "game/stopRequested" -> handleProtocolGameStopRequested(envelope)
            "bridge/ready" -> {
                // The launch goes out here only if one is waiting, no stop is pending and the
                // session is not quitting. The flags are cleared only when the send succeeds, so a
                // failed send leaves pendingDataSend set for a later attempt.
                UnityHolder.markUnityReady()
                startupSupervisor.onBridgeReady()
                GameEventBridge.sendProtocolEvent(envelope)
                if (pendingDataSend && pendingStopRequestId == null && gameState != GameState.QUITTING &&
                    sendLaunchPayloadToUnity()
                ) {
                    pendingDataSend = false
                    launchQueuedUntilStopped = false
                }
            }
            "game/loadingStage" -> {
                if (gameState == GameState.QUITTING) return true
                GameEventBridge.sendProtocolEvent(envelope)
                if (!shouldForwardUnityHostCallbacks()) return true
                // Each loading stage reports the loading state to the platform again.
                reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)
            }
        }
        return true
    }

    /**
     * Unity asked to leave. The activity marks itself quitting, starts the Flutter return UI, and
     * holds back Unity's pause and stop until game/stopped arrives. The stop id carries a "unity:"
     * prefix, and a cleanup timeout is scheduled under the same reason.
     */
    private fun handleProtocolGameStopRequested(envelope: BridgeEnvelope) {
        // A payload without a reason is treated as unity_ui_leave.
        val reason = envelope.payload.optString("reason").ifBlank { "unity_ui_leave" }
        logUnityLifecyclePoint("handleProtocolGameStopRequested begin reason=$reason")
        gameConnectDialogOverlay.visibility = View.GONE
        gameState = GameState.QUITTING
        pendingDataSend = false
        launchQueuedUntilStopped = false
        currentLaunchToken = null
        enterFlutterReturnMode()
        reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)
        deferUnityPauseUntilStopped = true
        pendingStopRequestId = "unity:$reason"
        UnityRuntimeTimeoutDispatcher.scheduleCleanupTimeout("unityStopRequested:$reason")
        logUnityLifecyclePoint("handleProtocolGameStopRequested awaitingStopped")
    }

    /**
     * Handles Unity's stop acknowledgement. With no promoted commands, and no launch that is both
     * queued and unsent, the session ends: deferred lifecycle calls are replayed and the activity
     * either finishes a return already under way or returns to Flutter now. Otherwise Unity is
     * reattached and the waiting launch goes out.
     */
    private fun handleProtocolGameStopped(envelope: BridgeEnvelope, promotedCommands: List<UnityRuntimeCommand>) {
        logUnityLifecyclePoint(
            "handleProtocolGameStopped begin reason=${envelope.payload.optString("reason")} " +
                "promoted=${promotedCommands.size}",
        )
        UnityRuntimeTimeoutDispatcher.onStopAcknowledged("gameStopped")
        val noPromotedLaunch = promotedCommands.isEmpty()
        pendingStopRequestId = null
        // Trace: launchQueuedUntilStopped true and pendingDataSend true with no promoted commands
        // fails this test and takes the queued-launch path below. If either flag is false, the
        // session ends here.
        if (noPromotedLaunch && (!launchQueuedUntilStopped || !pendingDataSend)) {
            val returning = returningToFlutterForeground
            flushDeferredUnityLifecycle(returning)
            gameState = GameState.LOADING
            reportGameStateToPlatform(loading = false, mode = PlatformGameState.MODE_CONTENT)
            GameEventBridge.sendProtocolEvent(envelope)
            // When a return was already under way, it finishes here, because returnToFlutter was
            // blocked while the stop was in flight.
            if (returning) {
                completeDeferredFlutterReturnAfterStopped()
                return
            }
            logUnityLifecyclePoint("handleProtocolGameStopped returnToFlutter")
            returnToFlutter("unity_stopped")
            return
        }

        // A launch is waiting for this stop: reattach and start it.
        flushDeferredUnityLifecycle()
        ensureUnityAttachedForQueuedLaunch("gameStopped")
        launchQueuedUntilStopped = false
        gameState = GameState.LOADING
        reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)
        GameEventBridge.sendTypedEvent(
            "game/stopped",
            envelope.sessionId,
            envelope.payload.toPlatformMap() + ("reason" to "unity_stopped_queued_launch"),
        )
        // Promoted commands from the runtime take precedence; otherwise the activity builds and
        // sends the payload itself.
        if (!noPromotedLaunch) {
            pendingDataSend = false
            dispatchRuntimeCommands(promotedCommands, "unityEvent:game/stopped:promotedLaunch")
        } else if (sendLaunchPayloadToUnity()) {
            pendingDataSend = false
        }
        logUnityLifecyclePoint("handleProtocolGameStopped queuedLaunch")
    }

    /**
     * Reattaches only if the surface is not already hosted here.
     */
    private fun ensureUnityAttachedForQueuedLaunch(reason: String) {
        if (UnityHolder.isSurfaceHostedBy(this)) return
        attachUnityForWarmGameLaunch(findViewById(R.id.unity_container))
    }

    // ── Deferred Unity lifecycle ─────────────────────────────────────────────

    private fun clearDeferredUnityLifecycle() {
        deferUnityPauseUntilStopped = false
        pendingUnityPause = false
        pendingUnityStop = false
    }

    /**
     * Replays captured lifecycle calls once the stop is acknowledged, and does nothing unless
     * deferral is active. When allowPendingFlutterReturnFinish is true and a Flutter return is
     * pending, Unity is paused and stopped even if neither call was captured. Calls reach Unity
     * only while this activity is still its lifecycle host.
     */
    private fun flushDeferredUnityLifecycle(allowPendingFlutterReturnFinish: Boolean = false) {
        logUnityLifecyclePoint("flushDeferredUnityLifecycle begin")
        if (!deferUnityPauseUntilStopped) return
        deferUnityPauseUntilStopped = false
        val lifecycleHost = UnityHolder.isLifecycleHost(this)
        val finishFlutterReturn = allowPendingFlutterReturnFinish && returningToFlutterForeground
        if ((pendingUnityPause || finishFlutterReturn) && lifecycleHost) {
            UnityHolder.onPause(this)
        }
        if ((pendingUnityStop || finishFlutterReturn) && lifecycleHost) {
            UnityHolder.onStop(this)
        }
        pendingUnityPause = false
        pendingUnityStop = false
        logUnityLifecyclePoint("flushDeferredUnityLifecycle end")
    }

    /**
     * Detaches Unity and routes to Flutter, unless a route already happened this session.
     */
    private fun completeDeferredFlutterReturnAfterStopped() {
        UnityHolder.detachFrom(this)
        logUnityLifecyclePoint("handleProtocolGameStopped completedDeferredReturn")
        if (!flutterReturnRouted) {
            flutterReturnRouted = true
            startupSupervisor.onActualFlutterReturn()
            FlutterReturnRouter.routeToKnownFlutterState(this, "unity_stopped_deferred_return", true)
        }
    }

    // ── Quit and return to Flutter ───────────────────────────────────────────

    private fun requestUnityQuitAndReturn(reason: String, unityReason: String) {
        // Starts a quit from back or the failure dialog. When Unity is ready and the runtime
        // produced a game/quit command, Unity's pause and stop are deferred and the return waits
        // for game/stopped. Otherwise, or if the commands fail to send, the stop is completed
        // locally and the activity returns to Flutter at once.
        gameConnectDialogOverlay.visibility = View.GONE
        gameState = GameState.QUITTING
        pendingDataSend = false
        launchQueuedUntilStopped = false
        currentLaunchToken = null
        enterFlutterReturnMode()
        reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)
        val unityReady = UnityHolder.isUnityReady()
        deferUnityPauseUntilStopped = false
        pendingUnityPause = false
        pendingUnityStop = false
        // Only a game/quit among the runtime's quit commands lets the activity wait for Unity's
        // acknowledgement.
        val commands = UnityBridgeRuntime.current().beginGameQuit(unityReason).commands.map { it.command }
        val quitCommand = commands.firstOrNull { it.type == "game/quit" }
        if (unityReady && quitCommand != null) {
            deferUnityPauseUntilStopped = true
            pendingStopRequestId = unityReason
        } else {
            pendingStopRequestId = null
        }
        val dispatched = dispatchRuntimeCommands(commands, "gameQuit:$reason")
        val sessionId = activeGameSessionId()
        // Unity not ready, no quit command or a failed send means no acknowledgement is expected,
        // so the stop is closed out locally and the return goes ahead.
        if (!unityReady || quitCommand == null || !dispatched) {
            clearDeferredUnityLifecycle()
            pendingStopRequestId = null
            UnityBridgeRuntime.current().completeActiveStopped("unityNotReady")
        }
        // game/stopped is reported to the game side in every case, before any wait for Unity's own
        // acknowledgement.
        GameEventBridge.sendTypedEvent("game/stopped", sessionId, mapOf("reason" to reason))
        if (pendingStopRequestId != null) return
        returnToFlutter(reason)
    }

    /**
     * Pauses and stops Unity before it leaves this activity; both are skipped when the surface is
     * hosted elsewhere.
     */
    private fun pauseStoppedUnityBeforeDetach(reason: String) {
        if (!UnityHolder.isSurfaceHostedBy(this)) return
        UnityHolder.onPause(this)
        UnityHolder.onStop(this)
        logUnityLifecyclePoint("returnToFlutter afterPauseStoppedUnity reason=$reason")
    }

    private fun releaseUnityForFlutterReturn(reason: String) {
        pauseStoppedUnityBeforeDetach(reason)
        UnityHolder.detachFrom(this)
    }

    /**
     * Refuses to run while a stop is in flight; the game/stopped path or the timeout handler
     * clears the stop first. Otherwise it locks portrait, restores the bars, releases Unity,
     * updates the runtime and routes back, marking the route so it is not repeated.
     */
    private fun returnToFlutter(reason: String) {
        if (isUnityStopInFlight()) {
            Log.w(TAG, "returnToFlutter blocked while Unity stop is in flight. reason=$reason")
            return
        }
        logUnityLifecyclePoint("returnToFlutter beforeEnter reason=$reason")
        enterFlutterReturnMode()
        logUnityLifecyclePoint("returnToFlutter afterEnter reason=$reason")
        releaseUnityForFlutterReturn(reason)
        logUnityLifecyclePoint("returnToFlutter afterDetach reason=$reason")
        UnityBridgeRuntime.current().detachActiveGameSurface(reason)
        UnityBridgeRuntime.current().markReturningToFlutter(reason)
        flutterReturnRouted = true
        startupSupervisor.onActualFlutterReturn()
        FlutterReturnRouter.routeToKnownFlutterState(this, reason, true)
    }

    // ── Startup supervision ──────────────────────────────────────────────────

    private fun handleStartupTimeout() {
        // Marks the runtime failed with gameStartupTimeout, saves the active lease, and passes the
        // resulting decision on as a health decision.
        val decision = UnityBridgeRuntime.current().owner
            .markRuntimeFailed("gameStartupTimeout", "Unity game startup exceeded the absolute deadline")
        UnityBridgeRuntime.current().persistActiveLease("startupDeadline")
        UnityRuntimeTimeoutDispatcher.onHealthDecision(
            UnityRuntimeHealthDecision(true, "gameStartupTimeout", decision),
            "startupDeadline",
        )
    }

    /**
     * Resends the bridge hello only when the activity is resumed, hosts Unity, is not returning to
     * Flutter and has no stop in flight. Unity is first brought to the activity's lifecycle state.
     */
    private fun retryUnityStartupHandshake() {
        if (activityResumed && !returningToFlutterForeground && !isUnityStopInFlight() &&
            UnityHolder.isSurfaceHostedBy(this)
        ) {
            syncUnityLifecycleAfterAttach("startupRecovery")
            dispatchRuntimeCommands(
                listOf(UnityBridgeRuntime.current().buildBridgeHelloCommand()),
                "startupRecovery",
            )
        }
    }

    /**
     * Runs the timeout failure on the UI thread, where the rest of the activity's state is
     * changed.
     */
    internal fun handleRuntimeTimeoutFailure(code: String, message: String) {
        runOnUiThread(DispatchTask(this, 11, code, message))
    }

    // ── Orientation ──────────────────────────────────────────────────────────

    private fun applyOrientationFromUnity(orientationTag: String) {
        // After the return to Flutter starts, every request is answered by forcing portrait.
        // Unsupported tags are logged and leave the current orientation unchanged.
        if (portraitLockedForFlutterReturn || gameState == GameState.QUITTING) {
            forcePortraitForFlutterReturn()
            return
        }
        if (!GameOrientationPolicy.isSupported(orientationTag)) {
            Log.w(TAG, "Unknown orientation request from Unity: $orientationTag")
            return
        }
        lastOrientationRequest = orientationTag
        applyResolvedGameOrientation()
    }

    /**
     * Turns the stored Unity tag into an Android request, taking the auto-rotate setting into
     * account. Rotation-lock-sensitive tags start the monitor. SENSOR_THREE_WAY hands control to
     * the accelerometer listener; every other mode disables that listener and requests a fixed
     * value.
     */
    private fun applyResolvedGameOrientation() {
        val requestTag = lastOrientationRequest ?: return
        if (portraitLockedForFlutterReturn || gameState == GameState.QUITTING) {
            forcePortraitForFlutterReturn()
            return
        }
        val autoRotateEnabled = rotationLockMonitor.getAutoRotateEnabled()
        val mode = GameOrientationPolicy.resolve(requestTag, autoRotateEnabled)
            ?: run {
                Log.w(TAG, "Unknown orientation request from Unity: $requestTag")
                return
            }

        if (GameOrientationPolicy.isRotationLockSensitive(requestTag)) {
            rotationLockMonitor.start()
        }

        if (mode == GameOrientationMode.SENSOR_THREE_WAY) {
            enableSensorOrientationListener()
            return
        }

        // LANDSCAPE_LEFT maps to SCREEN_ORIENTATION_LANDSCAPE and LANDSCAPE_RIGHT to
        // REVERSE_LANDSCAPE. USER_LOCKED follows the user's rotation setting through
        // SCREEN_ORIENTATION_USER.
        val androidRequest = when (mode) {
            GameOrientationMode.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            GameOrientationMode.LANDSCAPE_LEFT -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            GameOrientationMode.LANDSCAPE_RIGHT -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            GameOrientationMode.USER_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            GameOrientationMode.USER_LOCKED -> ActivityInfo.SCREEN_ORIENTATION_USER
            GameOrientationMode.SENSOR_THREE_WAY -> error("SENSOR_THREE_WAY is handled by the accelerometer listener above")
        }
        disableSensorOrientationListener()
        // Written before the call, so the override passes the new value through.
        lastRequestedOrientation = androidRequest
        setRequestedOrientation(androidRequest)
    }

    /**
     * Creates the listener once and reuses it. Devices that cannot detect orientation fall back to
     * SCREEN_ORIENTATION_USER.
     */
    private fun enableSensorOrientationListener() {
        if (portraitLockedForFlutterReturn || gameState == GameState.QUITTING) {
            forcePortraitForFlutterReturn()
            return
        }
        if (sensorOrientationListener == null) {
            sensorOrientationListener = object : OrientationEventListener(this) {
                override fun onOrientationChanged(orientation: Int) {
                    if (portraitLockedForFlutterReturn || gameState == GameState.QUITTING) {
                        forcePortraitForFlutterReturn()
                        return
                    }
                    if (orientation == ORIENTATION_UNKNOWN) return
                    // Angles are degrees clockwise from the natural orientation. 315–44 maps to
                    // portrait, 45–134 to reverse landscape and 225–314 to landscape. 135–224
                    // (upside down) is ignored and keeps the current orientation. Example: 100
                    // requests reverse landscape, while 180 changes nothing.
                    val req = when {
                        orientation in 0..44 || orientation in 315..359 ->
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        orientation in 45..134 ->
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        orientation in 135..224 -> return
                        orientation in 225..314 ->
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        else -> return
                    }
                    // A request is made only on a change, so jitter within one band does not
                    // repeat it.
                    if (lastRequestedOrientation != req) {
                        lastRequestedOrientation = req
                        setRequestedOrientation(req)
                    }
                }
            }
        }
        if (sensorOrientationListener?.canDetectOrientation() == true) {
            sensorOrientationListener?.enable()
        } else {
            Log.w(TAG, "Device cannot detect orientation; falling back to SCREEN_ORIENTATION_USER")
            lastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
        }
    }

    private fun disableSensorOrientationListener() {
        sensorOrientationListener?.disable()
    }

    /**
     * Calls the base implementation, so UnityHolder can apply the final value without re-entering
     * the override below.
     */
    private fun delegateRequestedOrientation(orientation: Int) {
        super.setRequestedOrientation(orientation)
    }

    /**
     * Pins requests to lastRequestedOrientation: a request passes only when nothing is pinned or
     * it matches the pinned value. Example: with PORTRAIT pinned, a LANDSCAPE request yields
     * PORTRAIT. During a Flutter return or quit, every request becomes portrait. UnityHolder then
     * receives the current and target values together with the base setter.
     */
    override fun setRequestedOrientation(orientation: Int) {
        val target: Int
        if (!portraitLockedForFlutterReturn && gameState != GameState.QUITTING) {
            val last = lastRequestedOrientation
            target = if (last == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || orientation == last) {
                orientation
            } else {
                last
            }
        } else {
            target = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        UnityHolder.applyGameRequestedOrientationChange(
            this,
            requestedOrientation,
            target,
            "GameActivity.setRequestedOrientation",
            ::delegateRequestedOrientation,
        )
    }

    // ── Game mode API ────────────────────────────────────────────────────────

    private fun initGameModeApi() {
        // GameManager exists from API 31; older releases report "unsupported". A missing service
        // is only logged, and refreshGameMode retries the lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            currentGameMode    = GameManager.GAME_MODE_UNSUPPORTED
            currentGameModeTag = "unsupported"
            return
        }
        gameManager = getSystemService(GameManager::class.java)
        if (gameManager == null) {
            Log.w(TAG, "GameManager service unavailable on this device.")
        }
    }

    /**
     * Reads the current game mode and, if it changed and Unity is ready, sends the new tag to the
     * active game. Example: STANDARD to PERFORMANCE sends "performance"; an unchanged mode sends
     * nothing.
     */
    private fun refreshGameMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            currentGameMode    = GameManager.GAME_MODE_UNSUPPORTED
            currentGameModeTag = "unsupported"
            return
        }

        if (gameManager == null) {
            gameManager = getSystemService(GameManager::class.java)
        }
        val newMode = gameManager?.gameMode ?: GameManager.GAME_MODE_UNSUPPORTED
        val changed = newMode != currentGameMode
        if (changed) {
            gameModeToTag(currentGameMode)
            gameModeToTag(newMode)
        }
        currentGameMode    = newMode
        currentGameModeTag = gameModeToTag(newMode)
        if (changed && UnityHolder.isUnityReady()) {
            val runtime = UnityBridgeRuntime.current()
            val payload = JSONObject().put("androidGameMode", currentGameModeTag)
            runtime.buildActiveGameCommand("game/setAndroidGameMode", payload)?.let { command ->
                dispatchRuntimeCommands(listOf(command), "androidGameMode")
            }
        }
    }

    /**
     * setGameState needs API 33 and a GameManager. Its failures are logged and otherwise ignored.
     */
    private fun reportGameStateToPlatform(loading: Boolean, mode: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val gm = gameManager ?: return
        try {
            gm.setGameState(PlatformGameState(loading, mode))
        } catch (e: Exception) {
            Log.w(TAG, "setGameState failed: ${e.message}")
        }
    }

    private fun gameModeToTag(mode: Int): String = when (mode) {
        GameManager.GAME_MODE_STANDARD      -> "standard"
        GameManager.GAME_MODE_PERFORMANCE   -> "performance"
        GameManager.GAME_MODE_BATTERY       -> "battery"
        GameManager.GAME_MODE_CUSTOM        -> "custom"
        else                                -> "unsupported"
    }

    // ── onCreate ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // instance is published first, so the companion entry points can reach this activity
        // during setup.
        instance = this
        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // The runtime is initialised before Unity is attached, and a leftover crash sentinel is
        // consumed and logged.
        UnityBridgeRuntime.initialize(this).consumeStaleCrashSentinel()?.let { sentinel ->
            Log.w(TAG, "Recovered stale Unity sentinel before attach. reason=GameActivity.onCreate sentinel=$sentinel")
        }
        // Portrait is requested before the layout is inflated.
        resetOrientationForNewSession()
        setContentView(R.layout.activity_game)

        // Keep the game surface immersive.
        startGameImmersiveEnforcer()
        initGameModeApi()
        refreshGameMode()
        reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)

        val unityContainer     = findViewById<FrameLayout>(R.id.unity_container)
        loadingLayout          = findViewById(R.id.loading_layout)
        gameConnectDialogOverlay = findViewById(R.id.game_connection_dialog_overlay)
        gameConnectDialogTitle = findViewById(R.id.game_connection_dialog_title)
        gameConnectDialogMessage = findViewById(R.id.game_connection_dialog_message)
        backButton             = findViewById(R.id.back_button)
        findViewById<View>(R.id.loading_card_stack).addOnLayoutChangeListener(LayoutChangeListener(this, 0))
        findViewById<TextView>(R.id.game_connection_exit_button).setOnClickListener(ClickListener(this, 1))
        findViewById<TextView>(R.id.game_connection_rejoin_button).setOnClickListener(ClickListener(this, 2))
        liveInviteOverlay = findViewById(R.id.live_invite_overlay)
        liveInviteTitle = findViewById(R.id.live_invite_title)
        liveInviteMessage = findViewById(R.id.live_invite_message)
        liveInviteAvatar = findViewById(R.id.live_invite_avatar)
        joinedYouToast = findViewById(R.id.joined_you_toast)
        joinedYouText = findViewById(R.id.joined_you_text)
        joinedYouAvatar = findViewById(R.id.joined_you_avatar)
        findViewById<TextView>(R.id.live_invite_ignore_button).setOnClickListener(ClickListener(this, 3))
        findViewById<TextView>(R.id.live_invite_join_button).setOnClickListener(ClickListener(this, 4))

        // Unity is initialised and attached only after every view field is bound. handleIntent
        // runs last because it reads those lateinit fields.
        UnityHolder.initialize(this)
        UnityHolder.attachTo(this, unityContainer, WindowHost.GAME_ACTIVITY)
        applyGameImmersiveMode()

        UnityHolder.require().frameLayout.setOnFocusChangeListener(FocusChangeListener(this, 0))

        backButton.setOnClickListener(ClickListener(this, 0))
        gameState = GameState.LOADING
        UnityHostTransport.registerGameHost(this)

        handleIntent(intent)
    }

    // ── onConfigurationChanged ────────────────────────────────────────────────

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Status text placement follows the new orientation even when Unity callbacks are not
        // forwarded.
        super.onConfigurationChanged(newConfig)
        applyStatusTextPlacement()
        if (!shouldForwardUnityHostCallbacks()) return
        UnityHolder.onConfigurationChanged(this, newConfig)
        applyCurrentGameOrientation()
    }

    /**
     * Reasserts the orientation this activity chose if the current request differs. Portrait is
     * forced during a Flutter return or quit.
     */
    private fun applyCurrentGameOrientation() {
        if (portraitLockedForFlutterReturn || gameState == GameState.QUITTING) {
            forcePortraitForFlutterReturn()
            return
        }
        if (lastRequestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED &&
            requestedOrientation != lastRequestedOrientation
        ) {
            setRequestedOrientation(lastRequestedOrientation)
        }
    }

    /**
     * Landscape places the text 16 dp below the card stack through translationY, while portrait
     * anchors it 64 dp above the bottom. Example: density 2 with card top 100 px and height 300 px
     * gives translationY 432 px.
     */
    private fun applyStatusTextPlacement() {
        val status = findViewById<TextView?>(R.id.loading_status_text) ?: return
        val cardStack = findViewById<View?>(R.id.loading_card_stack) ?: return
        val lp = status.layoutParams as? FrameLayout.LayoutParams ?: return
        val dp = resources.displayMetrics.density
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            lp.topMargin = 0
            lp.bottomMargin = 0
            status.layoutParams = lp
            status.translationY = cardStack.top + cardStack.height + 16f * dp
            return
        }

        lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        lp.topMargin = 0
        lp.bottomMargin = (64f * dp).toInt()
        status.layoutParams = lp
        status.translationY = 0f
    }

    /**
     * Reattaches the shared Unity surface to this activity and brings Unity to the activity's
     * current lifecycle state.
     */
    private fun attachUnityForWarmGameLaunch(container: FrameLayout) {
        logUnityLifecyclePoint("attachUnityForWarmGameLaunch beforeAttach ready=${UnityHolder.isUnityReady()}")
        UnityHolder.attachTo(this, container, WindowHost.GAME_ACTIVITY)
        logUnityLifecyclePoint("attachUnityForWarmGameLaunch afterAttach")
        syncUnityLifecycleAfterAttach("warmGameLaunch")
    }

    /**
     * Replays start, resume and window focus to a freshly attached player so it matches this
     * activity. Nothing happens if the surface is hosted elsewhere.
     */
    private fun syncUnityLifecycleAfterAttach(reason: String) {
        if (!UnityHolder.isSurfaceHostedBy(this)) return
        if (activityStarted) {
            UnityHolder.onStart(this)
        }
        if (activityResumed) {
            UnityPlayer.currentActivity = this
            UnityHolder.onResume(this)
            UnityHolder.restoreInputFocus(this)
            applyCurrentGameOrientation()
            applyResolvedGameOrientation()
            applyGameImmersiveMode()
            startGameImmersiveEnforcer()
            refreshGameMode()
        }
        if (hasWindowFocus()) {
            UnityHolder.onWindowFocusChanged(this, true)
            UnityHolder.restoreInputFocus(this)
        }
    }

    /**
     * Applies the intent's text direction to every overlay and sets their texts from
     * currentLocaleTag, so it must run after handleIntent reads LOCALE and IS_RTL.
     */
    private fun applyLocalizedLoadingUi() {
        loadingLayout.layoutDirection = if (currentIsRtl) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }
        gameConnectDialogOverlay.layoutDirection = if (currentIsRtl) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }
        liveInviteOverlay.layoutDirection = if (currentIsRtl) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }
        joinedYouToast.layoutDirection = if (currentIsRtl) {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }
        findViewById<TextView>(R.id.loading_status_text).text =
            localizedString(R.string.loading_joining_server)
        gameConnectDialogTitle.text = localizedString(R.string.game_server_connection_title)
        gameConnectDialogMessage.text = localizedString(R.string.game_server_connection_message)
        findViewById<TextView>(R.id.game_connection_exit_button).text =
            localizedString(R.string.game_server_connection_exit)
        findViewById<TextView>(R.id.game_connection_rejoin_button).text =
            localizedString(R.string.game_server_connection_rejoin)
        findViewById<TextView>(R.id.live_invite_ignore_button).text =
            localizedString(R.string.live_invite_ignore)
        findViewById<TextView>(R.id.live_invite_join_button).text =
            localizedString(R.string.live_invite_join)
    }

    // ── onNewIntent ────────────────────────────────────────────────────────────
    // Called when an intent is re-delivered to the running GameActivity.

    override fun onNewIntent(intent: Intent) {
        // setIntent comes first because later reads of intent, in sendLaunchPayloadToUnity and
        // updateAuthToken, must see the new extras.
        super.onNewIntent(intent)
        setIntent(intent)
        logUnityLifecyclePoint("onNewIntent begin")
        gameState = GameState.LOADING
        loadingLayout.visibility = View.VISIBLE
        gameConnectDialogOverlay.visibility = View.GONE
        backButton.visibility    = View.GONE

        // Reset state for the new session.
        resetOrientationForNewSession(clearLaunchState = pendingStopRequestId == null)
        startGameImmersiveEnforcer()
        refreshGameMode()
        reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)

        // Keep the Unity view app-hosted while preparing the new launch payload.
        // handleProtocolGameStopped reuses this same container after the stop ACK.
        val unityContainer = findViewById<FrameLayout>(R.id.unity_container)
        if (!isUnityStopInFlight()) {
            attachUnityForWarmGameLaunch(unityContainer)
        }
        UnityHolder.newIntent(intent)
        applyGameImmersiveMode()

        // Update all UI elements with new-game data and send the join payload.
        handleIntent(intent)
        logUnityLifecyclePoint("onNewIntent end")
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onBackPressed() {
        // Back is ignored while a stop is awaited or a quit is under way, so a second press cannot
        // start another quit.
        if (pendingStopRequestId != null) return
        if (gameState == GameState.QUITTING) return

        val isLoading = gameState == GameState.LOADING
        // While loading, Back only works in debug mode or when the runtime allows aborting.
        if (isLoading && !isDebugMode && !isLoadingAbortAllowedByRuntime()) return

        // The reason strings differ between loading and playing, both for the event to the Flutter
        // side and for the command to Unity.
        requestUnityQuitAndReturn(
            reason = if (isLoading) "loading_back_immediate" else "back_immediate",
            unityReason = if (isLoading) "BACK_LOADING_IMMEDIATE" else "BACK_IMMEDIATE",
        )
    }

    /**
     * Reads inAppLoadingBackVisible from the window policy for the current runtime snapshot.
     */
    private fun isLoadingAbortAllowedByRuntime(): Boolean {
        return WindowPolicyController.resolve(
            UnityBridgeRuntime.current().owner.snapshot(),
            WindowHost.GAME_ACTIVITY,
        ).inAppLoadingBackVisible
    }

    /**
     * Only ACTION_MULTIPLE key events are injected into Unity here; other key actions reach Unity
     * through onKeyDown and onKeyUp.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!shouldForwardUnityHostCallbacks()) return super.dispatchKeyEvent(event)
        @Suppress("DEPRECATION")
        if (event.action == KeyEvent.ACTION_MULTIPLE && UnityHolder.injectEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * These input handlers forward to the Unity frame while it is hosted here, and fall back to
     * the default handling otherwise.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!shouldForwardUnityHostCallbacks()) return super.onKeyDown(keyCode, event)
        return UnityHolder.require().frameLayout.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!shouldForwardUnityHostCallbacks()) return super.onKeyUp(keyCode, event)
        return UnityHolder.require().frameLayout.onKeyUp(keyCode, event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!shouldForwardUnityHostCallbacks()) return super.onTouchEvent(event)
        return UnityHolder.require().frameLayout.onTouchEvent(event)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (!shouldForwardUnityHostCallbacks()) return super.onGenericMotionEvent(event)
        return UnityHolder.require().frameLayout.onGenericMotionEvent(event)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        UnityHolder.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        UnityHolder.onTrimMemory(level)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results go to Unity only while it is hosted here.
        if (!shouldForwardUnityHostCallbacks()) return
        UnityHolder.permissionResponse(this, requestCode, permissions, grantResults)
    }

    override fun requestPermissions(request: PermissionRequest) {
        if (!shouldForwardUnityHostCallbacks()) {
            Log.w(TAG, "Ignoring Unity permission request after GameActivity surface release")
            return
        }
        UnityHolder.require().addPermissionRequest(request)
    }

    /**
     * The sensor listener is disabled on every path. Unity's pause is captured for later while a
     * stop is awaited, skipped when Unity is not hosted here, and forwarded otherwise.
     */
    override fun onPause() {
        super.onPause()
        activityResumed = false
        stopGameImmersiveEnforcer()
        rotationLockMonitor.stop()
        val forward = shouldForwardUnityHostCallbacks()
        logUnityLifecyclePoint("onPause forward=$forward")
        if (shouldCaptureDeferredUnityLifecycle()) {
            pendingUnityPause = true
            disableSensorOrientationListener()
            return
        }
        if (!forward) {
            disableSensorOrientationListener()
            return
        }
        UnityHolder.onPause(this)
        disableSensorOrientationListener()
    }

    override fun onStart() {
        super.onStart()
        activityStarted = true
        val forward = shouldForwardUnityHostCallbacks()
        logUnityLifecyclePoint("onStart forward=$forward")
        if (!forward) return
        UnityHolder.onStart(this)
    }

    /**
     * Uses the same capture rule as onPause, here for Unity's stop.
     */
    override fun onStop() {
        super.onStop()
        activityStarted = false
        val forward = shouldForwardUnityHostCallbacks()
        logUnityLifecyclePoint("onStop forward=$forward")
        if (shouldCaptureDeferredUnityLifecycle()) {
            pendingUnityStop = true
            return
        }
        if (!forward) return
        UnityHolder.onStop(this)
    }

    /**
     * The startup supervisor hears about every resume. When callbacks are not forwarded, a pending
     * Flutter return only restores the bars. Otherwise Unity resumes, orientation, immersive mode,
     * the enforcer loop and the game mode are refreshed, and a running game is reported again as
     * uninterruptible gameplay.
     */
    override fun onResume() {
        super.onResume()
        activityResumed = true
        startupSupervisor.onForeground()
        val forward = shouldForwardUnityHostCallbacks()
        logUnityLifecyclePoint("onResume forward=$forward")
        if (!forward) {
            if (returningToFlutterForeground) {
                restoreSystemBars()
                disableSensorOrientationListener()
            }
            return
        }
        UnityPlayer.currentActivity = this
        UnityHolder.onResume(this)
        UnityHolder.restoreInputFocus(this)
        applyCurrentGameOrientation()
        applyResolvedGameOrientation()
        applyGameImmersiveMode()
        startGameImmersiveEnforcer()
        refreshGameMode()
        if (gameState == GameState.PLAYING) {
            reportGameStateToPlatform(loading = false, mode = PlatformGameState.MODE_GAMEPLAY_UNINTERRUPTIBLE)
        }
    }

    /**
     * Regaining focus reapplies orientation and immersive mode, restarts the enforcer and returns
     * input focus to Unity.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val forward = shouldForwardUnityHostCallbacks()
        logUnityLifecyclePoint("onWindowFocusChanged hasFocus=$hasFocus forward=$forward")
        if (!forward) {
            if (hasFocus && returningToFlutterForeground) {
                restoreSystemBars()
            }
            return
        }
        UnityHolder.onWindowFocusChanged(this, hasFocus)
        if (hasFocus) {
            applyCurrentGameOrientation()
            applyGameImmersiveMode()
            startGameImmersiveEnforcer()
            UnityHolder.restoreInputFocus(this)
        }
    }

    /**
     * Handlers, timers and animations stop first. Deferred Unity lifecycle calls are then flushed,
     * including a forced pause and stop when a Flutter return is pending, before Unity is detached
     * and the base class finishes destruction.
     */
    override fun onDestroy() {
        logUnityLifecyclePoint("onDestroy begin")
        UnityHostTransport.unregisterGameHost(this)
        startupSupervisor.onDestroy()
        if (instance === this) instance = null
        stopGameImmersiveEnforcer()
        loadingHideHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        pendingLiveInviteId = null
        pendingLiveInviteExperienceId = null
        stopLoadingDotsAnimation()
        loadingBgAnimators.forEach { it.cancel() }
        loadingBgAnimators.clear()
        loadingShimmerAnimators.forEach { it.cancel() }
        loadingShimmerAnimators.clear()
        if (posterImageLoaderDelegate.isInitialized()) {
            posterImageLoader.shutdown()
        }
        disableSensorOrientationListener()
        sensorOrientationListener = null
        rotationLockMonitor.stop()
        restoreSystemBars()
        flushDeferredUnityLifecycle(allowPendingFlutterReturnFinish = true)
        UnityHolder.detachFrom(this)
        logUnityLifecyclePoint("onDestroy afterDetach")
        super.onDestroy()
    }

    /**
     * Brings the loading screen back with the failure dialog over it. Launch tracking is kept
     * (clearLaunchState false) so a rejoin can reuse the session, and the status text is hidden
     * while the dialog shows.
     */
    private fun showGameConnectFailureDialog(failure: GameConnectFailure) {
        loadingLayout.visibility = View.VISIBLE
        backButton.visibility = View.GONE
        resetOrientationForNewSession(clearLaunchState = false)
        gameState = GameState.LOADING
        applyGameImmersiveMode()
        reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)

        // The presentation selects one of three title and message pairs: friend room full,
        // disconnected, or a general connection failure.
        val presentation = GameConnectFailurePresentation.resolve(failure.code, failure.message)
        val (titleRes, messageRes) = when (presentation) {
            GameConnectFailurePresentation.FRIEND_ROOM_FULL ->
                R.string.game_friend_room_full_title to R.string.game_friend_room_full_message
            GameConnectFailurePresentation.DISCONNECTED ->
                R.string.game_server_disconnected_title to R.string.game_server_disconnected_message
            GameConnectFailurePresentation.CONNECTION ->
                R.string.game_server_connection_title to R.string.game_server_connection_message
        }
        gameConnectDialogTitle.text = localizedString(titleRes)
        gameConnectDialogMessage.text = localizedString(messageRes)
        findViewById<TextView>(R.id.loading_status_text).visibility = View.GONE
        gameConnectDialogOverlay.visibility = View.VISIBLE
    }

    /**
     * Exit takes the same quit path as a back press during loading.
     */
    private fun exitAfterGameConnectFailure() {
        if (gameState == GameState.QUITTING) return
        requestUnityQuitAndReturn(
            reason = "connect_failed_exit",
            unityReason = "BACK_LOADING_IMMEDIATE",
        )
    }

    /**
     * Restores the loading UI and drops queued launch state and deferred lifecycle. It then takes
     * a fresh launch token, starts a new supervisor attempt, and resends the payload built from
     * the current intent.
     */
    private fun rejoinAfterGameConnectFailure() {
        if (gameState == GameState.QUITTING) return
        gameConnectDialogOverlay.visibility = View.GONE
        findViewById<TextView>(R.id.loading_status_text).visibility = View.VISIBLE
        loadingLayout.visibility = View.VISIBLE
        backButton.visibility = if (isDebugMode) View.VISIBLE else View.GONE
        pendingDataSend = false
        launchQueuedUntilStopped = false
        clearDeferredUnityLifecycle()
        resetOrientationForNewSession(clearLaunchState = false)
        currentLaunchToken = nextLaunchToken()
        startupSupervisor.beginAttempt(UnityHolder.isUnityReady())
        gameState = GameState.LOADING
        applyGameImmersiveMode()
        reportGameStateToPlatform(loading = true, mode = PlatformGameState.MODE_CONTENT)
        sendLaunchPayloadToUnity()
    }
}
