package com.talretix.player.bridge

/** A rectangle in physical pixels. */
data class ViewportRectPx(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
