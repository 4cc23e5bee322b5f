package com.talretix.player.bridge

/** Insets in physical pixels from each window edge. */
data class ViewportInsetsPx(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /** The larger inset on each side, so both cutouts are kept clear. */
    fun componentWiseMax(other: ViewportInsetsPx): ViewportInsetsPx = ViewportInsetsPx(
        left = maxOf(left, other.left),
        top = maxOf(top, other.top),
        right = maxOf(right, other.right),
        bottom = maxOf(bottom, other.bottom),
    )
}
