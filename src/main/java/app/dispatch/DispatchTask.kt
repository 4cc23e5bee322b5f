/*
 * Runs one deferred action, picked by taskKind, on its three untyped arguments. Each action casts
 * those arguments to the types it expects. The primary constructor takes the arguments in the
 * order first, kind, second, third. The secondary constructors fix kind 1 or 3 for surface
 * processing and kind 16 for event scheduling. The actions share no state except callback, which
 * only kind 16 reads. Kinds 0 to 27 each have their own branch, and any other value falls to the
 * last branch; casts are not checked against the kind, so a mismatched pairing fails with
 * ClassCastException inside run.
 */
package app.dispatch

import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.camera.camera2.internal.g0_2
import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.x_2
import androidx.fragment.app.D0_2
import androidx.fragment.app.r0_2
import androidx.lifecycle.W_2

import analytics.AnalyticsClient
import callbacks.ScheduleCallback
import com.talretix.player.GameActivity
import com.talretix.player.MainActivity
import com.talretix.player.UnityHolder
import com.talretix.player.bridge.UnityRuntimeCommand
import com.talretix.player.bridge.WindowHost
import com.google.android.gms.internal.mlkit_vision_common.A4
import com.google.android.gms.internal.mlkit_vision_common.M_2
import com.google.android.gms.internal.mlkit_vision_common.r_2
import com.google.android.gms.internal.mlkit_vision_common.z4
import com.posthog.internal.Z
import com.posthog.internal.l0_2
import com.posthog.internal.replay.RRPluginEvent
import com.posthog.internal.replay.RRUtilsKt
import emoji.FontMetadataLoader
import emoji.LoadCallback
import emoji.MetadataLoader
import events.EventContext
import events.EventRecord

import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import io.sentry.L2_2
import io.sentry.Scope
import io.sentry.ndk.NativeScope
import logcat.LogcatParser
import logcat.LogcatReader
import logcat.ViewListeners
import processing.DualSurfaceProcessor
import replay.AnalyticsTracker
import runnables.IndexedTask
import scheduling.EventScheduler
import storage.EventStore
import support.EmojiFontLoader
import support.Wrappers
import tasks.TaskSignal
import transport.DefaultBackend

import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.Objects
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Logger

/**
 * Runnable that carries up to three arguments and runs the deferred task selected by [taskKind].
 */
class DispatchTask(
    @JvmField val firstArg: Any?,
    @JvmField val taskKind: Int,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
) : Runnable {

    /**
     * Fixes kind 1, so run gives the request to this processor's renderer and reports the outcome
     * to the completer.
     */
    constructor(processor: SurfaceProcessor?, request: x_2?, completer: androidx.concurrent.futures.h_2?) :
        this(processor, 1, request, completer)

    /**
     * Fixes kind 3, the same flow as kind 1 but for a DualSurfaceProcessor.
     */
    constructor(processor: DualSurfaceProcessor?, request: x_2?, completer: androidx.concurrent.futures.h_2?) :
        this(processor, 3, request, completer)

    // Set only by the kind 16 constructor, and told the outcome of scheduling.
    private var callback: ScheduleCallback? = null

    /**
     * The event goes into thirdArg and the callback into its own field, because the primary
     * constructor has only three argument slots.
     */
    constructor(scheduler: EventScheduler?, context: EventContext?, callback: ScheduleCallback?, event: EventRecord?) :
        this(scheduler, 16, context, event) {
        this.callback = callback
    }

    /**
     * Each branch trusts that its constructor supplied the right types; nothing is checked before
     * casting.
     */
    override fun run() {
    when (taskKind) {
        0 -> {
                // Kind 0 runs exactly one of the two runnables: secondArg if the processor is
                // already released, otherwise thirdArg.
                if ((firstArg as SurfaceProcessor).released) {
                    (secondArg as Runnable).run()
                    return
                }
                (thirdArg as Runnable).run()
        }
        1 -> {
                val request = secondArg as x_2
                val completer = thirdArg as androidx.concurrent.futures.h_2
                val processor = firstArg as SurfaceProcessor
                try {
                    // Only a RuntimeException is handed to the completer's b; any other Throwable
                    // escapes run and the completer hears nothing.
                    processor.renderer.process(request)
                    completer.a(null)
                } catch (e1: RuntimeException) {
                    completer.b(e1)
                }
        }
        2 -> (firstArg as com.google.common.reflect.x_2).h(secondArg as EntrySource, thirdArg as Map.Entry<*, *>)
        3 -> {
                val request = secondArg as x_2
                val completer = thirdArg as androidx.concurrent.futures.h_2
                val processor = firstArg as DualSurfaceProcessor
                try {
                    processor.renderer.process(request)
                    completer.a(null)
                } catch (e1: RuntimeException) {
                    completer.b(e1)
                }
        }
        4 -> {
                if ((firstArg as DualSurfaceProcessor).released) {
                    (secondArg as Runnable).run()
                    return
                }
                (thirdArg as Runnable).run()
        }
        // Kind 5 forwards onSurfacePrepared with the session and surface taken from the other two
        // arguments.
        5 -> (firstArg as androidx.camera.camera2.internal.compat.e_2).a.onSurfacePrepared(secondArg as CameraCaptureSession, thirdArg as Surface)
        6 -> {
                val error = firstArg as CameraUnavailableException?
                val callback = secondArg as androidx.camera.core.impl.a_2
                // Kind 6 gives priority to a non-null error, and the list in thirdArg is then
                // ignored; with a null error the list, possibly null, is passed on instead.
                if (error != null) {
                    callback.b.u(error)
                } else {
                    callback.b.v(thirdArg as List<*>?)
                }
        }
        7 -> {
                val cameras = firstArg as ArrayList<*>
                val observer = secondArg as W_2
                val cameraId = thirdArg as String?
                try {
                    // Kind 7 looks for the first camera whose d() equals cameraId and detaches the
                    // observer from its o(); no match, a null o(), or an IllegalArgumentException
                    // during the search leaves every observer in place.
                    val match = cameras.firstOrNull { (it as androidx.camera.core.impl.x_2).d() == cameraId } as androidx.camera.core.impl.x_2?
                    if (match != null) {
                        val observable = match.o()
                        if (observable != null) observable.removeObserver(observer)
                    }
                } catch (e: IllegalArgumentException) {
                }
        }
        8 -> {
                val container = firstArg as ViewGroup
                val operation = thirdArg as androidx.fragment.app.e_2
                // The container's pending transition for the view is ended before the operation is
                // handed on, so a view held back for its exit transition can be detached first.
                container.endViewTransition(secondArg as View)
                operation.c.a.c(operation)
        }
        9 -> {
                val controller = thirdArg as androidx.fragment.app.n
                val inFragment = (firstArg as D0_2).c
                val outFragment = (secondArg as D0_2).c
                val impl = r0_2.a
                if (controller.o) {
                    outFragment.enterTransitionCallback
                    return
                }
                inFragment.enterTransitionCallback
        }
        // Kinds 10 to 13 forward to static helpers on the activity classes, passing the instance
        // as the first parameter.
        10 -> GameActivity.sendRuntimeCommandNow(firstArg as GameActivity, secondArg as UnityRuntimeCommand, thirdArg as String)
        11 -> GameActivity.applyRuntimeTimeoutFailure(firstArg as GameActivity, secondArg as String, thirdArg as String)
        12 -> MainActivity.sendRuntimeCommandNow(firstArg as MainActivity, secondArg as UnityRuntimeCommand, thirdArg as String)
        13 -> UnityHolder.runScheduledInputFocusRestore(firstArg as Activity, secondArg as FrameLayout, thirdArg as WindowHost)
        14 -> {
                val intent = secondArg as Intent
                val signal = thirdArg as TaskSignal
                val service = firstArg as com.google.firebase.messaging.g
                try {
                    // The signal is completed in finally, so anything waiting on it is released
                    // even when handleIntent throws.
                    service.handleIntent(intent)
                } finally {
                    signal.complete(null)
                }
        }
        // Kind 15 passes the two strings plus the fixed platform tag "android".
        15 -> (firstArg as Z).g(secondArg as String, thirdArg as String, "android")
        16 -> {
                val context = secondArg as EventContext
                val backendName = context.backendName
                val event = thirdArg as EventRecord
                val scheduler = firstArg as EventScheduler
                val logger: Logger = EventScheduler.logger
                try {
                    // A missing backend is logged and the event is dropped without storing. Any
                    // other failure in prepare or storing is logged here rather than escaping the
                    // executor thread. The callback is told of each failure, and of success as null.
                    val backend = scheduler.backendRegistry.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '" + backendName + "' is not registered"
                        logger.warning(message)
                        callback?.onSchedule(IllegalArgumentException(message))
                        return
                    }
                    // The backend prepares the event outside the store's critical section, so only
                    // the storing step (IndexedTask kind 4) runs under runCritical.
                    val prepared = (backend as DefaultBackend).prepare(event)
                    val guard = scheduler.guard
                    val task = IndexedTask(scheduler, 4, context, prepared)
                    (guard as EventStore).runCritical(task)
                    // Success is reported only after runCritical returns without throwing.
                    callback?.onSchedule(null)
                } catch (e: Exception) {
                    logger.warning("Error scheduling event " + e.message)
                    callback?.onSchedule(e)
                }
        }
        17 -> FlutterFirebaseCorePlugin.n(firstArg as FlutterFirebaseCorePlugin, secondArg as com.google.firebase.f_2, thirdArg as TaskSignal)
        18 -> FlutterFirebaseMessagingPlugin.p(firstArg as FlutterFirebaseMessagingPlugin, secondArg as Map<*, *>, thirdArg as TaskSignal)
        19 -> WebViewClientProxyApi.WebViewClientImpl.e(firstArg as WebViewClientProxyApi.WebViewClientImpl, secondArg as WebView, thirdArg as WebResourceRequest)
        20 -> WebViewClientProxyApi.WebViewClientImpl.s(firstArg as WebViewClientProxyApi.WebViewClientImpl, secondArg as WebView, thirdArg as ClientCertRequest)
        // Kind 21 ignores firstArg; only the bytes and the string reach the static native call.
        21 -> NativeScope.nativeAddAttachmentBytes(secondArg as ByteArray, thirdArg as String)
        22 -> {
                val cache = firstArg as io.sentry.cache.h_2
                val traceContext = secondArg as L2_2?
                if (traceContext == null) {
                    val propagationContext = (thirdArg as Scope).propagationContext
                    val created = L2_2(propagationContext.a, propagationContext.b, "default", null)
                    created.i = "auto"
                    cache.m("trace.json", created)
                } else {
                    cache.m("trace.json", traceContext)
                }
        }
        23 -> {
                val callback = secondArg as A4
                val executor = thirdArg as ThreadPoolExecutor
                val loader = firstArg as EmojiFontLoader
                try {
                    // Kind 23 turns a null config into an exception, so the missing-provider case
                    // goes through the same catch as any other failure.
                    val config = z4.a(loader.fontSource) ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val fontLoader = config.metadataLoader as FontMetadataLoader
                    // The executor is stored under fontLoader.lock before load is called, so the
                    // loader already holds it when loading begins.
                    synchronized(fontLoader.lock) {
                        fontLoader.executor = executor
                    }
                    (config.metadataLoader as MetadataLoader).load(LoadCallback(callback, executor))
                } catch (e: Throwable) {
                    // Any failure, including a missing provider, goes to the callback, and the
                    // executor is shut down so it takes no further tasks.
                    callback.a(e)
                    executor.shutdown()
                }
        }
        24 -> {
                val tracker = firstArg as AnalyticsTracker
                val flags = secondArg as l0_2?
                val name = thirdArg as String
                // Kind 24 checks three conditions: replay disabled, null flags or F false, and
                // l(name) false. Each of them only stops a tracker that is running. When all
                // checks pass, an active tracker is stopped and then started with false. For
                // example, with replay enabled, F true and l("Home") false, a running tracker
                // stops and stays stopped.
                if (!tracker.config.replayEnabled) {
                    if (tracker.isActive) {
                        tracker.stop()
                    }
                } else if (flags == null || !flags.F) {
                    if (tracker.isActive) {
                        tracker.stop()
                    }
                } else if (!flags.l(name)) {
                    if (tracker.isActive) {
                        tracker.stop()
                    }
                } else {
                    if (tracker.isActive) {
                        tracker.stop()
                    }
                    tracker.start(false)
                }
        }
        25 -> {
                val tracker = firstArg as AnalyticsTracker
                val view = secondArg as View
                val window = thirdArg as Window
                try {
                    // Weak references let the view and window be collected while the snapshot
                    // runs; any failure is logged, not thrown.
                    AnalyticsTracker.generateSnapshot(tracker, WeakReference(view), WeakReference(window))
                } catch (e1: Throwable) {
                    M_2.j("Session Replay generateSnapshot failed: ", e1, '.', tracker.config.logger)
                }
        }
        26 -> {
                val view = firstArg as View
                // Kind 26 detaches the listeners only while r_2.b(view) holds and the view is
                // attached; otherwise it does nothing.
                if (r_2.b(view) && view.isAttachedToWindow()) {
                    // If fetching the observer throws, the failure is logged and the task ends
                    // with both listeners still registered.
                    val viewTreeObserver: ViewTreeObserver? = try {
                        view.getViewTreeObserver()
                    } catch (e2: Throwable) {
                        M_2.j("Removing the viewTreeObserver failed: ", e2, '.', (thirdArg as AnalyticsTracker).config.logger)
                        return
                    }
                    val listeners = secondArg as ViewListeners
                    try {
                        // The draw listener is removed first; since both removals share one catch,
                        // an error here leaves the layout listener attached.
                        if (viewTreeObserver != null) viewTreeObserver.removeOnDrawListener(listeners.drawListener)
                        val layoutListener = listeners.layoutListener
                        val currentObserver: ViewTreeObserver? = view.getViewTreeObserver()
                        if (currentObserver != null) {
                            currentObserver.removeOnGlobalLayoutListener(layoutListener)
                        }
                    } catch (e: Throwable) {
                        M_2.j("Removing the viewTreeObserver failed: ", e, '.', (thirdArg as AnalyticsTracker).config.logger)
                    }
                }
        }
        27 -> {
                // Reads logcat output line by line and forwards it as replay console events.
                val command = firstArg as ArrayList<*>
                val logcat = secondArg as LogcatReader
                val client = thirdArg as AnalyticsClient
                val process: Process = try {
                    // If the command cannot be started, the task returns quietly without capturing
                    // anything.
                    Runtime.getRuntime().exec((command as ArrayList<String>).toTypedArray())
                } catch (unused: Throwable) {
                    return
                }
                try {
                    val inputStream = process.getInputStream()
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192)
                    bufferedReader.use {
                        // running is set before the first read; the loop ends at end of stream or
                        // once running becomes false.
                        logcat.running = true
                        var readLine: String? = null
                        do {
                            // Errors on one line are swallowed so reading goes on; readLine keeps
                            // its last value, so the loop stops only if that value was null.
                            try {
                                readLine = bufferedReader.readLine()
                                val activeClient: AnalyticsClient? = logcat.client
                                // Lines are forwarded only while a client with an active session
                                // exists; empty lines and any containing "PostHog" or "StrictMode"
                                // are dropped.
                                if (activeClient != null && activeClient.isSessionActive() && readLine != null && (!readLine.isEmpty()) && !readLine.contains("PostHog") && !readLine.contains("StrictMode")) {
                                    val entry = LogcatParser().parse(readLine)
                                    if (entry != null) {
                                        val linkedHashMap = LinkedHashMap<String, Any?>()
                                        linkedHashMap.put("level", entry.a)
                                        val tag = entry.c
                                        // The payload is "tag: message" with both parts trimmed
                                        // and a null part treated as empty, e.g. tag " Net " and
                                        // message "done " give "Net: done".
                                        val tagText: String = if (tag == null) "" else tag.trim()
                                        val message = entry.d
                                        linkedHashMap.put("payload", Wrappers.wrap(tagText + ": " + (if (message == null) "" else message.trim())))
                                        val calendar = entry.b
                                        // A line without a parsed time is stamped with the date
                                        // provider's current time.
                                        val timestamp: Long = if (calendar == null) logcat.config.dateProvider.currentTimeMillis() else calendar.getTime().getTime()
                                        RRUtilsKt.capture(Wrappers.wrap(RRPluginEvent("rrweb/console@1", linkedHashMap, timestamp)), client)
                                    }
                                }
                            } catch (e: Throwable) {
                            }
                        } while (readLine != null && logcat.running)
                    }
                    // The process is destroyed both after normal reading and after a failure, so
                    // the logcat child does not outlive the task.
                    process.destroy()
                } catch (e: Throwable) {
                    process.destroy()
                }
        }
        else -> {
                // Any other kind removes thirdArg from session.b; the Objects.toString result is
                // discarded.
                val session = firstArg as g0_2
                Objects.toString(secondArg as androidx.camera.camera2.internal.n?)
                (session.b as MutableList<Any?>).remove(thirdArg as androidx.concurrent.futures.k_2?)
        }
    }
    }
}
