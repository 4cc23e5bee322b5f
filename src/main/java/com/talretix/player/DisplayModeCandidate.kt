package com.talretix.player

/**
 * One display mode as selectAdaptiveDisplayMode weighs it.
 */
data class DisplayModeCandidate(
    val modeId: Int,
    val physicalWidth: Int,
    val physicalHeight: Int,
    val refreshRate: Float,
)

/**
 * The candidate for the current physical resolution with the highest refresh rate not above
 * maxRefreshRate, or null when there is none.
 */
fun selectAdaptiveDisplayMode(
    width: Int,
    height: Int,
    candidates: List<DisplayModeCandidate>,
    maxRefreshRate: Float,
): DisplayModeCandidate? =
    candidates
        .filter { candidate ->
            candidate.physicalWidth == width &&
                candidate.physicalHeight == height &&
                candidate.refreshRate <= maxRefreshRate
        }
        .maxByOrNull { candidate -> candidate.refreshRate }
