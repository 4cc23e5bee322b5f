package com.talretix.player.bridge

/**
 * Numbers viewport candidates with increasing revisions starting at 1 and keeps the latest
 * publication; update returns null when the candidate equals the retained one, so unchanged
 * metrics are not republished.
 */
class ViewportMetricsSequencer {
    private var lastRevision: Long = 0L
    private var retainedPublication: ViewportMetricsPublication? = null

    fun retained(): ViewportMetricsPublication? = retainedPublication

    fun update(candidate: ViewportMetricsCandidate): ViewportMetricsPublication? {
        if (retainedPublication?.candidate == candidate) return null
        // Throws IllegalStateException rather than wrapping past Long.MAX_VALUE.
        check(lastRevision < Long.MAX_VALUE) { "viewport revision exhausted" }
        lastRevision += 1L
        retainedPublication = ViewportMetricsPublication(lastRevision, candidate)
        return retainedPublication
    }
}
