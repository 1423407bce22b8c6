/*
 * Records a nanosecond timestamp for each stage a frame passes through. Each method overwrites its
 * own field, and any field that is never stamped stays 0.
 */
package kr.co.dordanor.onAirVRClientPlugin

data class FramePerfMetrics(
    var enqueueTime: Long = 0L,
    var dequeueTime: Long = 0L,
    var decodeTime: Long = 0L,
    var renderTime: Long = 0L,
    var updateTime: Long = 0L
) {
    fun enqueued() {
        // System.nanoTime() values are useful only as differences between stamps in one process,
        // not as wall-clock times.
        enqueueTime = System.nanoTime()
    }

    fun dequeued() {
        dequeueTime = System.nanoTime()
    }

    fun decoded() {
        decodeTime = System.nanoTime()
    }

    fun rendered() {
        renderTime = System.nanoTime()
    }

    fun updated() {
        updateTime = System.nanoTime()
    }
}
