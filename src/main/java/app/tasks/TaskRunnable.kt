/*
 * Dispatches one of many short deferred actions by index onto a single object, in the same style
 * as the other task runnable. Each branch casts content to the type it needs and performs one call
 * or a short sequence: cancelling futures, closing or releasing surfaces, notifying observers,
 * draining a task queue, or persisting a queue to preferences. The secondary constructor ignores
 * its marker argument and always selects the map-entry branch. Only the queue-draining branch
 * loops, and it stops on its own conditions.
 */
package app.tasks

import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.util.Log

import androidx.camera.camera2.internal.A_2
import androidx.camera.camera2.internal.B_2
import androidx.camera.camera2.internal.compat.m_2
import androidx.camera.core.P_2
import androidx.camera.core.a0_2
import androidx.camera.core.g0_2
import androidx.camera.core.impl.L_2
import androidx.camera.core.p0_2
import androidx.camera.core.processing.SurfaceProcessorNode
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode
import androidx.concurrent.futures.h_2
import androidx.concurrent.futures.k_2
import androidx.core.util.Consumer
import androidx.window.layout.WindowLayoutInfo

import com.talretix.player.LiveInviteEventBridge
import com.talretix.player.UnityHostTransport
import com.talretix.player.bridge.UnityViewportMetricsPublisher
import com.talretix.player.media.PosterImageLoader
import com.google.android.material.button.MaterialButton
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.common.reflect.x_2
import com.google.common.util.concurrent.y_2
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.I_2
import com.google.firebase.messaging.o_2

import callbacks.Observer

import connectivity.ConnectivityStreamHandler
import markers.EntryMarker
import netinfo.NetworkInfoMapper
import observers.ObserverEntry
import observers.ObserverKey
import observers.ObserverRegistry
import observers.ObserverSession
import pipeline.OutputRequestTracker
import pipeline.Quadruple
import queuedtasks.QueuedTask
import surfaces.ClosableSurface
import surfaces.SurfaceEdgeLink
import surfaces.SurfaceRequestTracker
import taskqueue.DeferredTaskQueue

import java.util.ArrayDeque
import java.util.HashSet
import java.util.concurrent.ScheduledFuture
import java.util.logging.Level

class TaskRunnable : Runnable {
    val content : Any
    val index: Int

    constructor(content : Any, index: Int) {
        this.content = content
        this.index = index
    }
    /**
     * The marker value is not used; it only selects this overload, which fixes index to 2.
     */
    constructor(content : Map.Entry<*, *>, index: EntryMarker) {
        this.content = content
        this.index = 2
    }

    override fun run() {
        when (index) {
            0 -> (content as ScheduledFuture<*>).cancel(true)

            1 -> (content as h_2).a(null)

            // FirebaseMessaging
            2 -> {
                // The entry's key must be an o_2; a is read from it, and k() is called on
                // FirebaseMessaging only when e() returns true.
                val subscriber = ((content as Map.Entry<*, *>).key as o_2).a
                if (subscriber.e()) {
                    (subscriber.e as FirebaseMessaging).k()
                }
            }

            // Runs queued tasks one by one until the queue is empty or an operation is active
            3 -> {
                val taskQueue = content as DeferredTaskQueue
                while (true) {
                    val pendingTasks = taskQueue.pendingTasks
                    // Stops when the queue is empty or an operation is active, which may be set by
                    // a task that just ran.
                    if (pendingTasks.isEmpty() || taskQueue.activeOperation != null) {
                        break
                    }
                    val task = pendingTasks[0] as QueuedTask
                    // The task is removed only after its action returns, so a throwing action
                    // stays at the head of the queue.
                    task.action.run()
                    pendingTasks.removeAt(0)
                }
            }

            4 -> {
                val handler = content as ConnectivityStreamHandler
                val sink = handler.eventSink
                val connectivityManager = handler.networkSource.manager as ConnectivityManager
                // Sends a description of the capabilities of the current active network to the
                // event sink on every run.
                sink.success(NetworkInfoMapper.describeCapabilities(connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)))
            }

            5 -> (content as ClosableSurface).close()

            6 -> {
                val content = content as SurfaceRequestTracker
                // The cancelled flag is set before notifying, so listeners see the cancelled state
                // during notification.
                content.cancelled = true
                content.notifyStateChanged()
            }

            7 -> {
                (content as p0_2).a()
            }

            8 -> {
                (content as L_2).b()
            }

            9 -> {
                val map = (content as x_2).d as SurfaceProcessorNode.Out?
                if (map != null) {
                    for (surfaceOutput in map.values) {
                        (surfaceOutput as SurfaceEdgeLink).release()
                    }
                }
            }

            10 -> {
                val content = content as OutputRequestTracker
                content.cancelled = true
                content.notifyStateChanged()
            }

            11 -> {
                val map = (content as Quadruple).fourth as DualSurfaceProcessorNode.Out?
                if (map != null) {
                    for (surfaceOutput in map.values) {
                        (surfaceOutput as SurfaceEdgeLink).release()
                    }
                }
            }

            12 -> {
                val content = content as ObserverSession
                // prepare() runs before the lock is taken, so it is not covered by the registry
                // lock.
                content.prepare()

                val registry = content.registry as ObserverRegistry
                val selectedKeys = content.selectedKeys as HashSet<*>?
                synchronized(registry.lock) {
                    // Without selected keys every registered entry is notified
                    val keysToNotify: Set<*> = selectedKeys ?: registry.entries.keys
                    for (element in keysToNotify) {
                        val key = element as ObserverKey
                        // Selected keys that are no longer registered are skipped instead of
                        // failing.
                        if (registry.entries.containsKey(key)) {
                            registry.notifyEntry(registry.entries[key] as ObserverEntry)
                        }
                    }
                }
            }

            // MaterialButton
            13 -> MaterialButton.a(content as MaterialButton)

            14 -> {
                (content as m_2).b.onCameraAccessPrioritiesChanged()
            }

            // Raises the thread priority before running the wrapped task
            15 -> {
                // The priority change applies to the current thread and is not restored after the
                // task returns.
                android.os.Process.setThreadPriority(-3)
                return (content as Runnable).run()
            }

            16 -> {
                val completer = content as P_2
                // Under the lock in k0, s0 is cleared and any future in r0 is taken and set to
                // null before being passed to f, so a stored future is handed over at most once.
                synchronized(completer.k0) {
                    completer.s0 = null
                    val future: a0_2? = completer.r0
                    if (future != null) {
                        completer.r0 = null
                        completer.f(future)
                    }
                }
            }

            17 -> (content as g0_2).p()

            18 -> (content as A_2).a()

            19 -> (content as B_2).a()

            20 -> (content as k_2).cancel(true)

            // Window-Info
            21 -> {
                val consumer = content as Consumer<WindowLayoutInfo>
                // Sends a layout info with an empty list of display features to the consumer.
                consumer.accept(WindowLayoutInfo(emptyList()))
            }

            22 -> {
                LiveInviteEventBridge.deliverEvent(
                    content as Map<String, Any?>
                )
            }

            23 -> {
                UnityHostTransport.deliverToHost(content as String)
            }

            24 -> {
                UnityViewportMetricsPublisher.publishMetrics(content as UnityViewportMetricsPublisher)
            }

            // Posters
            25 -> {
                PosterImageLoader.deliverEmptySourceError(content as Observer<Throwable?>)
            }

            // Carousel
            26 -> {
                val carouselLayout = content as CarouselLayoutManager
                carouselLayout.m0()
            }

            27 -> {
                val toClose = content as AutoCloseable
                // Any Exception from close() is logged and not rethrown, so this runnable
                // completes normally.
                try {
                    toClose.close()
                } catch (t: Exception) {
                    if (t is InterruptedException) {
                        // Catching InterruptedException clears the thread's interrupt flag, so it
                        // is set again for later code on this thread.
                        Thread.currentThread().interrupt()
                    }
                    y_2.a.a().log(
                        Level.WARNING,
                        "thrown by close()",
                        t
                    )
                }
            }

            // Stores the queue as one string, each item followed by the separator
            28 -> {
                val queue = content as Quadruple
                // The deque's monitor is held while iterating, so other code that synchronizes on
                // the same deque cannot change it meanwhile.
                synchronized(queue.fourth as ArrayDeque<*>) {
                    val editor = (queue.first as SharedPreferences).edit()
                    val key = queue.second as String
                    val builder = StringBuilder()
                    for (item in queue.fourth as ArrayDeque<*>) {
                        builder.append(item as String)
                        // Every item is followed by the separator, including the last; items "a"
                        // and "b" with separator "," are stored as "a,b,".
                        builder.append(queue.third as String)
                    }
                    // commit() writes synchronously, and its returned result is not checked.
                    editor.putString(key, builder.toString()).commit()
                }
            }

            else -> {
                val slowIntent = content as I_2
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + slowIntent.a.action + " finishing."
                )
                // After the warning, d is called with null on b.
                slowIntent.b.d(null)
            }

        }
    }
}
