/*
 * Implements an Observer whose invoke picks a branch by kind and casts p1, first and second to the
 * types that branch expects, so a mismatched pairing throws ClassCastException. Kind 0 reports a
 * chat notification outcome, kind 1 builds an OpenTelemetry-style logs body and posts it, kinds 2
 * and 3 write JSON to a stream the caller supplies, and kind 4 settles a pending push unregister.
 * Kinds 5 to 7 forward to static helpers, and every other kind attaches session replay listeners
 * to a decor view.
 */
package app.tasks2

import analytics.AnalyticsClient
import android.content.Context
import android.view.View
import android.view.Window
import android.webkit.JsPromptResult
import callbacks.Observer
import com.talretix.player.ArgumentForwarder
import com.talretix.player.bridge.UnityDispatchAction
import com.talretix.player.notifications.ChatNotificationPayload
import com.talretix.player.notifications.NotificationLabController
import com.google.android.gms.internal.mlkit_vision_common.A_2
import com.google.android.gms.internal.mlkit_vision_common.M_2
import com.google.android.gms.internal.mlkit_vision_common.r_2
import com.posthog.internal.B_2
import com.posthog.internal.F_2
import com.posthog.internal.G_2
import com.posthog.internal.PostHogApiError
import com.posthog.internal.PostHogFlagsRequest
import com.posthog.internal.T_2
import com.posthog.internal.Z
import com.posthog.internal.x_2
import decor.DecorListenerPair
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import io.sentry.android.core.internal.util.h_2
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.future.FutureKt
import logging.LogRecord
import replay.AnalyticsTracker
import replay.GlobalLayoutListener

// Runs one of several callbacks, chosen by kind, on the two captured values.
internal class CallbackDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : Observer<Any?> {
    /**
     * Fixes kind at 4, with first as the registrar and second as the intent. The Boolean argument is
     * not used.
     */
    constructor(registrar: Z, intent: T_2, ignored: Boolean) : this(4, registrar, intent)

    /**
     * Returns the helper's result for kinds 0 and 5 to 7 and Unit for the others; kind 4 may
     * return Unit early.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                // p1 carries whether the chat notification was shown; the context and payload come
                // from first and second.
                val showed = p1 as Boolean
                NotificationLabController.writeShowChatResult(
                    first as Context,
                    second as ChatNotificationPayload,
                    showed,
                )
            }
            1 -> {
                val records = p1 as List<*>
                // Reading value forces the Lazy here, so the shared attributes are computed at
                // most once for all calls that use this Lazy.
                val attrs = (second as Lazy<*>).value as Map<String, Any?>
                val api = first as G_2
                val config = api.a
                val sdkName = config.sdkName
                val sdkVersion = config.sdkVersion
                val resourceAttrs = LinkedHashMap<String, Any?>()
                // Caller attributes go in first, so the two SDK keys set next override any same
                // keys; an attrs entry telemetry.sdk.name=x ends up as config.sdkName.
                resourceAttrs.putAll(attrs)
                resourceAttrs["telemetry.sdk.name"] = sdkName
                resourceAttrs["telemetry.sdk.version"] = sdkVersion
                val logRecords = records.map { raw ->
                    val record = raw as LogRecord
                    val recordAttrs = LinkedHashMap<String, Any?>()
                    // Each fixed key is added only when its field is non-null, and feature_flags
                    // only when it is non-empty.
                    record.distinctId?.let { recordAttrs["posthogDistinctId"] = it }
                    record.sessionId?.let { recordAttrs["sessionId"] = it }
                    record.screenName?.let { recordAttrs["screen.name"] = it }
                    record.appState?.let { recordAttrs["app.state"] = it }
                    if (record.featureFlags.isNotEmpty()) recordAttrs["feature_flags"] = record.featureFlags
                    // record.attributes is merged last, so a record attribute named sessionId
                    // replaces the value taken from record.sessionId.
                    recordAttrs.putAll(record.attributes)

                    val recordObj = LinkedHashMap<String, Any?>()
                    recordObj["timeUnixNano"] = record.timeUnixNano
                    recordObj["observedTimeUnixNano"] = record.observedTimeUnixNano
                    val severity = record.severity
                    recordObj["severityNumber"] = severity.severityNumber
                    recordObj["severityText"] = severity.severityText
                    recordObj["body"] = mapOf("stringValue" to record.body)
                    // The attributes key is left out when no attribute was collected; traceId,
                    // spanId and flags are likewise omitted when null.
                    if (recordAttrs.isNotEmpty()) recordObj["attributes"] = A_2.d(recordAttrs)
                    record.traceId?.let { recordObj["traceId"] = it }
                    record.spanId?.let { recordObj["spanId"] = it }
                    record.flags?.let { recordObj["flags"] = it.toInt() }
                    recordObj
                }
                val resource = mapOf("attributes" to A_2.d(resourceAttrs))
                val scope = mapOf("name" to sdkName, "version" to sdkVersion)
                val scopeLogs = mapOf("scope" to scope, "logRecords" to logRecords)
                // All records go into one resourceLogs entry with a single scopeLogs entry; an
                // empty list still yields a request with an empty logRecords list.
                val requestBody = mapOf("resourceLogs" to listOf(mapOf("resource" to resource, "scopeLogs" to listOf(scopeLogs))))
                // The project token travels as a query parameter on the /i/v1/logs path under the
                // base from api.f().
                val url = "${api.f()}/i/v1/logs?token=${config.token}"
                // The URL goes both to api.j and into x_2 with the body; the result of api.d is
                // discarded and the branch returns Unit.
                api.d(api.j(url, "POST", x_2(api, 0, requestBody, url)))
                Unit
            }
            2 -> {
                // Kinds 2 and 3 differ only in the value cast from second and the type token, F_2
                // or B_2, handed to toJson.
                val os = p1 as OutputStream
                val serializationContext = (first as G_2).a.serializer()
                val writer = os.writer(Charsets.UTF_8).buffered()
                serializationContext.a.toJson(second as List<Any>, F_2().type, writer)
                // The buffered writer holds output until flushed, so without this flush part of
                // the JSON might never reach os; the stream is left open for the caller.
                writer.flush()
                Unit
            }
            3 -> {
                val os = p1 as OutputStream
                val serializationContext = (first as G_2).a.serializer()
                val writer = os.writer(Charsets.UTF_8).buffered()
                serializationContext.a.toJson(second as PostHogFlagsRequest, B_2().type, writer)
                writer.flush()
                Unit
            }
            4 -> { // unregister outcome for a pending push intent
                val registrar = first as Z
                val intent = second as T_2
                // p1 is the token passed to the DELETE call below.
                val supaToken = p1 as String
                // Nothing happens when either registrar.m or registrar.a.b is set.
                if (registrar.m || registrar.a.b) return Unit
                if (registrar.c() != intent) return Unit // superseded
                // The stored registration still matches this intent: clear it without sending a DELETE.
                val stored = registrar.d()
                // A match needs a stored registration, the intent's c() equal to the current
                // distinctId and the intent's a() equal to stored.b().
                if (stored != null &&
                    intent.c() == (registrar.d.b as AnalyticsClient).distinctId() &&
                    intent.a() == stored.b()
                ) {
                    registrar.b(intent)
                    return Unit
                }
                try {
                    // Sends DELETE with the intent's fields and the token from p1; if it throws,
                    // the two success steps below are skipped.
                    registrar.b.l(
                        "DELETE",
                        intent.c(),
                        intent.b(),
                        intent.d,
                        intent.a(),
                        supaToken,
                    )
                    // The intent is cleared only after the request returns, then success is
                    // logged.
                    registrar.b(intent)
                    registrar.a.A.R("Push notification token unregistered successfully.")
                } catch (throwable: Throwable) {
                    // status is null for throwables that are not PostHogApiError; Z.f is checked
                    // first, so a failure it accepts keeps the intent even when the status is 401.
                    val status = (throwable as? PostHogApiError)?.statusCode
                    when {
                        Z.f(throwable) -> {
                            // transient failure: keep the intent for a later retry
                            registrar.a.A.R("Push unregister failed: $throwable. Will retry on flush/next launch.")
                        }
                        status == 401 -> {
                            // 401: keep the intent for the next launch
                            registrar.a.A.R("Push unregister failed (401): $throwable. Keeping intent for next launch.")
                        }
                        else -> {
                            // any other failure: drop the intent
                            registrar.b(intent)
                            // A null status prints as none, so a non-API exception that Z.f
                            // rejects is logged with status none and its intent is dropped.
                            registrar.a.A.R(
                                "Push unregister failed (status ${status ?: "none"}): $throwable. Dropping (best-effort)."
                            )
                        }
                    }
                }
                Unit
            }
            5 -> {
                val callback = p1 as ResultCompat
                // Kinds 5 to 7 only cast p1, first and second and hand them to a static helper,
                // returning its result.
                WebChromeClientProxyApi.WebChromeClientImpl.j(
                    first as WebChromeClientProxyApi.WebChromeClientImpl,
                    second as JsPromptResult,
                    callback,
                )
            }
            6 -> {
                val currentScope = second as io.sentry.cache.g
                val throwable = p1 as Throwable
                HandlerContext.A(first as HandlerContext, currentScope, throwable)
            }
            7 -> {
                val throwable = p1 as Throwable
                FutureKt.b(first as CompletableFuture<Any?>, second as Deferred<Any?>, throwable)
            }
            else -> {
                // Covers every kind other than 0 to 7; first is the tracker, second the window and
                // p1 the decor view.
                val window = second as Window
                val view = p1 as View
                with(first as AnalyticsTracker) {
                    try {
                        val metaLoader = debugMetaLoader
                        val dateProvider = posthog.O
                        val viewCallback = ArgumentForwarder(8, this, view)
                        val windowCallback = UnityDispatchAction(this, 2, view, window)
                        // The draw observer combines the view, meta loader, date provider and the
                        // two callbacks built above.
                        val sessionReplayObserver = h_2(
                            view,
                            metaLoader,
                            dateProvider,
                            viewCallback,
                            windowCallback,
                        )

                        // The draw listener is added only when r_2.b accepts the view, while the
                        // global layout listener below is added in every case.
                        if (r_2.b(view)) {
                            view.viewTreeObserver?.addOnDrawListener(sessionReplayObserver)
                        }
                        val globalLayoutListener = GlobalLayoutListener(this)
                        view.viewTreeObserver?.addOnGlobalLayoutListener(
                            globalLayoutListener,
                        )
                        // Both listeners are recorded under the view in decorViewTrackers,
                        // including a draw observer that was not registered.
                        decorViewTrackers[view] = DecorListenerPair(
                            sessionReplayObserver,
                            globalLayoutListener,
                        )
                    } catch (e: Throwable) {
                        // Any throwable from the steps above is logged through posthog.A and not
                        // rethrown; listeners added before the failure stay registered.
                        M_2.j("Session Replay onDecorViewReady failed: ", e, '.', posthog.A)
                    }
                }
                Unit
            }
        }
    }
}
