/*
 * Delivers avatar events to the Flutter sink and holds them while no sink is attached. Protocol
 * envelopes are converted with toPlatformEvent and posted to the main thread. deliverEvent sends
 * an event to the current sink or buffers it. Setting a non-null sink drains the buffer on the
 * main thread. One lock guards the sink and the queue, and delivery happens outside it.
 */
package com.talretix.player

import android.os.Handler
import android.os.Looper
import com.talretix.player.bridge.BridgeEnvelope
import io.flutter.plugin.common.EventChannel

/**
 * The sink of com.talretix.player/avatar_events, with the same buffering scheme as GameEventBridge.
 */
object AvatarEventBridge {
  /**
   * Once 32 events are waiting, the 33rd pushes out the oldest.
   */
  private const val MAX_PENDING_EVENTS = 32

  private val mainHandler = Handler(Looper.getMainLooper())
  private val pendingEvents = ArrayDeque<Map<String, Any?>>()
  private val lock = Any()

  @Volatile
  private var eventSink: EventChannel.EventSink? = null

  fun setSink(sink: EventChannel.EventSink?) {
    synchronized(lock) {
      eventSink = sink
    }
    if (sink != null) {
      flushPendingEvents()
    }
  }

  fun sendProtocolEvent(envelope: BridgeEnvelope) {
    mainHandler.post(BridgeEventRunnable(0, toPlatformEvent(envelope)))
  }

  /**
   * Runs on the main thread; with no sink, the event is buffered.
   */
  @JvmStatic
  fun deliverEvent(event: Map<String, Any?>) {
    val sink = synchronized(lock) { eventSink }
    if (sink == null) {
      enqueuePendingEvent(event)
      return
    }
    sink.success(event)
  }

  private fun enqueuePendingEvent(event: Map<String, Any?>) {
    synchronized(lock) {
      if (eventSink != null) {
        return
      }
      if (pendingEvents.size >= MAX_PENDING_EVENTS) {
        pendingEvents.removeFirst()
      }
      pendingEvents.addLast(event)
    }
  }

  private fun flushPendingEvents() {
    mainHandler.post {
      val queued = mutableListOf<Map<String, Any?>>()
      val sink = synchronized(lock) {
        // If the sink was cleared again before this runs, the queue is kept for the next sink.
        val current = eventSink ?: return@post
        while (pendingEvents.isNotEmpty()) {
          queued.add(pendingEvents.removeFirst())
        }
        current
      }
      queued.forEach(sink::success)
    }
  }
}
