/*
 * Forwards event maps to a Flutter event sink and buffers them in a bounded FIFO queue while no
 * sink is attached. Sends are posted to the main looper. Passing a non-null sink to setSink
 * schedules a main-thread flush of the buffered events in arrival order. One lock guards the sink
 * reference and the queue, but sink callbacks run outside it.
 */
package com.talretix.player

import android.os.Handler
import android.os.Looper
import com.talretix.player.bridge.BridgeEnvelope
import io.flutter.plugin.common.EventChannel

object GameEventBridge {
  /**
   * With 32 events buffered, a 33rd evicts the oldest one.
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

  fun sendEvent(event: Map<String, Any?>) {
    mainHandler.post(BridgeEventRunnable(1, event))
  }

  @JvmStatic
  fun deliverEvent(event: Map<String, Any?>) {
    run post@{
      val sink = synchronized(lock) { eventSink }
      if (sink == null) {
        enqueuePendingEvent(event)
        return@post
      }
      sink.success(event)
    }
  }

  fun sendProtocolEvent(envelope: BridgeEnvelope) {
    sendEvent(toPlatformEvent(envelope))
  }

  fun sendTypedEvent(
    type: String,
    sessionId: String? = null,
    payload: Map<String, Any?> = emptyMap(),
  ) {
    sendEvent(
      mapOf(
        "type" to type,
        "sessionId" to sessionId,
        "payload" to payload,
      ),
    )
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
    // If the sink is cleared before this posted block runs, it returns early and the queue is kept
    // for the next sink.
    mainHandler.post {
      val queued = mutableListOf<Map<String, Any?>>()
      val sink = synchronized(lock) {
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
