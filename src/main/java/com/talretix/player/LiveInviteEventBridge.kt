/*
 * Forwards live-invite event maps to a Flutter event sink. While no sink is attached it keeps up
 * to 16 of them in a FIFO queue, and it flushes them on the main looper once setSink receives a
 * non-null sink. The lock guards the sink and the queue, and sink callbacks run outside it.
 */
package com.talretix.player

import android.os.Handler
import android.os.Looper
import app.tasks.TaskRunnable
import io.flutter.plugin.common.EventChannel

object LiveInviteEventBridge {
  private const val MAX_PENDING_EVENTS = 16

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

  /**
   * The event has the shape {type, payload: {inviteId, experienceId}}, with both ids nested under
   * payload.
   */
  fun sendAction(type: String, inviteId: String, experienceId: String) {
    val event = mapOf(
      "type" to type,
      "payload" to mapOf(
        "inviteId" to inviteId,
        "experienceId" to experienceId,
      ),
    )
    mainHandler.post(TaskRunnable(event, 22))
  }

  fun deliverEvent(event: Map<String, Any?>) {
    run post@{
      val sink = synchronized(lock) { eventSink }
      // Passing null to setSink makes later events buffer here until a new sink arrives.
      if (sink == null) {
        enqueuePendingEvent(event)
        return@post
      }
      sink.success(event)
    }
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
