/*
 * Session id wrapper that rejects blank strings and prints as its raw value.
 */
package com.talretix.player.bridge

data class UnitySessionId(val value: String) {
    init {
        require(value.isNotBlank()) { "session id must not be blank" }
    }

    override fun toString(): String = value
}
