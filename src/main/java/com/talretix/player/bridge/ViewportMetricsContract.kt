/*
 * Combines a physical measurement of the host view with a projection of the runtime's lease and
 * surface state into a ViewportMetricsCandidate. buildCandidate first derives host kind, lease
 * generation, density and rotation, then accepts the sample only if runtime, host and surface
 * states match and every size and the clipped safe area from intersectSurfaceWithSafeWindow are
 * positive. A rejected sample still yields a candidate, marked invalid with zeroed geometry.
 */
package com.talretix.player.bridge

import kotlin.math.abs

object ViewportMetricsContract {
    private val zeroRect = ViewportRectPx(0, 0, 0, 0)

    fun buildCandidate(
        runtime: ViewportRuntimeProjection,
        sample: ViewportPhysicalSample?,
        destroying: Boolean,
        lastAcceptedDensity: Double,
        lastAcceptedRotation: Int
    ): ViewportMetricsCandidate {
        // RUNTIME mode and having no lease both map to NONE, so only GAME and AVATAR leases name a
        // host.
        val hostKind = when (runtime.activeLeaseMode) {
            UnitySessionMode.GAME -> ViewportHostKind.GAME
            UnitySessionMode.AVATAR -> ViewportHostKind.AVATAR
            UnitySessionMode.RUNTIME, null -> ViewportHostKind.NONE
        }
        // Only GAME or AVATAR leases prefer the active generation, falling back to the last
        // activated one when it is null; a negative result is clamped to 0.
        val generation = (
            if (runtime.activeLeaseMode == UnitySessionMode.GAME || runtime.activeLeaseMode == UnitySessionMode.AVATAR)
                runtime.activeLeaseGeneration ?: runtime.lastActivatedLeaseGeneration
            else
                runtime.lastActivatedLeaseGeneration
            ).coerceAtLeast(0)

        // abs(it) <= Double.MAX_VALUE is false for NaN and both infinities, so only finite
        // positive densities pass.
        val sampleDensity = sample?.density?.takeIf { abs(it) <= Double.MAX_VALUE && it > 0.0 }
        // The fallback order is sample, then last accepted, then 1.0; an accepted candidate always
        // holds the sample's own density because acceptance requires sampleDensity.
        val density = sampleDensity ?: lastAcceptedDensity.takeIf { abs(it) <= Double.MAX_VALUE && it > 0.0 } ?: 1.0
        val sampleRotation = sample?.displayRotation?.takeIf(::isRotationValid)
        // Rotations outside 0..3 fall back to the last accepted rotation, or 0.
        val rotation = sampleRotation ?: lastAcceptedRotation.takeIf(::isRotationValid) ?: 0
        val visible = sample?.let(::intersectSurfaceWithSafeWindow)

        // Eligibility can run before the null check on sample because it compares sample?.host,
        // which fails for a null sample.
        val canAccept = !destroying &&
                runtime.runtimeHealthy &&
                isRuntimeSurfaceCombinationEligible(runtime, sample) &&
                sample != null &&
                sample.attached &&
                sample.hasLayoutBounds &&
                sample.surfaceAvailable &&
                sample.surfaceWidthPx > 0 &&
                sample.surfaceHeightPx > 0 &&
                sample.windowWidthPx > 0 &&
                sample.windowHeightPx > 0 &&
                sampleDensity != null &&
                sampleRotation != null &&
                visible != null &&
                visible.width > 0 &&
                visible.height > 0

        // The repeated null checks let the compiler smart-cast sample and visible.
        return if (canAccept && sample != null && visible != null) {
            ViewportMetricsCandidate(
                valid = true,
                hostKind = hostKind,
                leaseGeneration = generation,
                surfaceWidthPx = sample.surfaceWidthPx,
                surfaceHeightPx = sample.surfaceHeightPx,
                surfaceXInWindowPx = sample.surfaceXInWindowPx,
                surfaceYInWindowPx = sample.surfaceYInWindowPx,
                safeRectPx = visible,
                density = density,
                displayRotation = rotation
            )
        } else {
            // An invalid candidate still carries host kind, generation, density and rotation.
            ViewportMetricsCandidate(
                valid = false,
                hostKind = hostKind,
                leaseGeneration = generation,
                surfaceWidthPx = 0,
                surfaceHeightPx = 0,
                surfaceXInWindowPx = 0,
                surfaceYInWindowPx = 0,
                safeRectPx = zeroRect,
                density = density,
                displayRotation = rotation
            )
        }
    }

    /**
     * Returns the part of the surface inside the window minus hardware insets, relative to the
     * surface origin, or null if any size is non-positive or the overlap is empty. Example: window
     * 1080x2400, insets top 100 and bottom 50, surface at (0,0) sized 1080x2400 gives x=0, y=100,
     * width=1080, height=2250.
     */
    fun intersectSurfaceWithSafeWindow(sample: ViewportPhysicalSample): ViewportRectPx? {
        if (sample.surfaceWidthPx <= 0 || sample.surfaceHeightPx <= 0 || sample.windowWidthPx <= 0 || sample.windowHeightPx <= 0) return null
        // Long arithmetic keeps sums such as offset plus width from overflowing Int.
        val safeLeft = sample.hardwareUnsafeInsetsPx.left.toLong()
        val safeTop = sample.hardwareUnsafeInsetsPx.top.toLong()
        val safeRight = sample.windowWidthPx.toLong() - sample.hardwareUnsafeInsetsPx.right.toLong()
        val safeBottom = sample.windowHeightPx.toLong() - sample.hardwareUnsafeInsetsPx.bottom.toLong()
        if (safeRight <= safeLeft || safeBottom <= safeTop) return null

        val surfaceLeft = sample.surfaceXInWindowPx.toLong()
        val surfaceTop = sample.surfaceYInWindowPx.toLong()
        val surfaceRight = surfaceLeft + sample.surfaceWidthPx.toLong()
        val surfaceBottom = surfaceTop + sample.surfaceHeightPx.toLong()
        val left = maxOf(safeLeft, surfaceLeft)
        val top = maxOf(safeTop, surfaceTop)
        val right = minOf(safeRight, surfaceRight)
        val bottom = minOf(safeBottom, surfaceBottom)
        if (right <= left || bottom <= top) return null

        // Subtracting the surface origin turns window coordinates into surface coordinates.
        return ViewportRectPx(
            x = (left - surfaceLeft).toInt(),
            y = (top - surfaceTop).toInt(),
            width = (right - left).toInt(),
            height = (bottom - top).toInt()
        )
    }

    /**
     * GAME needs a launching, running or recovering lease, an attached game surface and a
     * GAME_ACTIVITY host; AVATAR needs a launching or running lease, a covered or visible avatar
     * surface and an AVATAR_PLATFORM_VIEW host.
     */
    private fun isRuntimeSurfaceCombinationEligible(
        runtime: ViewportRuntimeProjection,
        sample: ViewportPhysicalSample?
    ): Boolean {
        return when (runtime.activeLeaseMode) {
            UnitySessionMode.GAME -> {
                runtime.activeLeaseState in setOf(
                    UnityLeaseState.LAUNCHING,
                    UnityLeaseState.RUNNING,
                    UnityLeaseState.RECOVERY
                ) &&
                    runtime.surfaceState == UnitySurfaceState.GAME_SURFACE_ATTACHED &&
                    sample?.host == WindowHost.GAME_ACTIVITY
            }
            UnitySessionMode.AVATAR -> {
                runtime.activeLeaseState in setOf(UnityLeaseState.LAUNCHING, UnityLeaseState.RUNNING) &&
                    runtime.surfaceState in setOf(
                        UnitySurfaceState.AVATAR_SURFACE_COVERED,
                        UnitySurfaceState.AVATAR_SURFACE_VISIBLE
                    ) &&
                    sample?.host == WindowHost.AVATAR_PLATFORM_VIEW
            }
            UnitySessionMode.RUNTIME -> false
            null -> false
        }
    }

    private fun isRotationValid(value: Int): Boolean = value in 0..3
}
