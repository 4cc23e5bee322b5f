/*
 * Wraps a command id string and rejects blank values at construction.
 */
package com.talretix.player.bridge

data class UnityCommandId(val value: String) {
    init {
        require(value.isNotBlank()) { "command id must not be blank" }
    }

    override fun toString(): String = value
}
