/*
 * Holds encoded video frames in a fixed byte ring buffer plus an ordered list of per-frame
 * records: push copies a frame's bytes in at the write mark and pop copies the oldest frame out.
 * _first and _last bound the occupied span of the array, and each FrameItem records where its own
 * bytes start and end, which may wrap past the array end. push and pop both lock on the queue
 * instance. A waiting-for-IDR flag decides what push keeps: after construction, a clear or an
 * overflow, only parameter sets are stored until an IDR frame arrives.
 */
package kr.co.dordanor.onAirVRClientPlugin

import java.nio.ByteBuffer

class VideoFrameQueue(maxFrameCount: Int, capacity: Int) {
    private val _maxFrameCount = maxFrameCount
    private val _data = ByteBuffer.allocate(capacity)
    private var _first = 0
    private var _last = 0
    /**
     * Frame records in push order; index 0 is the frame pop returns next.
     */
    private var _items = mutableListOf<FrameItem>()
    private var _waitingIdr = true

    private data class FrameItem(
        val first: Int,
        val last: Int,
        val size: Int,
        val framets: Long,
        val pts: Long,
        val flags: Int,
        val orientation: FrameOrientation? = null,
        val projection: FrameProjection? = null
    ) {
        val perfMetrics = FramePerfMetrics()

        init {
            perfMetrics.enqueued()
        }
    }

    private enum class FrameType(val value: Int) {
        UNKNOWN(0),
        ParameterSet(1),
        IDR(2),
        NonIDR(3)
    }

    /**
     * Free bytes in the ring; equal _first and _last count as empty, giving the whole capacity.
     */
    private val remaining: Int
        get() = if (_first <= _last) _data.capacity() - (_last - _first) else _first - _last

    val size: Int
        get() = synchronized(this) {
            _items.size
        }

    fun push(
        data: ByteBuffer,
        framets: Long,
        pts: Long,
        type: Int,
        flags: Int,
        orientation: FrameOrientation? = null,
        projection: FrameProjection? = null
    ): Boolean {
        synchronized(this) {
            // Exceeding either the frame count or the free space discards every queued frame and
            // re-arms IDR waiting, so storing resumes only at the next IDR.
            if (_items.size >= _maxFrameCount || remaining < data.remaining()) {
                unsafeClear()
                return false
            }

            // frames other than parameter sets are dropped until the next IDR arrives
            if (type != FrameType.ParameterSet.value) {
                if (_waitingIdr) {
                    if (type != FrameType.IDR.value) {
                        return true
                    }

                    _waitingIdr = false
                }
            }

            val size = data.remaining()

            val first = _last
            _last += data.remaining()

            // Wrap case, e.g. capacity 100, first 90, 30 bytes: _last becomes 120 then 20, so 10
            // bytes go to 90..99 and 20 bytes to 0..19.
            if (_last >= _data.capacity()) {
                // first -> data capacity
                _last -= _data.capacity()
                var buf = ByteBuffer.wrap(_data.array(), _data.arrayOffset() + first, _data.capacity() - first)
                // This path reads a duplicate of data, so any buffer works and data.position is left
                // unchanged.
                val src = data.duplicate()
                src.limit(src.position() + _data.capacity() - first)
                buf.put(src)

                // 0 -> _last
                if (_last > 0) {
                    buf = ByteBuffer.wrap(_data.array(), _data.arrayOffset(), _last)
                    src.limit(data.limit())
                    buf.put(src)
                }
            } else {
                val buf = ByteBuffer.wrap(_data.array(), _data.arrayOffset() + first, _last - first)
                buf.put(data)
            }

            _items.add(FrameItem(first, _last, size, framets, pts, flags, orientation, projection))
            return true
        }
    }

    fun pop(outbuf: ByteBuffer): FrameInfo? {
        synchronized(this) {
            if (_items.isNotEmpty()) {
                val item = _items[0]
                // A frame larger than outbuf's free space stays queued and nothing is copied.
                if (outbuf.remaining() < item.size) {
                    return null
                }

                _items.removeAt(0)

                // first greater than last marks a wrapped frame: copy the array tail first, then
                // its start.
                if (item.first > item.last) {
                    outbuf.put(_data.array(), _data.arrayOffset() + item.first, _data.capacity() - item.first)
                    outbuf.put(_data.array(), _data.arrayOffset(), item.last)
                } else {
                    outbuf.put(_data.array(), _data.arrayOffset() + item.first, item.size)
                }

                // Move the read mark past the popped frame; an empty queue rewinds both marks to 0
                // so the next frame is stored from the array start.
                if (_items.isNotEmpty()) {
                    _first = item.last
                } else {
                    _first = 0
                    _last = 0
                }

                return FrameInfo(
                    item.framets,
                    item.pts,
                    item.flags,
                    item.orientation,
                    item.projection,
                    item.perfMetrics
                )
            }
        }

        return null
    }

    /**
     * Later pushes skip every frame other than parameter sets until an IDR is pushed.
     */
    fun waitNextIDR() {
        _waitingIdr = true
    }

    fun clear() {
        synchronized(this) {
            unsafeClear()
        }
    }

    /**
     * Callers must hold the queue's lock, as push and clear do.
     */
    private fun unsafeClear() {
        _items.clear()
        _first = 0
        _last = 0
        _waitingIdr = true
    }
}
