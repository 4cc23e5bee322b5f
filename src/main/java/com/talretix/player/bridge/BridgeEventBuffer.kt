/*
 * Keeps a bounded, per-stream history of bridge envelopes so they can be replayed later. Each
 * append takes the next number from one sequence shared by all streams, stores a deep copy, and
 * trims the oldest entries of that stream past the cap. Replay hands back deep copies newer than a
 * given sequence, and every method runs under one lock.
 */
package com.talretix.player.bridge

import java.util.ArrayDeque
import java.util.EnumMap

class BridgeEventBuffer(
    private val maxEventsPerStream: Int = 64,
) {
    private val lock = Any()
    /**
     * Shared by all streams, so the sequences inside one stream can have gaps, e.g. GAME 1, 3 when
     * an AVATAR event took 2.
     */
    private var nextSequence = 1L
    private val events = EnumMap<BridgeEventStream, ArrayDeque<BridgeBufferedEvent>>(BridgeEventStream::class.java)

    init {
        require(maxEventsPerStream > 0) { "max events per stream must be positive" }
    }

    fun append(envelope: BridgeEnvelope): BridgeBufferedEvent {
        return synchronized(lock) {
            val stream = streamFor(envelope.type)
            val event = BridgeBufferedEvent(
                sequence = nextSequence++,
                stream = stream,
                envelope = envelope.copyEnvelope(),
            )
            val queue = events.getOrPut(stream) { ArrayDeque() }
            queue.addLast(event)
            // Evicts oldest first: with the default cap of 64, the 65th append to a stream drops
            // that stream's lowest sequence.
            while (queue.size > maxEventsPerStream) {
                queue.removeFirst()
            }
            event
        }
    }

    /**
     * Null clears every stream, otherwise only the given one; the sequence counter is never reset,
     * so later events keep rising numbers.
     */
    fun clear(stream: BridgeEventStream? = null): Any? {
        return synchronized(lock) {
            if (stream == null) {
                events.clear()
            } else {
                events.remove(stream)
            }
        }
    }

    fun replay(
        stream: BridgeEventStream,
        afterSequence: Long = 0L,
    ): List<BridgeBufferedEvent> {
        return synchronized(lock) {
            // A stream with no history, or a cleared one, gives an empty list.
            events[stream].orEmpty()
                .filter { it.sequence > afterSequence }
                .map { it.copy(envelope = it.envelope.copyEnvelope()) }
        }
    }

    companion object {
        /**
         * Routes by type prefix: "game/loaded" goes to GAME, "avatar/ready" to AVATAR, and
         * anything else, including "bridge/ready", to RUNTIME.
         */
        fun streamFor(type: String): BridgeEventStream {
            return when {
                type.startsWith("game/") -> BridgeEventStream.GAME
                type.startsWith("avatar/") -> BridgeEventStream.AVATAR
                else -> BridgeEventStream.RUNTIME
            }
        }
    }
}
