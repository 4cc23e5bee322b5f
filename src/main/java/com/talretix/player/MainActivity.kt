/*
 * Hosts the Flutter UI and an embedded Unity player, and carries traffic between them. Flutter
 * calls in through three method channels: haptics, refresh rate, and game/avatar commands. It
 * receives Unity protocol events, deep links and store referrers through event channels, whose
 * sinks are held only while Dart listens. Avatar requests become runtime commands from
 * UnityBridgeRuntime and are sent at once or on a main-thread timer. Unity replies arrive in
 * onMessageFromUnity and are routed to GameActivity, the runtime, timeout tracking or Flutter.
 * Lifecycle callbacks reach UnityHolder fully only when it reports that this activity owns Unity's
 * lifecycle.
 */
package com.talretix.player

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import app.dispatch.DispatchTask
import attribution.ReferrerSource

import com.talretix.player.bridge.BridgeEnvelope
import com.talretix.player.bridge.BridgeEnvelopeParseResult
import com.talretix.player.bridge.UnityBridgeRuntime
import com.talretix.player.bridge.UnityRuntimeCommand
import com.talretix.player.bridge.UnityRuntimeDecision
import com.talretix.player.bridge.WindowHost
import com.talretix.player.notifications.NativeNotificationBridge
import com.talretix.player.notifications.NotificationLabController
import com.unity3d.player.IUnityPermissionRequestSupport
import com.unity3d.player.IUnityPlayerSupport
import com.unity3d.player.PermissionRequest
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerForActivityOrService

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject
import referrer.BazaarBindingReferrer
import referrer.BazaarBroadcastReferrer
import referrer.ReferrerClient

class MainActivity : FlutterActivity(), IUnityPlayerSupport, IUnityPermissionRequestSupport, UnityHostMessageSink {
    /**
     * Static entry points that take the activity as an argument and forward into its private
     * members. Code holding only a MainActivity reference can reach haptics, refresh-rate lookup,
     * the game channel, portrait re-application and immediate command sending.
     */
    companion object {
        private const val TAG = "MainActivity"
        private const val AVATAR_VIEW_TYPE = "com.talretix.unity/surface"
        private const val HAPTICS_CHANNEL = "com.talretix.player/haptics"
        private const val PERFORMANCE_METRICS_CHANNEL = "com.talretix.player/performance_metrics"
        private const val DEEP_LINK_EVENT_CHANNEL = "com.talretix.player/deep_links"
        private const val BAZAAR_REFERRER_EVENT_CHANNEL = "com.talretix.player/bazaar_referrer"
        /**
         * Refresh-rate cap in Hz, handed to selectAdaptiveDisplayMode together with the display's
         * supported modes.
         */
        private const val MAX_FLUTTER_REFRESH_RATE = 120f

        /**
         * Only "replySelection" is answered: the vibration is triggered, then a null success is
         * returned. Any other method name gets notImplemented, which the Dart side receives as a
         * MissingPluginException.
         */
        @JvmStatic
        fun handleHapticsChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (call.method == "replySelection") {
                activity.vibrateForReplySelection()
                result.success(null)
                return
            }
            result.notImplemented()
        }

        /**
         * The rate is sent as a double so Dart receives a plain double. When no display mode can
         * be resolved it is 60.0.
         */
        @JvmStatic
        fun handlePerformanceMetricsChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (call.method == "getTargetRefreshRate") {
                result.success(activity.resolveFlutterTargetRefreshRate().toDouble())
                return
            }
            result.notImplemented()
        }

        /**
         * All game and avatar methods live in the instance handler; this only exposes it
         * statically.
         */
        @JvmStatic
        fun handleGameChannelCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handleGameChannelCall(call, result)

        /**
         * Asks for portrait only when a different orientation is currently requested. The request
         * still passes through the overridden setRequestedOrientation, so UnityHolder decides how
         * it is applied.
         */
        @JvmStatic
        fun reapplyPortrait(activity: MainActivity) {
            if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }

        @JvmStatic
        fun applyFlutterHighRefreshRate(activity: MainActivity) = activity.applyFlutterHighRefreshRate()

        fun sendRuntimeCommandNow(activity: MainActivity, command: UnityRuntimeCommand, reason: String) {
            activity.sendRuntimeCommandNow(command, reason)
        }
    }

    /**
     * Channel names here must match the strings the Dart side uses; a mismatch leaves calls
     * unanswered or streams silent.
     */
    private val GAME_CHANNEL = "com.talretix.player/game"
    private val GAME_EVENT_CHANNEL = "com.talretix.player/game_events"
    private val AVATAR_EVENT_CHANNEL = "com.talretix.player/avatar_events"
    private val LIVE_INVITE_EVENT_CHANNEL = "com.talretix.player/live_invite_events"
    /**
     * Non-null only between onListen and onCancel of the deep-link stream. While it is null, links
     * are buffered in pendingDeepLinks and replayed in arrival order.
     */
    private var deepLinkSink: EventChannel.EventSink? = null
    private val pendingDeepLinks = mutableListOf<String>()
    /**
     * Same buffering scheme as deep links, for store referrers, flushed by flushBazaarReferrers
     * when Dart starts listening.
     */
    private var bazaarReferrerSink: EventChannel.EventSink? = null
    private val pendingBazaarReferrers = mutableListOf<String>()
    /**
     * Holds the latest avatar.enter payload while the bridge is not ready. A newer request
     * overwrites it, avatar.exit clears it, and bridge/ready replays it.
     */
    private var pendingAvatarEnterPayload: JSONObject? = null
    /**
     * Bound to the main looper, so commands with a future earliestDispatchAtMs run on the UI
     * thread, like those sent immediately.
     */
    private val nativeCommandHandler = Handler(Looper.getMainLooper())

    /**
     * Unity gets the shared player held by UnityHolder rather than one created for this activity.
     */
    override fun getUnityPlayerConnection(): UnityPlayerForActivityOrService = UnityHolder.require()

    /**
     * Decides whether the lifecycle callbacks below drive Unity fully or only report viewport-host
     * events.
     */
    private fun shouldForwardUnityLifecycle(): Boolean = UnityHolder.shouldForwardMainActivityUnityLifecycle(this)

    /**
     * Every channel is bound to this engine's messenger here, before Dart can call in. Each event
     * channel keeps at most one sink, and cancelling a stream sets that sink back to null.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The notification bridge is given the application context, not the activity.
        NativeNotificationBridge.attach(
            flutterEngine.dartExecutor.binaryMessenger,
            applicationContext,
        )
        
        // Register Avatar Platform View Factory
        flutterEngine
            .platformViewsController
            .registry
            .registerViewFactory(AVATAR_VIEW_TYPE, UnityPlatformViewFactory(this))

        // Unity → Flutter event bridge
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, GAME_EVENT_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                // Game protocol events from Unity reach Dart only while this sink is set;
                // GameEventBridge owns what happens to events sent while it is null.
                override fun onListen(args: Any?, sink: EventChannel.EventSink) {
                    GameEventBridge.setSink(sink)
                }
                override fun onCancel(args: Any?) {
                    GameEventBridge.setSink(null)
                }
            })

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, AVATAR_EVENT_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, sink: EventChannel.EventSink) {
                    AvatarEventBridge.setSink(sink)
                }
                override fun onCancel(args: Any?) {
                    AvatarEventBridge.setSink(null)
                }
            })

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, LIVE_INVITE_EVENT_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, sink: EventChannel.EventSink) {
                    LiveInviteEventBridge.setSink(sink)
                }
                override fun onCancel(args: Any?) {
                    LiveInviteEventBridge.setSink(null)
                }
            })

        // Links that arrived before Dart subscribed are flushed as soon as a listener attaches.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, DEEP_LINK_EVENT_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, sink: EventChannel.EventSink) {
                    deepLinkSink = sink
                    flushPendingDeepLinks()
                }
                override fun onCancel(args: Any?) {
                    deepLinkSink = null
                }
            })

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, BAZAAR_REFERRER_EVENT_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                // As with deep links, any referrer found before this listener attached is
                // delivered now.
                override fun onListen(args: Any?, sink: EventChannel.EventSink) {
                    bazaarReferrerSink = sink
                    flushBazaarReferrers()
                }
                override fun onCancel(args: Any?) {
                    bazaarReferrerSink = null
                }
            })

        // Haptic feedback for reply selection.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, HAPTICS_CHANNEL)
            .setMethodCallHandler(MethodCallRouter(this, 0))

        // Each method channel gets its own MethodCallRouter built from this activity and a
        // distinct integer; only that integer differs between the three handlers.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PERFORMANCE_METRICS_CHANNEL)
            .setMethodCallHandler(MethodCallRouter(this, 1))

        // Game launcher channel — calls GameActivity directly
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, GAME_CHANNEL)
            .setMethodCallHandler(MethodCallRouter(this, 2))
    }

    /**
     * Handles exitApp and every game.* and avatar.* method, replying exactly once per call through
     * success, error or notImplemented. The labelled run block gives each branch a target, so it
     * can return early right after replying.
     */
    private fun handleGameChannelCall(call: MethodCall, result: MethodChannel.Result) {
            run setMethodCallHandler@{
                // The GameActivity task is finished first, if an instance exists, and then this
                // activity's task. Both are removed from recents before the reply is sent.
                if (call.method == "exitApp") {
                    GameActivity.instance?.finishAndRemoveTask()
                    finishAndRemoveTask()
                    result.success(null)
                    return@setMethodCallHandler
                }
                // Missing arguments become empty strings, so the JSON always carries all seven
                // keys. The reply value is whatever GameActivity.showLiveInvite returns.
                if (call.method == "game.showLiveInvite") {
                    result.success(
                        GameActivity.showLiveInvite(
                            JSONObject()
                                .put("inviteId", call.argument<String>("inviteId") ?: "")
                                .put("experienceId", call.argument<String>("experienceId") ?: "")
                                .put("experienceName", call.argument<String>("experienceName") ?: "")
                                .put("senderName", call.argument<String>("senderName") ?: "")
                                .put("senderAvatarUrl", call.argument<String>("senderAvatarUrl") ?: "")
                                .put("senderGender", call.argument<String>("senderGender") ?: "")
                                .put("locale", call.argument<String>("locale") ?: ""),
                        ),
                    )
                    return@setMethodCallHandler
                }
                // Same pattern as the live invite, with four keys that each default to an empty
                // string.
                if (call.method == "game.showJoinedYou") {
                    result.success(
                        GameActivity.showJoinedYou(
                            JSONObject()
                                .put("displayName", call.argument<String>("displayName") ?: "")
                                .put("avatarUrl", call.argument<String>("avatarUrl") ?: "")
                                .put("gender", call.argument<String>("gender") ?: "")
                                .put("locale", call.argument<String>("locale") ?: ""),
                        ),
                    )
                    return@setMethodCallHandler
                }
                // The flags bring an existing GameActivity forward instead of stacking another
                // copy. If it is already on top, the new intent goes to its onNewIntent.
                if (call.method == "game.launch") {
                    val intent = Intent(this, GameActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    // String extras are copied as given, so an absent argument becomes a null
                    // extra. Boolean flags default to false when absent.
                    intent.putExtra("ENV", call.argument<String>("ENV"))
                    intent.putExtra("GAME_ID", call.argument<String>("GAME_ID"))
                    intent.putExtra("TOKEN", call.argument<String>("TOKEN"))
                    intent.putExtra("USERNAME", call.argument<String>("USERNAME"))
                    intent.putExtra("PLACE_ID", call.argument<String>("PLACE_ID"))
                    intent.putExtra("EXPERIENCE_NAME", call.argument<String>("EXPERIENCE_NAME"))
                    // Read as Serializable, so whatever value type Dart sends for IS_DEBUG is
                    // passed through unchanged.
                    intent.putExtra("IS_DEBUG", call.argument<java.io.Serializable>("IS_DEBUG"))
                    intent.putExtra("GAME_TITLE", call.argument<String>("GAME_TITLE"))
                    intent.putExtra("DEVELOPER_NAME", call.argument<String>("DEVELOPER_NAME"))
                    intent.putExtra("DEVELOPER_VERIFIED", call.argument<Boolean>("DEVELOPER_VERIFIED") ?: false)
                    intent.putExtra("LOGO_URL", call.argument<String>("LOGO_URL"))
                    intent.putExtra("BACKGROUND_URL", call.argument<String>("BACKGROUND_URL"))
                    intent.putExtra("LOGO_FILE", call.argument<String>("LOGO_FILE"))
                    intent.putExtra("BACKGROUND_FILE", call.argument<String>("BACKGROUND_FILE"))
                    intent.putExtra("LOCALE", call.argument<String>("LOCALE"))
                    intent.putExtra("IS_RTL", call.argument<Boolean>("IS_RTL") ?: false)
                    intent.putExtra("GAME_JOIN_API_URL", call.argument<String>("GAME_JOIN_API_URL"))
                    intent.putExtra("GAME_PROXY_HOST", call.argument<String>("GAME_PROXY_HOST"))
                    // A missing proxy port is sent as 0 rather than left out.
                    intent.putExtra("GAME_PROXY_TCP_PORT", call.argument<Int>("GAME_PROXY_TCP_PORT") ?: 0)
                    intent.putExtra("GAME_PROXY_UDP_PORT", call.argument<Int>("GAME_PROXY_UDP_PORT") ?: 0)
                    // DNS resolver overrides are forwarded only when the caller sets them.
                    if (call.hasArgument("GAME_PROXY_DNS_RESOLVER")) {
                        intent.putExtra("GAME_PROXY_DNS_RESOLVER",
                            call.argument<String>("GAME_PROXY_DNS_RESOLVER"))
                    }
                    if (call.hasArgument("GAME_PROXY_FALLBACK_DNS_RESOLVER")) {
                        intent.putExtra("GAME_PROXY_FALLBACK_DNS_RESOLVER",
                            call.argument<String>("GAME_PROXY_FALLBACK_DNS_RESOLVER"))
                    }
                    intent.putExtra("GAME_ASSET_BASE_URL", call.argument<String>("GAME_ASSET_BASE_URL"))
                    intent.putExtra("GAME_NO_TLS", call.argument<Boolean>("GAME_NO_TLS") ?: false)
                    intent.putExtra("PLATFORM_API_URL", call.argument<String>("PLATFORM_API_URL"))
                    intent.putExtra(
                        "GAME_FRESH_ROOM",
                        call.argument<Boolean>("GAME_FRESH_ROOM") ?: false,
                    )
                    intent.putExtra(
                        "GAME_STUDIO_RUNTIME",
                        call.argument<Boolean>("GAME_STUDIO_RUNTIME") ?: false,
                    )
                    intent.putExtra(
                        "GAME_FORWARD_SERVER_LUAU_CONSOLE",
                        call.argument<Boolean>("GAME_FORWARD_SERVER_LUAU_CONSOLE") ?: false,
                    )
                    // Read through Number so both Integer and Long values from the
                    // platform channel are accepted.
                    intent.putExtra(
                        "FOLLOW_USER_ID",
                        call.argument<Number>("FOLLOW_USER_ID")?.toLong() ?: 0L,
                    )
                    // startActivity only queues the launch, so this success reports that the
                    // launch was requested, not that the game started.
                    startActivity(intent)
                    result.success(null)

                } else if (call.method == "game.updateAuthToken") {
                    // A missing or empty token is a caller error, not a request to clear auth.
                    val token = call.argument<String>("TOKEN").orEmpty()
                    if (token.isEmpty()) {
                        result.error(
                            "MISSING_ACCESS_TOKEN",
                            "Cannot update game auth with an empty access token",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    // With no running GameActivity the token is dropped and the call still
                    // succeeds.
                    GameActivity.instance?.updateAuthToken(token)
                    result.success(null)
                } else if (call.method == "avatar.enter") {
                    // Unity is initialised for the avatar platform-view host and the bars are
                    // re-shown before any argument is checked. This setup therefore happens even
                    // when the call later fails on bad JSON.
                    UnityHolder.initialize(this, WindowHost.AVATAR_PLATFORM_VIEW)
                    forceApplyForegroundSystemBars()
                    UnityPlayer.currentActivity = this
                    // Absent arguments take defaults: env "stage", locale "en", both flags false,
                    // and an empty username, preset id and asset base URL.
                    val env = call.argument<String>("ENV") ?: "stage"
                    val username = call.argument<String>("USERNAME") ?: ""
                    val locale = call.argument<String>("LOCALE") ?: "en"
                    val isRTL = call.argument<Boolean>("IS_RTL") ?: false
                    val isDebug = call.argument<Boolean>("IS_DEBUG") ?: false
                    val initialPresetId = call.argument<String>("INITIAL_PRESET_ID") ?: ""
                    val assetBaseUrl = call.argument<String>("GAME_ASSET_BASE_URL").orEmpty()
                    val gameProxyDnsResolver = call.argument<String>("GAME_PROXY_DNS_RESOLVER")
                    val gameProxyFallbackDnsResolver = call.argument<String>("GAME_PROXY_FALLBACK_DNS_RESOLVER")
                    // Surrounding whitespace is trimmed and a blank value becomes null. The
                    // payload then gets no mode, source or raw block.
                    val rawAvatarV2Json = call.argument<String>("RAW_AVATAR_V2_JSON")
                        ?.trim()
                        ?.ifBlank { null }
                    // The source label is written into the payload only when raw avatar JSON is
                    // present.
                    val rawAvatarSource = call.argument<String>("RAW_AVATAR_SOURCE")
                        ?: "flutter-mock"
                    val payload = JSONObject()
                        .put("env", env)
                        .put("username", username)
                        .put("locale", locale)
                        .put("isRTL", isRTL)
                        .put("isDebug", isDebug)
                        .put("initialPresetId", initialPresetId)
                        .put("assetBaseUrl", assetBaseUrl)
                    // Resolver keys are left out of the payload rather than sent as null.
                    if (gameProxyDnsResolver != null) {
                        payload.put("gameProxyDnsResolver", gameProxyDnsResolver)
                    }
                    if (gameProxyFallbackDnsResolver != null) {
                        payload.put("gameProxyFallbackDnsResolver", gameProxyFallbackDnsResolver)
                    }
                    // Invalid JSON fails the call with AVATAR_INVALID_JSON before any deferral or
                    // dispatch. For example, RAW_AVATAR_V2_JSON = "{" ends the call here.
                    if (!rawAvatarV2Json.isNullOrBlank()) {
                        val rawJson = try {
                            JSONObject(rawAvatarV2Json)
                        } catch (error: Exception) {
                            result.error(
                                "AVATAR_INVALID_JSON",
                                "RAW_AVATAR_V2_JSON is invalid: ${error.message}",
                                null,
                            )
                            return@setMethodCallHandler
                        }
                        // Raw input switches the payload to mode "avatar" and nests the parsed
                        // JSON under raw.json, with kind "avatar-v2".
                        payload
                            .put("mode", "avatar")
                            .put("source", rawAvatarSource)
                            .put(
                                "raw",
                                JSONObject()
                                    .put("kind", "avatar-v2")
                                    .put("json", rawJson),
                            )
                    }
                    // Logs in debug builds only; the raw JSON itself is reduced to a byte count.
                    logAvatarEnterPayload("Received Flutter avatar.enter payload.", payload)
                    val runtimeFacade = UnityBridgeRuntime.current()
                    // Either the runtime's own protocolReady flag or UnityHolder's ready mark
                    // counts as ready; bridge/ready sets the latter.
                    val bridgeReady = runtimeFacade.owner.snapshot().protocolReady || UnityHolder.isUnityReady()
                    if (!bridgeReady) {
                        // Hold only the latest request and replay it once the
                        // bridge reports ready.
                        Log.w(TAG, "[avatar] bridge not ready — deferring avatar.enter until BRIDGE_READY")
                        // The copy goes through toString, so later changes to payload cannot reach
                        // the held request. Flutter gets success here even though nothing has been
                        // sent to Unity yet.
                        pendingAvatarEnterPayload = JSONObject(payload.toString())
                        result.success(null)
                        return@setMethodCallHandler
                    }

                    // beginAvatarEnter may refuse or accept with no commands. Either way the call
                    // still replies success after the warning, so Dart learns of the failure only
                    // from missing avatar events.
                    val commandResult = runtimeFacade.beginAvatarEnter(payload)
                    if (!commandResult.accepted || commandResult.commands.isEmpty()) {
                        // Surface a missing start command loudly.
                        Log.w(
                            TAG,
                            "[avatar] avatar.enter produced NO start command — Unity will not " +
                                "boot the avatar and avatar/ready will never arrive. " +
                                "decision=${commandResult.decision::class.simpleName}",
                        )
                    }
                    // Any commands the facade produced are sent; a command whose earliest dispatch
                    // time is still ahead is scheduled on nativeCommandHandler.
                    dispatchRuntimeCommands(
                        commandResult.commands.map { command -> command.command },
                        reason = "avatarEnter",
                    )
                    result.success(null)
                } else if (call.method == "avatar.applyPreset") {
                    // This and the following avatar methods point UnityPlayer.currentActivity at
                    // this activity before building commands.
                    UnityPlayer.currentActivity = this
                    val presetId = call.argument<String>("PRESET_ID").orEmpty()
                    // An empty or missing PRESET_ID is rejected before the runtime is consulted.
                    if (presetId.isEmpty()) {
                        result.error("AVATAR_INVALID_ARG", "PRESET_ID is required", null)
                        return@setMethodCallHandler
                    }
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val payload = JSONObject().put("presetId", presetId)
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/applyPreset",
                        payload,
                    )
                    // A null command (no active avatar session to target) and a failed immediate
                    // send both yield AVATAR_NOT_READY. A command scheduled for later counts as
                    // sent.
                    if (commandResult == null || !dispatchRuntimeCommands(listOf(commandResult), reason = "avatarSelect")) {
                        result.error("AVATAR_NOT_READY", "Avatar session is not ready", null)
                        return@setMethodCallHandler
                    }
                    result.success(null)
                } else if (call.method == "avatar.applyRaw") {
                    // Applies a raw avatar description in place on the active session.
                    UnityPlayer.currentActivity = this
                    val rawKind = call.argument<String>("RAW_KIND").orEmpty()
                    val rawJson = call.argument<String>("RAW_JSON").orEmpty()
                    val preview = call.argument<Boolean>("PREVIEW") ?: false
                    // Both RAW_KIND and RAW_JSON must be non-empty; PREVIEW defaults to false.
                    if (rawKind.isEmpty() || rawJson.isEmpty()) {
                        result.error("AVATAR_INVALID_ARG", "RAW_KIND and RAW_JSON are required", null)
                        return@setMethodCallHandler
                    }
                    // A parse failure becomes AVATAR_INVALID_ARG. The getOrElse block must return,
                    // because rawObject has to be a JSONObject afterwards.
                    val rawObject = runCatching { JSONObject(rawJson) }.getOrElse {
                        result.error("AVATAR_INVALID_ARG", "RAW_JSON is not valid JSON", null)
                        return@setMethodCallHandler
                    }
                    // Unlike avatar.enter, the kind comes from the caller rather than being fixed.
                    val payload = JSONObject()
                        .put("raw", JSONObject().put("kind", rawKind).put("json", rawObject))
                        .put("preview", preview)
                    // A blank REQUEST_ID is treated as absent.
                    val requestId = call.argument<String>("REQUEST_ID")
                        ?.takeIf { it.isNotBlank() }
                    if (requestId != null) payload.put("requestId", requestId)
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/applyDescription",
                        payload,
                    )
                    // Same readiness rule as applyPreset: a null command or a failed immediate
                    // send yields AVATAR_NOT_READY.
                    if (commandResult == null || !dispatchRuntimeCommands(listOf(commandResult), reason = "avatarApplyRaw")) {
                        result.error("AVATAR_NOT_READY", "Avatar session is not ready", null)
                        return@setMethodCallHandler
                    }
                    result.success(null)
                } else if (call.method == "avatar.tryOnItem") {
                    UnityPlayer.currentActivity = this
                    // IDs are read through Number, so Integer and Long both work. Missing, zero or
                    // negative IDs and a blank REQUEST_ID are rejected; for example, ASSET_ID 0
                    // fails.
                    val assetId = (call.argument<Number>("ASSET_ID"))?.toLong() ?: 0L
                    val assetTypeId = (call.argument<Number>("ASSET_TYPE_ID"))?.toInt() ?: 0
                    val requestId = call.argument<String>("REQUEST_ID").orEmpty()
                    if (assetId <= 0L || assetTypeId <= 0 || requestId.isBlank()) {
                        result.error("AVATAR_INVALID_ARG", "ASSET_ID, ASSET_TYPE_ID, and REQUEST_ID are required", null)
                        return@setMethodCallHandler
                    }
                    // Here the asset type is nested as an object with an id key, unlike
                    // tryOnBundle, where each asset carries it as a plain number.
                    val payload = JSONObject()
                        .put("id", assetId)
                        .put("assetType", JSONObject().put("id", assetTypeId))
                        .put("requestId", requestId)
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/tryOnItem",
                        payload,
                    )
                    if (commandResult == null || !dispatchRuntimeCommands(listOf(commandResult), reason = "avatarTryOnItem")) {
                        result.error("AVATAR_NOT_READY", "Avatar session is not ready", null)
                        return@setMethodCallHandler
                    }
                    result.success(null)
                } else if (call.method == "avatar.tryOnBundle") {
                    UnityPlayer.currentActivity = this
                    val bundleType = call.argument<String>("BUNDLE_TYPE").orEmpty()
                    val requestId = call.argument<String>("REQUEST_ID").orEmpty()
                    val assets = call.argument<List<Any?>>("ASSETS").orEmpty()
                    // Starts from the top-level checks; the loop below can only clear valid, never
                    // set it.
                    var valid = bundleType.isNotBlank() && requestId.isNotBlank() && assets.isNotEmpty()
                    val assetArray = JSONArray()
                    // Every entry is checked even after one fails. A non-map entry reads as IDs 0
                    // and so marks the request invalid. For [{assetId 5, assetTypeId 8}, {assetId
                    // 0, assetTypeId 8}], the first entry is added, the second clears valid, and
                    // the call errors.
                    assets.forEach { entry ->
                        val asset = entry as? Map<*, *>
                        val assetId = (asset?.get("assetId") as? Number)?.toLong() ?: 0L
                        val assetTypeId = (asset?.get("assetTypeId") as? Number)?.toInt() ?: 0
                        if (assetId <= 0L || assetTypeId <= 0) {
                            valid = false
                        } else {
                            assetArray.put(
                                JSONObject()
                                    .put("assetId", assetId)
                                    .put("assetType", assetTypeId),
                            )
                        }
                    }
                    if (!valid) {
                        result.error("AVATAR_INVALID_ARG", "BUNDLE_TYPE, non-empty ASSETS, and REQUEST_ID are required", null)
                        return@setMethodCallHandler
                    }
                    val payload = JSONObject()
                        .put("bundleType", bundleType)
                        .put("assets", assetArray)
                        .put("requestId", requestId)
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/tryOnBundle",
                        payload,
                    )
                    if (commandResult == null || !dispatchRuntimeCommands(listOf(commandResult), reason = "avatarTryOnBundle")) {
                        result.error("AVATAR_NOT_READY", "Avatar session is not ready", null)
                        return@setMethodCallHandler
                    }
                    result.success(null)
                } else if (call.method == "avatar.discard") {
                    // An empty payload is allowed; a blank REQUEST_ID is simply left out.
                    UnityPlayer.currentActivity = this
                    val payload = JSONObject()
                    call.argument<String>("REQUEST_ID")?.takeIf { it.isNotBlank() }?.let {
                        payload.put("requestId", it)
                    }
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/discard",
                        payload,
                    )
                    if (commandResult == null || !dispatchRuntimeCommands(listOf(commandResult), reason = "avatarDiscard")) {
                        result.error("AVATAR_NOT_READY", "Avatar session is not ready", null)
                        return@setMethodCallHandler
                    }
                    result.success(null)
                } else if (call.method == "avatar.rotate") {
                    UnityPlayer.currentActivity = this
                    // Best-effort: DEGREES defaults to 0.0, and the call succeeds whether or not a
                    // command was built or sent.
                    val degrees = (call.argument<Number>("DEGREES"))?.toDouble() ?: 0.0
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val payload = JSONObject().put("degrees", degrees)
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/rotate",
                        payload,
                    )
                    if (commandResult != null) {
                        dispatchRuntimeCommands(listOf(commandResult), reason = "avatarRotate")
                    }
                    result.success(null)
                } else if (call.method == "avatar.focus") {
                    UnityPlayer.currentActivity = this
                    // Best-effort like rotate; the region defaults to "full".
                    val region = call.argument<String>("REGION") ?: "full"
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val payload = JSONObject().put("region", region)
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/focus",
                        payload,
                    )
                    if (commandResult != null) {
                        dispatchRuntimeCommands(listOf(commandResult), reason = "avatarFocus")
                    }
                    result.success(null)
                } else if (call.method == "avatar.setFullscreenMode") {
                    UnityPlayer.currentActivity = this
                    // Best-effort; the mode defaults to "topHalf".
                    val mode = call.argument<String>("MODE") ?: "topHalf"
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val payload = JSONObject().put("mode", mode)
                    // Optional visible-fullscreen bounds, forwarded only when both are present.
                    val minY = call.argument<Number>("SCREEN_MIN_Y")
                    val maxY = call.argument<Number>("SCREEN_MAX_Y")
                    if (minY != null && maxY != null) {
                        payload.put("screenMinY", minY.toDouble())
                        payload.put("screenMaxY", maxY.toDouble())
                    }
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/setFullscreenMode",
                        payload,
                    )
                    if (commandResult != null) {
                        dispatchRuntimeCommands(listOf(commandResult), reason = "avatarSetFullscreenMode")
                    }
                    result.success(null)
                } else if (call.method == "avatar.setTab") {
                    UnityPlayer.currentActivity = this
                    // Best-effort; the tab kind defaults to "Marketplace".
                    val kind = call.argument<String>("KIND") ?: "Marketplace"
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val payload = JSONObject().put("kind", kind)
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/setTab",
                        payload,
                    )
                    if (commandResult != null) {
                        dispatchRuntimeCommands(listOf(commandResult), reason = "avatarSetTab")
                    }
                    result.success(null)
                } else if (call.method == "avatar.setView") {
                    UnityPlayer.currentActivity = this
                    // Best-effort; the view kind defaults to "Editor".
                    val kind = call.argument<String>("KIND") ?: "Editor"
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val payload = JSONObject().put("kind", kind)
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/setView",
                        payload,
                    )
                    if (commandResult != null) {
                        dispatchRuntimeCommands(listOf(commandResult), reason = "avatarSetView")
                    }
                    result.success(null)
                } else if (call.method == "avatar.captureHeadshot") {
                    UnityPlayer.currentActivity = this
                    // SIZE defaults to 512 and TYPE to "AvatarHeadShot". REQUEST_ID is stored as
                    // whatever type arrives; if it is null, org.json's put leaves the key out.
                    val size = call.argument<Number>("SIZE")?.toInt() ?: 512
                    val payload = JSONObject()
                        .put("size", size)
                        .put("type", call.argument<String>("TYPE") ?: "AvatarHeadShot")
                        .put("requestId", call.argument<Any>("REQUEST_ID"))
                    // Optional headshot-description JSON, forwarded verbatim; a blank value is ignored.
                    (call.argument<String>("DESCRIPTION"))?.takeIf { it.isNotBlank() }?.let {
                        // A DESCRIPTION that does not parse as a JSON object fails the call before
                        // any command is built.
                        try {
                            payload.put("description", JSONObject(it))
                        } catch (e: Exception) {
                            result.error("AVATAR_INVALID_ARG", "DESCRIPTION must be a valid JSON object: ${e.message}", null)
                            return@setMethodCallHandler
                        }
                    }
                    val runtimeFacade = UnityBridgeRuntime.current()
                    val commandResult = runtimeFacade.buildActiveAvatarCommand(
                        "avatar/captureHeadshot",
                        payload,
                    )
                    // Unlike the camera and view commands, a headshot reports AVATAR_NOT_READY
                    // when no command could be built or sent.
                    if (commandResult == null || !dispatchRuntimeCommands(listOf(commandResult), reason = "avatarCaptureHeadshot")) {
                        result.error("AVATAR_NOT_READY", "Avatar session is not ready", null)
                        return@setMethodCallHandler
                    }
                    result.success(null)
                } else if (call.method == "avatar.exit") {
                    UnityPlayer.currentActivity = this
                    // The deferred enter is dropped first, so a later bridge/ready cannot replay
                    // an avatar session after exit.
                    pendingAvatarEnterPayload = null
                    // Exit commands are dispatched without checking the outcome, and the call
                    // always succeeds.
                    val exitResult = UnityBridgeRuntime.current().beginAvatarExit("avatar.exit")
                    dispatchRuntimeCommands(
                        exitResult.commands.map { command -> command.command },
                        reason = "avatarExit",
                    )
                    result.success(null)
                } else if (call.method == "avatar.setKeyboardActive") {
                    // Only a real Boolean true counts; null, a string "true" or any other value
                    // means inactive.
                    val active = call.argument<Any>("ACTIVE") == java.lang.Boolean.TRUE
                    UnityHolder.setAvatarOverlayActive(this, active)
                    // Re-apply system-bar visibility after the overlay change.
                    forceApplyForegroundSystemBars()
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
    }

    /**
     * Registers as the Flutter host before anything else, so messages meant for the host have
     * somewhere to go.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UnityHostTransport.registerFlutterHost(this)
        // UnityBridgeRuntime.initialize runs on every create through this call, and a leftover
        // crash sentinel is reported.
        consumeBridgeCrashSentinel(reason = "MainActivity.onCreate")
        // When the notification lab takes the intent, everything after it is skipped, including
        // the referrer lookup for this creation.
        if (NotificationLabController.handleIntent(this, intent)) {
            return
        }
        NativeNotificationBridge.handleIntent(intent)
        emitDeepLink(intent)
        loadBazaarReferrer()
    }

    /**
     * currentActivity is set only when this activity owns Unity's lifecycle; otherwise Unity is
     * told only that its viewport host resumed. Portrait, visible bars and the high refresh rate
     * are reapplied on every resume.
     */
    override fun onResume() {
        super.onResume()
        if (shouldForwardUnityLifecycle()) {
            UnityPlayer.currentActivity = this
            UnityHolder.onResume(this)
        } else {
            UnityHolder.onViewportHostResume(this)
        }
        forcePortrait()
        forceApplyForegroundSystemBars()
        requestFlutterHighRefreshRate()
    }

    /**
     * Memory signals go to Unity only once UnityHolder reports it is initialised.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        if (UnityHolder.isInitialized) {
            UnityHolder.onLowMemory()
        }
    }

    /**
     * Configuration changes always reach UnityHolder, either as a full lifecycle event or as a
     * viewport-host event.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (shouldForwardUnityLifecycle()) {
            UnityHolder.onConfigurationChanged(this, newConfig)
        } else {
            UnityHolder.onViewportConfigurationChanged(this, newConfig)
        }
    }

    /**
     * Unregisters before super.onDestroy, while the activity is still intact.
     */
    override fun onDestroy() {
        UnityHostTransport.unregisterFlutterHost(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent)
        if (NotificationLabController.handleIntent(this, intent)) {
            return
        }
        NativeNotificationBridge.handleIntent(intent)
        emitDeepLink(intent)
        // Callers can ask for portrait by setting UNITY_FORCE_PORTRAIT on the intent. The request
        // still goes through the orientation override.
        if (intent.getBooleanExtra("UNITY_FORCE_PORTRAIT", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        // Passing 0 for both animations shows the activity without a transition.
        overridePendingTransition(0, 0)
    }

    /**
     * Unity's permission requests are queued on the shared player rather than sent through this
     * activity's own request flow.
     */
    override fun requestPermissions(permissionRequest: PermissionRequest) {
        UnityHolder.require().addPermissionRequest(permissionRequest)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (UnityHolder.isInitialized) {
            UnityHolder.onTrimMemory(level)
        }
    }

    /**
     * Pause, start and stop reach Unity only when this activity owns its lifecycle; in
     * viewport-host mode nothing is forwarded.
     */
    override fun onPause() {
        super.onPause()
        if (shouldForwardUnityLifecycle()) {
            UnityHolder.onPause(this)
        }
    }

    /**
     * Regaining focus reapplies portrait and visible system bars, whether or not focus is
     * forwarded to Unity.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (shouldForwardUnityLifecycle()) {
            UnityHolder.onWindowFocusChanged(this, hasFocus)
        }
        if (hasFocus) {
            forcePortrait()
            forceApplyForegroundSystemBars()
        }
    }

    override fun onStart() {
        super.onStart()
        if (shouldForwardUnityLifecycle()) {
            UnityHolder.onStart(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (shouldForwardUnityLifecycle()) {
            UnityHolder.onStop(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results reach Unity only if it is initialised; otherwise only the superclass
        // sees them.
        if (UnityHolder.isInitialized) {
            UnityHolder.permissionResponse(this, requestCode, permissions, grantResults)
        }
    }

    /**
     * Routes back to a known Flutter state only when this window lacks focus; with focus, nothing
     * is done.
     */
    private fun ensureFlutterStateVisible(reason: String) {
        if (hasWindowFocus()) {
            return
        }

        FlutterReturnRouter.routeToKnownFlutterState(this, reason)
    }

    private fun emitDeepLink(intent: Intent?) {
        // Only ACTION_VIEW intents with a non-blank data string count as deep links; a null intent
        // is ignored.
        if (intent?.action != Intent.ACTION_VIEW) return
        val link = intent.dataString?.takeIf { it.isNotBlank() } ?: return
        val sink = deepLinkSink
        // Links are not de-duplicated, so the same link delivered twice is emitted twice.
        if (sink == null) {
            pendingDeepLinks.add(link)
        } else {
            sink.success(link)
        }
    }

    private fun flushPendingDeepLinks() {
        val sink = deepLinkSink ?: return
        // Copies and clears the buffer before sending, so a link emitted during the loop is not
        // lost or replayed twice.
        val buffered = pendingDeepLinks.toList()
        pendingDeepLinks.clear()
        for (link in buffered) {
            sink.success(link)
        }
    }

    // Reads the store's install referrer through its bound service, or by broadcast when there is no
    // service to bind, off the main thread. A referrer is emitted on the main thread and consumed;
    // the client is closed either way.
    private fun loadBazaarReferrer() {
        // The client must be both a ReferrerSource and a ReferrerClient. The lookup runs on a new
        // background thread, so fetching never blocks the UI thread.
        fun <T> lookUp(client: T) where T : ReferrerSource, T : ReferrerClient {
            Thread {
                runCatching {
                    val bundle = client.fetchReferrer()
                    // The store's referrer library keeps the referrer string under "install_referrer".
                    val referrer = bundle?.getString("install_referrer")
                    if (!referrer.isNullOrEmpty()) {
                        runOnUiThread { emitBazaarReferrer(referrer) }
                        // Consumption happens only after a non-empty referrer was found, using its
                        // install-begin timestamp; Bundle.getLong returns 0 when that key is
                        // missing.
                        client.consume(bundle.getLong("install_begin_timestamp_milliseconds"))
                    }
                }.onFailure { Log.w(TAG, "Bazaar referrer lookup failed", it) }
                // Disconnect runs whether the lookup succeeded, found nothing or threw, and its
                // own failure is swallowed.
                runCatching { client.disconnect() }
            }.start()
        }
        // lateinit lets the callback lambda refer to the binding object that is being constructed.
        lateinit var binding: BazaarBindingReferrer
        binding = BazaarBindingReferrer(applicationContext) { lookUp(binding) }
        // When the referrer service cannot be bound, the broadcast-based client is tried instead,
        // with the Application as context.
        if (!binding.bindReferrerService()) {
            lookUp(BazaarBroadcastReferrer(application))
        }
    }

    /**
     * Called on the UI thread from the lookup. While no Dart listener exists, the referrer is
     * buffered rather than dropped.
     */
    fun emitBazaarReferrer(referrer: String) {
        val sink = bazaarReferrerSink
        if (sink == null) {
            pendingBazaarReferrers.add(referrer)
        } else {
            sink.success(referrer)
        }
    }

    private fun flushBazaarReferrers() {
        // Like the deep-link flush, it copies and clears the buffer before sending.
        val sink = bazaarReferrerSink ?: return
        val buffered = pendingBazaarReferrers.toList()
        pendingBazaarReferrers.clear()
        for (referrer in buffered) {
            sink.success(referrer)
        }
    }

    // Replays the deferred avatar.enter request once the bridge is ready.
    private fun dispatchPendingAvatarEnterIfReady(reason: String) {
        // Runs after bridge/ready. Nothing happens if no request is held or the bridge still
        // reports not ready.
        val pendingPayload = pendingAvatarEnterPayload ?: return
        val runtimeFacade = UnityBridgeRuntime.current()
        val bridgeReady = runtimeFacade.owner.snapshot().protocolReady || UnityHolder.isUnityReady()
        if (!bridgeReady) return
        // Cleared before dispatching, so a second bridge/ready cannot replay the same request
        // again.
        pendingAvatarEnterPayload = null
        logAvatarEnterPayload(
            "Dispatching pending avatar.enter payload. reason=$reason",
            pendingPayload,
        )
        // Replay from a defensive copy of the held payload.
        val replayPayload = JSONObject(pendingPayload.toString())
        // A refused replay or one with no commands is not reported back to Flutter, which already
        // received success when the request was deferred.
        val replayResult = runtimeFacade.beginAvatarEnter(replayPayload)
        dispatchRuntimeCommands(
            replayResult.commands.map { command -> command.command },
            reason = "avatarEnter:$reason",
        )
    }

    /**
     * Falls back to 60 Hz when there is no attached display or no mode is selected.
     */
    internal fun resolveFlutterTargetRefreshRate(): Float =
        resolveFlutterDisplayMode()?.refreshRate ?: 60f

    private fun resolveFlutterDisplayMode(): Display.Mode? {
        // A decor view not yet attached has no display, so no mode is chosen.
        val activeDisplay = window.decorView.display ?: return null
        val currentMode = activeDisplay.mode
        val supportedModes = activeDisplay.supportedModes
        // Candidates are built from the supported modes. The selector's pick is then mapped back
        // to a real Display.Mode by modeId, giving null if no mode has that id.
        return selectAdaptiveDisplayMode(
            currentMode.physicalWidth,
            currentMode.physicalHeight,
            supportedModes.map { mode ->
                DisplayModeCandidate(
                    mode.modeId,
                    mode.physicalWidth,
                    mode.physicalHeight,
                    mode.refreshRate,
                )
            },
            MAX_FLUTTER_REFRESH_RATE,
        )?.let { selected ->
            supportedModes.firstOrNull { mode -> mode.modeId == selected.modeId }
        }
    }

    /**
     * The vibrator comes from VibratorManager on API 31+ and from the older service lookup before
     * that.
     */
    private fun vibrateForReplySelection() {
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
        // Devices without a vibrator get no feedback and no error.
        if (!vibrator.hasVibrator()) return

        // API 29+ uses the predefined click effect; older devices get an 18 ms one-shot at default
        // amplitude.
        val effect =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            } else {
                VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE)
            }
        // On API 31+ the vibration is tagged as touch feedback through VibrationAttributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val attributes =
                VibrationAttributes
                    .Builder()
                    .setUsage(VibrationAttributes.USAGE_TOUCH)
                    .build()
            vibrator.vibrate(effect, attributes)
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(effect)
        }
    }

    /**
     * Requests portrait only if needed, then always posts a follow-up task onto the decor view's
     * message queue.
     */
    private fun forcePortrait() {
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        window.decorView.post(MainActivityTask(this, 0))
    }

    /**
     * Clears FLAG_FULLSCREEN if set, then shows the status and navigation bars.
     */
    @Suppress("DEPRECATION")
    private fun showSystemBars() {
        // Clear the fullscreen flag.
        if (window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Skips the insets work when the bars already count as shown.
            if (systemBarsAlreadyShown()) return
            // Content is laid out edge-to-edge, behind the bars, rather than inset by them.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                // Transient-by-swipe behaviour: bars revealed by a swipe hide again on their own.
                systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                show(WindowInsets.Type.systemBars())
            }
        } else {
            // Before API 30 the deprecated flags are reset, and visibility 0 clears every legacy
            // system-UI flag.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility = 0
        }
    }

    private fun forceShowSystemBars() {
        showSystemBars()
    }

    /**
     * Returns true only when the swipe-transient behaviour is not set and both status and
     * navigation bars are visible. A missing controller or missing insets count as not shown.
     */
    @Suppress("DEPRECATION")
    private fun systemBarsAlreadyShown(): Boolean {
        val controller = window.insetsController ?: return false
        if (controller.systemBarsBehavior == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE) {
            return false
        }
        val insets = window.decorView.rootWindowInsets ?: return false
        return insets.isVisible(WindowInsets.Type.statusBars()) &&
            insets.isVisible(WindowInsets.Type.navigationBars())
    }

    private fun applyForegroundSystemBars() {
        showSystemBars()
    }

    private fun forceApplyForegroundSystemBars() {
        forceShowSystemBars()
    }

    /**
     * Calls super directly, so the override below is not entered again.
     */
    private fun delegateRequestedOrientation(requestedOrientation: Int) {
        super.setRequestedOrientation(requestedOrientation)
    }

    // Orientation changes go through UnityHolder, which applies them via delegateRequestedOrientation.
    override fun setRequestedOrientation(requestedOrientation: Int) {
        // The previous value is read before anything changes, so UnityHolder receives both old and
        // new orientations. It applies the new one through delegateRequestedOrientation.
        val previousRequestedOrientation = getRequestedOrientation()
        UnityHolder.applyAvatarRequestedOrientationChange(
            this,
            previousRequestedOrientation,
            requestedOrientation,
            "MainActivity.setRequestedOrientation",
            ::delegateRequestedOrientation,
        )
    }

    /**
     * Posts the work onto the decor view, so it runs after pending view work on the UI thread.
     */
    internal fun requestFlutterHighRefreshRate() {
        window.decorView.post(MainActivityTask(this, 1))
    }

    private fun applyFlutterHighRefreshRate() {
        run post@{
            // Without a selectable display mode nothing is changed.
            val mode = resolveFlutterDisplayMode() ?: return@post
            val refreshRate = mode.refreshRate
            val attributes = window.attributes
            // Window attributes are rewritten only when the mode id differs or the rate differs by
            // more than 0.5 Hz. For example, a preferred 119.9 against 120 leaves them alone,
            // while 90 against 120 updates them.
            if (attributes.preferredDisplayModeId != mode.modeId ||
                abs(attributes.preferredRefreshRate - refreshRate) > 0.5f
            ) {
                attributes.preferredDisplayModeId = mode.modeId
                attributes.preferredRefreshRate = refreshRate
                window.attributes = attributes
            }
            // The rest tunes the Flutter view itself and stops if it is not found.
            val flutterView = findViewById<FlutterView>(FlutterActivity.FLUTTER_VIEW_ID) ?: return@post
            // The view-level frame-rate request exists from API 35.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                flutterView.setRequestedFrameRate(refreshRate)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Takes the first FlutterSurfaceView child. When Flutter renders through another
                // view type, none is found and the surface step is skipped.
                val flutterSurfaceView = (0 until flutterView.childCount)
                    .map { index -> flutterView.getChildAt(index) }
                    .filterIsInstance<FlutterSurfaceView>()
                    .firstOrNull()
                val surface = flutterSurfaceView?.holder?.surface
                // Frame-rate hints are given only to a surface that is still valid.
                if (surface != null && surface.isValid) {
                    // Frame-rate compatibility: 2 from API 36, otherwise the default (0).
                    val compatibility = if (Build.VERSION.SDK_INT >= 36) 2 else 0
                    // API 31 added the change strategy; ALWAYS lets the switch happen even if it
                    // is not seamless.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        surface.setFrameRate(refreshRate, compatibility, Surface.CHANGE_FRAME_RATE_ALWAYS)
                    } else {
                        surface.setFrameRate(refreshRate, compatibility)
                    }
                }
            }
        }
    }

    private fun logAvatarEnterPayload(
        prefix: String,
        payload: JSONObject,
    ) {
        val raw = payload.optJSONObject("raw")
        val rawJson = raw?.optJSONObject("json")
        // The size is the UTF-8 length of the raw JSON, or 0 when none is present; for example,
        // {"a":1} counts as 7 bytes.
        val payloadBytes = rawJson?.toString()?.toByteArray(Charsets.UTF_8)?.size ?: 0
        val diagnostic =
            "$prefix env=${payload.optString("env")} username=${payload.optString("username")} " +
                "locale=${payload.optString("locale")} isRtl=${payload.optBoolean("isRTL")} " +
                "isDebug=${payload.optBoolean("isDebug")} assetBaseUrl=${payload.optString("assetBaseUrl")} " +
                "hasGameProxyDnsResolver=${payload.has("gameProxyDnsResolver")} " +
                "hasGameProxyFallbackDnsResolver=${payload.has("gameProxyFallbackDnsResolver")} " +
                "mode=${payload.optString("mode")} " +
                "source=${payload.optString("source")} " +
                "rawKind=${raw?.optString("kind")} payloadBytes=$payloadBytes"
        // The diagnostic line, which includes the username, is written only in debug builds.
        if (BuildConfig.DEBUG) {
          Log.d(TAG, diagnostic)
        }
    }

    private fun logAvatarUnityCommand(command: UnityRuntimeCommand, reason: String) {
        // Only avatar/enter commands are logged, using the same format as incoming enter requests
        // plus session, command id and generation.
        if (command.type != "avatar/enter") return
        logAvatarEnterPayload(
            "Sending Unity avatar.enter command. reason=$reason " +
                "session=${command.sessionId} command=${command.commandId} generation=${command.generation}",
            command.payload,
        )
    }

    private fun dispatchRuntimeCommands(
        commands: List<UnityRuntimeCommand>,
        reason: String,
    ): Boolean {
        // An empty list is reported as not sent, which callers turn into AVATAR_NOT_READY.
        if (commands.isEmpty()) return false
        var allSent = true
        commands.forEach { runtimeCommand ->
            val remainingDelayMs = runtimeCommand.earliestDispatchAtMs - SystemClock.elapsedRealtime()
            if (remainingDelayMs > 0L) {
                // If a command is due 250 ms from now, it is posted 250 ms later. The delayed
                // task's outcome is not reflected in this method's return value.
                nativeCommandHandler.postDelayed(
                    DispatchTask(this, 12, runtimeCommand, "$reason:delayed"),
                    remainingDelayMs,
                )
            } else if (!sendRuntimeCommandNow(runtimeCommand, reason)) {
                allSent = false
            }
        }
        // True when every command was either scheduled or sent at once; one failed immediate send
        // makes it false.
        return allSent
    }

    private fun sendRuntimeCommandNow(
        runtimeCommand: UnityRuntimeCommand,
        reason: String,
    ): Boolean {
        logAvatarUnityCommand(runtimeCommand, reason)
        // Every command goes through the current runtime facade, which reports whether it was sent
        // and why not.
        val result = UnityBridgeRuntime.current().sendNativeUnityCommand(runtimeCommand)
        if (!result.sent) {
            Log.w(
                TAG,
                "Unity command send failed. reason=$reason type=${runtimeCommand.type} " +
                    "failure=${result.reason} error=${result.errorMessage}",
            )
        } else {
            // Only commands that were actually sent are handed to the timeout dispatcher.
            UnityRuntimeTimeoutDispatcher.onCommandDispatched(runtimeCommand, reason)
        }
        return result.sent
    }

    private fun handleUnityMessage(message: String) {
        // Anything the protocol path declines is logged as rejected, and portrait plus visible
        // bars are reapplied.
        if (handleProtocolMessageFromUnity(message)) return
        Log.w(TAG, "Rejected retired Unity bridge message in MainActivity: $message")
        forcePortrait()
        forceShowSystemBars()
    }

    override fun onMessageFromUnity(message: String) {
        // Handling moves to the UI thread, whatever thread delivers the message.
        runOnUiThread { handleUnityMessage(message) }
    }

    private fun handleProtocolMessageFromUnity(message: String): Boolean {
        // Parsed envelopes are consumed here. Of the parse failures, only unsupportedVersion is
        // consumed; every other failure returns false.
        when (val parsed = BridgeEnvelope.parse(message)) {
            is BridgeEnvelopeParseResult.Success -> {
                // A game/stopped event is handed to GameActivity first; if it takes it, stop here.
                if (parsed.envelope.type == "game/stopped" &&
                    GameActivity.forwardProtocolEvent(message)
                ) {
                    return true
                }
                // The runtime sees the raw message before any type-specific handling and returns
                // an acceptance flag, a decision and follow-up commands.
                val dispatch = UnityBridgeRuntime.current().dispatchRawUnityEvent(message)
                // A rejected event is logged and swallowed; an avatar event rejected this way
                // never reaches Flutter.
                if (!dispatch.accepted) {
                    Log.w(
                        TAG,
                        "Rejected Unity protocol event in MainActivity. type=${parsed.envelope.type} " +
                            "reason=${dispatch.reason}",
                    )
                    if (parsed.envelope.type.startsWith("avatar/")) {
                        Log.w(
                            TAG,
                            "[avatar] REJECTED Unity avatar event type=${parsed.envelope.type} " +
                                "reason=${dispatch.reason} — not forwarded to Flutter",
                        )
                    }
                    return true
                }
                (dispatch.runtimeDecision as? UnityRuntimeDecision.RuntimeFailed)?.let { failure ->
                    sendRuntimeFailureEvent(failure)
                    // A RuntimeFailed decision is reported as unity/runtimeFailed and ends
                    // handling, so its commands and the type-specific forwarding are skipped.
                    return true
                }
                // Follow-up commands from the runtime go out before the event is forwarded to
                // Flutter.
                dispatchRuntimeCommands(dispatch.commands, reason = "unityEvent:${parsed.envelope.type}")
                when (parsed.envelope.type) {
                    "bridge/ready" -> {
                        // Marking Unity ready first makes the readiness check in
                        // dispatchPendingAvatarEnterIfReady pass, so a deferred avatar.enter is
                        // replayed right after Flutter hears of bridge/ready.
                        UnityHolder.markUnityReady()
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        dispatchPendingAvatarEnterIfReady(reason = "bridgeReady")
                        return true
                    }
                    "bridge/error" -> {
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        return true
                    }
                    "unity/ready" -> {
                        // Flutter is told first, then the bridge hello command from the runtime is
                        // sent back to Unity.
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        dispatchRuntimeCommands(
                            commands = listOf(UnityBridgeRuntime.current().buildBridgeHelloCommand()),
                            reason = "unityReadyHandshake",
                        )
                        return true
                    }
                    "unity/runtimeFailed" -> {
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        return true
                    }
                    "game/loaded" -> {
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        return true
                    }
                    "game/connectFailed" -> {
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        return true
                    }
                    "game/error" -> {
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        return true
                    }
                    "game/loadingStage" -> {
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        return true
                    }
                    // Forward the permitted cancel window to Flutter.
                    "game/abortAllowed" -> {
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        return true
                    }
                    "game/stopRequested" -> {
                        // Not forwarded to Flutter; it only starts the cleanup timeout, which
                        // game/stopped or avatar/destroyed later acknowledge.
                        UnityRuntimeTimeoutDispatcher.scheduleCleanupTimeout(
                            "mainUnityStopRequested",
                        )
                        return true
                    }
                    "game/stopped" -> {
                        // The stop is acknowledged before forwarding, then Flutter is routed to a
                        // known state if this window lacks focus.
                        UnityRuntimeTimeoutDispatcher.onStopAcknowledged("mainGameStopped")
                        GameEventBridge.sendProtocolEvent(parsed.envelope)
                        ensureFlutterStateVisible(reason = "unity_stopped_main")
                        return true
                    }
                    "avatar/capabilities",
                    "avatar/ready",
                    "avatar/applied",
                    "avatar/headshotCaptured",
                    "avatar/description",
                    "avatar/revealAllowed",
                    "avatar/rebuildStarted",
                    "avatar/rebuildFinished",
                    "avatar/destroyed",
                    "avatar/tabChanged",
                    "avatar/viewChanged",
                    "avatar/error",
                    -> {
                        // avatar/destroyed also acknowledges a pending stop timeout.
                        if (parsed.envelope.type == "avatar/destroyed") {
                            UnityRuntimeTimeoutDispatcher.onStopAcknowledged("mainAvatarDestroyed")
                        }
                        if (
                            parsed.envelope.type == "avatar/ready" ||
                            parsed.envelope.type == "avatar/revealAllowed"
                        ) {
                            // avatar/ready and avatar/revealAllowed both hide the cover over the
                            // Unity view.
                            UnityHolder.hideCover()
                        }
                        // Every listed avatar event goes to Flutter on the avatar channel, not the
                        // game channel.
                        AvatarEventBridge.sendProtocolEvent(parsed.envelope)
                        return true
                    }
                }
                // Accepted types not listed above are consumed: their commands were dispatched,
                // but Flutter gets no event.
                return true
            }
            is BridgeEnvelopeParseResult.Failure -> {
                if (parsed.code == "unsupportedVersion") {
                    // A protocol version mismatch marks the runtime failed and sends Flutter the
                    // same unity/runtimeFailed event shape that sendRuntimeFailureEvent uses.
                    UnityBridgeRuntime.current().owner.markRuntimeFailed(
                        "protocolMismatch",
                        parsed.message,
                    )
                    GameEventBridge.sendTypedEvent(
                        "unity/runtimeFailed",
                        "runtime",
                        mapOf(
                            "code" to "protocolMismatch",
                            "message" to parsed.message,
                        ),
                    )
                    return true
                }
                // Other parse failures return false, so handleUnityMessage logs the message as
                // rejected.
                return false
            }
            else -> return false
        }
    }

    /**
     * Reports the failure code and message under type unity/runtimeFailed with scope runtime.
     */
    private fun sendRuntimeFailureEvent(failure: UnityRuntimeDecision.RuntimeFailed) {
        GameEventBridge.sendTypedEvent(
            "unity/runtimeFailed",
            "runtime",
            mapOf(
                "code" to failure.code,
                "message" to failure.message,
            ),
        )
    }

    private fun consumeBridgeCrashSentinel(reason: String) {
        // Initialises the bridge runtime with this activity, then takes any crash sentinel left
        // over from an earlier Unity session.
        val facade = UnityBridgeRuntime.initialize(this)
        val sentinel = facade.consumeStaleCrashSentinel() ?: return
        Log.w(TAG, "Recovered stale Unity sentinel before attach. reason=$reason sentinel=$sentinel")
        // The recovery event carries the sentinel's session id, mode wire name, lease-state name
        // and reason as a plain map.
        GameEventBridge.sendEvent(
            mapOf(
                "type" to "unity/crashRecovered",
                "sessionId" to sentinel.sessionId.value,
                "payload" to mapOf(
                    "mode" to sentinel.mode.wireName,
                    "leaseState" to sentinel.leaseState.name,
                    "reason" to sentinel.reason,
                ),
            ),
        )
    }
}
