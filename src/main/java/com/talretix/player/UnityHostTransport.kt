/*
 * Routes messages from Unity to one of two weakly held native hosts, a game host and a Flutter
 * host, and picks the target from the parsed envelope type. Messages with no host that can take
 * them go into a queue capped at 32, with the oldest dropped first. Each host registration posts a
 * main-thread flush that retries them in order. One lock guards both references and the queue,
 * while host callbacks run outside it.
 */
package com.talretix.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.tasks.TaskRunnable
import com.talretix.player.bridge.BridgeEnvelope
import com.talretix.player.bridge.BridgeEnvelopeParseResult
import java.lang.ref.WeakReference

object UnityHostTransport {
  private const val TAG = "UnityHostTransport"
  private const val MAX_PENDING_MESSAGES = 32

  private val mainHandler = Handler(Looper.getMainLooper())
  private val lock = Any()

  /**
   * Weak references keep the transport from holding a host alive, and references to collected
   * hosts are cleared on the next resolve.
   */
  private var flutterHost: WeakReference<UnityHostMessageSink>? = null
  private var gameHost: WeakReference<UnityHostMessageSink>? = null
  private val pendingMessages = ArrayDeque<String>()

  fun registerFlutterHost(host: UnityHostMessageSink) {
    synchronized(lock) {
      flutterHost = WeakReference(host)
    }
    flushPendingMessages()
  }

  fun unregisterFlutterHost(host: UnityHostMessageSink) {
    synchronized(lock) {
      if (flutterHost?.get() === host) {
        flutterHost = null
      }
    }
  }

  fun registerGameHost(host: UnityHostMessageSink) {
    synchronized(lock) {
      gameHost = WeakReference(host)
    }
    flushPendingMessages()
  }

  fun unregisterGameHost(host: UnityHostMessageSink) {
    synchronized(lock) {
      if (gameHost?.get() === host) {
        gameHost = null
      }
    }
  }

  @JvmStatic
  fun sendToHost(message: String): Boolean {
    // The returned flag reflects the hosts registered at call time, while the message itself goes
    // to a runnable posted to the main looper.
    val hasTarget = synchronized(lock) {
      resolveHostLocked(message) != null
    }
    mainHandler.post(TaskRunnable(message, 23))
    return hasTarget
  }

  /**
   * Callers must hold lock, because this also nulls out references whose host was collected.
   */
  private fun resolveHostLocked(message: String): UnityHostMessageSink? {
    val game = gameHost?.get()
    val flutter = flutterHost?.get()
    if (game == null) {
      gameHost = null
    }
    if (flutter == null) {
      flutterHost = null
    }
    return resolveUnityHostForMessage(
      message = message,
      gameHost = game,
      flutterHost = flutter,
    )
  }

  fun deliverToHost(message: String) {
    deliverOrQueue(message)
  }

  private fun deliverOrQueue(message: String) {
    val target = synchronized(lock) {
      resolveHostLocked(message)
    }
    if (target == null) {
      enqueuePendingMessage(message)
      Log.w(TAG, "No native host registered for Unity message; queued.")
      return
    }
    // Runs outside the lock, so the host's handling does not block other threads that are
    // registering or sending.
    target.onMessageFromUnity(message)
  }

  private fun enqueuePendingMessage(message: String) {
    synchronized(lock) {
      if (pendingMessages.size >= MAX_PENDING_MESSAGES) {
        pendingMessages.removeFirst()
      }
      pendingMessages.addLast(message)
    }
  }

  private fun flushPendingMessages() {
    mainHandler.post {
      val queued = synchronized(lock) {
        val snapshot = pendingMessages.toList()
        pendingMessages.clear()
        snapshot
      }
      // Messages that still have no host are queued again and keep their relative order.
      queued.forEach(::deliverOrQueue)
    }
  }
}

/**
 * Unparseable messages and unlisted types fall back to ACTIVE, which routes the same way as GAME.
 */
private fun preferredUnityHostTarget(message: String): UnityHostTarget {
  return when (val parsed = BridgeEnvelope.parse(message)) {
    is BridgeEnvelopeParseResult.Success -> when (parsed.envelope.type) {
      "game/stopRequested",
      "game/stopped",
      "game/orientationRequest",
      "game/loaded",
      "game/loadingStage",
      "game/connectFailed",
      "game/abortAllowed",
      "game/error",
      -> UnityHostTarget.GAME
      "avatar/ready",
      "avatar/description",
      "avatar/revealAllowed",
      "avatar/applied",
      "avatar/rebuildStarted",
      "avatar/headshotCaptured",
      "avatar/viewChanged",
      "avatar/tabChanged",
      "avatar/capabilities",
      "avatar/rebuildFinished",
      -> UnityHostTarget.FLUTTER
      "bridge/ready",
      "bridge/error",
      "unity/ready",
      "unity/runtimeFailed",
      "avatar/error",
      "avatar/destroyed",
      -> UnityHostTarget.ACTIVE
      else -> UnityHostTarget.ACTIVE
    }
    else -> UnityHostTarget.ACTIVE
  }
}

fun resolveUnityHostForMessage(
  message: String,
  gameHost: UnityHostMessageSink?,
  flutterHost: UnityHostMessageSink?,
): UnityHostMessageSink? {
  return when (preferredUnityHostTarget(message)) {
    UnityHostTarget.GAME -> gameHost ?: flutterHost
    // Flutter-only types never fall back to the game host. With only a game host registered, an
    // avatar/ready message resolves to null, so deliverOrQueue queues it.
    UnityHostTarget.FLUTTER -> flutterHost
    UnityHostTarget.ACTIVE -> gameHost ?: flutterHost
  }
}
