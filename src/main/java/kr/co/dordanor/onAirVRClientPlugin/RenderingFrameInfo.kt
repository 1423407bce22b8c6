/*
 * Describes a decoded frame ready to render: its buffer id, timestamps, optional orientation,
 * projection and metrics. Building it stamps the metrics' decode time. A zero frame timestamp
 * marks the frame to be skipped, and the accessors turn missing parts into 0.0f or -1.
 */
package kr.co.dordanor.onAirVRClientPlugin

data class RenderingFrameInfo(
    val bufid: Int,
    val framets: Long = 0L,
    var pts: Long = 0L,
    val orientation: FrameOrientation? = null,
    val projection: FrameProjection? = null,
    val perfMetrics: FramePerfMetrics? = null
) {
    init {
        // Stamps the decode time only when metrics were passed; with the default null the timing
        // accessors return -1.
        perfMetrics?.decoded()
    }

    // A zero frame timestamp marks a frame that should not be rendered
    val shouldSkip: Boolean get() {
        return (framets == 0L)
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
    /**
     * -1 means no metrics object is attached, unlike 0, which means that stage was never stamped.
     */
    fun enqueueTime(): Long { return perfMetrics?.enqueueTime ?: -1 }
    fun dequeueTime(): Long { return perfMetrics?.dequeueTime ?: -1 }
    fun decodeTime(): Long { return perfMetrics?.decodeTime ?: -1 }
    fun renderTime(): Long { return perfMetrics?.renderTime ?: -1 }
    fun updateTime(): Long { return perfMetrics?.updateTime ?: -1 }
}
