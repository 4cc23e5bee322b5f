/*
 * Pairs a viewport candidate with a positive revision and flattens it into a JSON payload, with
 * the safe area nested under safeRectPx and a fixed schemaVersion.
 */
package com.talretix.player.bridge

import org.json.JSONObject

data class ViewportMetricsPublication(
    val revision: Long,
    val candidate: ViewportMetricsCandidate
) {
    init {
        // A zero or negative revision throws IllegalArgumentException at construction.
        require(revision > 0) { "viewport revision must be positive" }
    }

    fun toPayloadJson(): JSONObject = JSONObject()
        .put("schemaVersion", SCHEMA_VERSION)
        .put("leaseGeneration", candidate.leaseGeneration)
        .put("revision", revision)
        .put("valid", candidate.valid)
        .put("hostKind", candidate.hostKind.wireName)
        .put("surfaceWidthPx", candidate.surfaceWidthPx)
        .put("surfaceHeightPx", candidate.surfaceHeightPx)
        .put("surfaceXInWindowPx", candidate.surfaceXInWindowPx)
        .put("surfaceYInWindowPx", candidate.surfaceYInWindowPx)
        .put("safeRectPx", JSONObject()
            .put("x", candidate.safeRectPx.x)
            .put("y", candidate.safeRectPx.y)
            .put("width", candidate.safeRectPx.width)
            .put("height", candidate.safeRectPx.height))
        .put("density", candidate.density)
        .put("displayRotation", candidate.displayRotation)

    companion object {
        const val SCHEMA_VERSION: Int = 1
    }
}
