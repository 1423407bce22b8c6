/*
 * Carries one frame's timestamps, flags, optional orientation and projection, and its timing
 * metrics. Building it stamps the metrics' dequeue time. The accessors turn a missing orientation
 * or projection into 0.0f for each component.
 */
package kr.co.dordanor.onAirVRClientPlugin

data class FrameInfo(
    val framets: Long,
    val pts: Long,
    val flags: Int,
    val orientation: FrameOrientation?,
    val projection: FrameProjection?,
    val perfMetrics: FramePerfMetrics
) {
    init {
        // Stamps the passed-in metrics object at creation, so build a FrameInfo only when the
        // frame leaves its queue.
        perfMetrics.dequeued()
    }

    fun frameTimestamp(): Long { return framets }

    fun orientationx(): Float { return orientation?.x ?: 0.0f }
    fun orientationy(): Float { return orientation?.y ?: 0.0f }
    fun orientationz(): Float { return orientation?.z ?: 0.0f }
    fun orientationw(): Float { return orientation?.w ?: 0.0f }

    fun projectionLeft(): Float { return projection?.left ?: 0.0f }
    fun projectionTop(): Float { return projection?.top ?: 0.0f }
    fun projectionRight(): Float { return projection?.right ?: 0.0f }
    fun projectionBottom(): Float { return projection?.bottom ?: 0.0f }
}
