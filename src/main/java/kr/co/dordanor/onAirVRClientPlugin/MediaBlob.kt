/*
 * Wraps one direct ByteBuffer of fixed size, allocated once; every buffer() call returns that same
 * instance.
 */
package kr.co.dordanor.onAirVRClientPlugin

import java.nio.ByteBuffer

class MediaBlob(size: Int) {
    private val _buffer : ByteBuffer = ByteBuffer.allocateDirect(size)

    fun buffer() : ByteBuffer { return _buffer }
}
