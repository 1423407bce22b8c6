/*
 * Decodes a compressed video stream with an asynchronous MediaCodec into a SurfaceTexture and
 * returns the info (pose, projection, metrics) of the frame now shown on that texture. decode
 * pushes data into a frame queue, and queueNextInputBuffer copies it into codec input buffers that
 * onInputBufferAvailable has reported, recording each frame's info in order.
 * onOutputBufferAvailable pairs each decoded buffer with that info by presentation time and queues
 * it. updateNextFrame then releases one buffer to the surface, waits briefly for onFrameAvailable,
 * latches the texture and picks the matching info. configure must precede start, and stop releases
 * codec, texture and surface.
 */
package kr.co.dordanor.onAirVRClientPlugin

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.util.concurrent.locks.ReentrantLock

class VideoDecoder : MediaCodec.Callback(), SurfaceTexture.OnFrameAvailableListener {

	private var _decodingTextureID: Int = 0
	private var _decodingTexture: SurfaceTexture? = null
	private var _decodingSurface: Surface? = null
	private var _mediaFormat: MediaFormat? = null
	private var _decoder: MediaCodec? = null
	private var _outputFormat: MediaFormat? = null
	private val _frameQueue: VideoFrameQueue = VideoFrameQueue(2, 1048576)
	private val _inputBufferQueue: MutableList<Int> = mutableListOf<Int>()
	/**
	 * Info of frames handed to the codec, in input order; it has its own monitor because both the
	 * input path and the output callback touch it.
	 */
	private val _decodingFrameQueue: MutableList<FrameInfo> = mutableListOf<FrameInfo>()
	/**
	 * Decoded buffers waiting to be released to the surface by updateNextFrame; guarded by
	 * _renderLock.
	 */
	private val _renderingFrameQueue: MutableList<RenderingFrameInfo> = mutableListOf<RenderingFrameInfo>()
	/**
	 * Frames already released to the surface, kept until the texture timestamp shows which one is
	 * displayed; guarded by _renderLock.
	 */
	private val _releasingFrameQueue: MutableList<RenderingFrameInfo> = mutableListOf<RenderingFrameInfo>()
	/**
	 * Frames signalled by onFrameAvailable but not yet latched with updateTexImage; guarded by
	 * _renderLock.
	 */
	private var _updatingCount: Int = 0
	/**
	 * Returned again by updateNextFrame whenever no newer frame matches the texture, so the caller
	 * keeps the last known pose.
	 */
	private var _lastOutputFrameInfo: RenderingFrameInfo? = null

	private val _renderLock = ReentrantLock()
	private val _renderCondvar = _renderLock.newCondition()


	fun decodingTextureID(): Int {
		// 0 means there is no codec: it was never configured, failed to configure, or was stopped.
		if ( _decoder == null )	return 0
		else					return _decodingTextureID
	}
	fun configure(decodingTextureID: Int, mimeType: String, width: Int, height: Int, framerate: Float): Boolean {
		try {
			_decodingTextureID = decodingTextureID
			_decodingTexture = SurfaceTexture( _decodingTextureID ).apply {
						setDefaultBufferSize( width, height )
						setOnFrameAvailableListener( this@VideoDecoder )
					}
			_decodingSurface = Surface( _decodingTexture )
			_mediaFormat = MediaFormat.createVideoFormat( mimeType, width, height ).apply {
							if ( framerate > 0 ) {
								setFloat( MediaFormat.KEY_FRAME_RATE, framerate );
								setFloat( MediaFormat.KEY_OPERATING_RATE, framerate );
							}
							setLong( "durationUs", Long.MAX_VALUE )
							setInteger( "max-width", width );
							setInteger( "max-height", height );
							setInteger( "priority", 0 );
							setInteger( "push-blank-buffers-on-shutdown", 1 );
						}
			_decoder = MediaCodec.createDecoderByType( mimeType )
			_decoder?.apply {
							setCallback( this@VideoDecoder );
							// The callback is set before configure, which puts the codec in
							// asynchronous mode. Output goes to _decodingSurface, so decoded
							// frames reach the texture instead of being read back.
							configure( _mediaFormat, _decodingSurface, null, 0 );
							Log.d( "[DEBUG]", "input format: " + getInputFormat() );
							Log.d( "[DEBUG]", "output format: " + getOutputFormat() );
						}
			Log.d( "[DEBUG]", "configure framerate: ${framerate}" );
		} catch ( e: Exception ) {
			Log.d( VideoDecoder::class.java.canonicalName, "failed to configure: $e" )
			// The half-built codec is released and dropped; the texture and surface are released,
			// though their fields still point at them.
			_decoder?.release()
			_decoder = null
			_decodingTexture?.release()
			_decodingSurface?.release()
			return false
		}
		return true
	}
	fun start() {
		// Every queue and counter is reset before the codec starts, so no buffer index or frame
		// info from an earlier session is matched against new buffers.
		_frameQueue.clear()
		_inputBufferQueue.clear()
		_decodingFrameQueue.clear()
		_renderingFrameQueue.clear()
		_releasingFrameQueue.clear()
		_updatingCount = 0
		_lastOutputFrameInfo = null

		_decoder?.start()
	}
	fun stop() {
		// The codec is stopped and released, then the texture and the surface.
		_decoder?.stop()
		_decoder?.release()
		_decoder = null
		_decodingTexture?.release()
		_decodingTexture = null
		_decodingSurface?.release()
		_decodingSurface = null
	}
	fun waitNextIDR() {
		_frameQueue.waitNextIDR()
	}
	fun decode( blob: MediaBlob, offset: Int, size: Int, framets: Long, type: Int, isCodecConfig: Boolean ): Boolean {
		var retval: Boolean = false
		// This monitor also serialises access to _frameQueue, because decode and the codec's input
		// callback both push to it or pop from it.
		synchronized( _inputBufferQueue ) {
			// The limit is set before the position, so the payload is the size bytes at offset
			// whatever limit an earlier call left.
			val buf = blob.buffer().limit( offset + size ).position( offset )
			retval = _frameQueue.push( buf, framets, System.nanoTime(), type, ( if ( isCodecConfig ) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0 ) )
			// Feeds the new data at once if the codec has already offered an idle input buffer.
			queueNextInputBuffer()
		}
		return retval
	}
	fun decode( blob: MediaBlob, offset: Int, size: Int, framets: Long, type: Int, orientationx: Float, orientationy: Float, orientationz: Float, orientationw: Float, projectionLeft: Float, projectionTop: Float, projectionRight: Float, projectionBottom: Float, isCodecConfig: Boolean): Boolean {
		var retval: Boolean = false
		synchronized( _inputBufferQueue ) {
			val buf = blob.buffer().limit( offset + size ).position( offset )
			retval = _frameQueue.push( buf, framets, System.nanoTime(), type, ( if ( isCodecConfig ) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0 ), FrameOrientation( orientationx, orientationy, orientationz, orientationw ), FrameProjection( projectionLeft, projectionTop, projectionRight, projectionBottom ) )
			queueNextInputBuffer()
		}
		return retval
	}
	fun updateNextFrame(): RenderingFrameInfo? {
		_renderLock.lock()
		try {
			var idx = 0
			while ( idx < _renderingFrameQueue.size ) {
				val frameInfo = _renderingFrameQueue[idx]
				if ( frameInfo.shouldSkip ) {
					_decoder?.releaseOutputBuffer( frameInfo.bufid, false )
					_renderingFrameQueue.removeAt( idx )
					continue
				}
				idx++
			}
			// FIFO for rendering frames; drop the oldest while more than 3 are pending
			while ( _renderingFrameQueue.isNotEmpty() ) {
				val frameInfo = _renderingFrameQueue[0]
				// Example: with 5 pending, the two oldest are released unrendered, then the third
				// is rendered once only 3 remain, leaving two for later calls.
				if ( _renderingFrameQueue.size > 3 ) {
					_decoder?.releaseOutputBuffer( frameInfo.bufid, false )
					_renderingFrameQueue.removeAt(0)
				}
				else {
					// The nanosecond timestamp passed to releaseOutputBuffer travels with the
					// frame to the SurfaceTexture, which lets the texture timestamp be compared
					// against this pts below.
					frameInfo.pts = System.nanoTime()
					_decoder?.releaseOutputBuffer( frameInfo.bufid, frameInfo.pts )
					frameInfo.perfMetrics?.rendered();
					_renderingFrameQueue.removeAt(0)
					_releasingFrameQueue.add( frameInfo)
					break
				}
			}
			var nanos = 3000000L // maximum 3ms wait
			// waiting for next frame to arrive
			while ( _updatingCount <= 0 && nanos >= 0L ) {
				nanos = _renderCondvar.awaitNanos( nanos )
			}
			val count = _updatingCount
			// One updateTexImage per signalled frame latches them in turn, so the texture ends on
			// the newest.
			for ( i in (0 until count) ) {
				_decodingTexture?.updateTexImage()
			}
			_updatingCount = 0
			val decodingTexture = _decodingTexture
			if ( decodingTexture != null ) {
				while ( _releasingFrameQueue.isNotEmpty() ) {
					val frameInfo = _releasingFrameQueue[0]
					// Frames released before the one now on the texture have a smaller pts and are
					// dropped. The first with pts at or above the texture timestamp is taken as
					// shown, and it stays queued so a later call can match it again.
					if ( frameInfo.pts < decodingTexture.timestamp ) {
						_releasingFrameQueue.removeAt(0)
					} else {
						_lastOutputFrameInfo = frameInfo
						frameInfo.perfMetrics?.updated();
						break
					}
				}
			}
			return _lastOutputFrameInfo
		} finally {
			_renderLock.unlock()
		}
	}
	private fun queueNextInputBuffer() {
		// Callers must hold the _inputBufferQueue monitor; both decode and onInputBufferAvailable
		// do.
		val decoder = _decoder ?: return
		while ( _inputBufferQueue.isNotEmpty() ) {
			val bufid = _inputBufferQueue[0]
			try {
				val buf = decoder.getInputBuffer( bufid )
				val offset = buf.position();
				val frameInfo = _frameQueue.pop( buf )
				if ( frameInfo != null ) {
					synchronized( _decodingFrameQueue ) {
						_decodingFrameQueue.add( frameInfo )
					}
					// The pop writes the frame into the buffer from its current position onward,
					// so the payload length is how far the position moved.
					decoder.queueInputBuffer( bufid, offset, buf.position() - offset, frameInfo.pts, frameInfo.flags )
					_inputBufferQueue.removeAt(0)
					continue
				}
			} catch( e: Exception ) {
				Log.d( VideoDecoder::class.java.canonicalName, "failed to queue input buffer: $e" )
			}
			break;
		}
	}
	// Codec.Callback ONLY
	override fun onInputBufferAvailable( mediaCodec: MediaCodec?, bufid: Int ) {
		synchronized( _inputBufferQueue ) {
			_inputBufferQueue.add( bufid )
			queueNextInputBuffer()
		}
	}
	// Codec.Callback ONLY
	override fun onOutputBufferAvailable( mediaCodec: MediaCodec?, bufid: Int, info: MediaCodec.BufferInfo? ) {
		mediaCodec ?: return
		var frameInfo: FrameInfo? = null
		if ( info != null ) {
			synchronized( _decodingFrameQueue ) {
				while ( _decodingFrameQueue.isNotEmpty() ) {
					val nextFrameInfo = _decodingFrameQueue.removeAt(0)
					// Example: with queued pts 100, 133 and 166 and an output time of 133, the 100
					// entry is discarded and 133 is paired. Infos for frames the codec dropped are
					// consumed this way.
					if ( nextFrameInfo.pts < info.presentationTimeUs )
						continue
					frameInfo = nextFrameInfo
					break
				}
			}
		}
		_renderLock.lock()
		try {
			// With no matching info, the buffer is still queued so that it gets released, just
			// without pose or projection.
			if ( frameInfo != null )
				_renderingFrameQueue.add( RenderingFrameInfo( bufid, frameInfo.framets, frameInfo.pts, frameInfo.orientation, frameInfo.projection, frameInfo.perfMetrics ) )
			else
				_renderingFrameQueue.add( RenderingFrameInfo( bufid ) )
		} finally {
			_renderLock.unlock()
		}
	}
	// Codec.Callback ONLY
	override fun onError( mediaCodec: MediaCodec?, error: MediaCodec.CodecException? ) {
		Log.e( VideoDecoder::class.java.canonicalName, error.toString() )
	}
	// Codec.Callback ONLY
	override fun onOutputFormatChanged( mediaCodec: MediaCodec?, format: MediaFormat? ) {
		_outputFormat = format
	}
	// SurfaceTextureListener ONLY
	override fun onFrameAvailable( surfaceTexture: SurfaceTexture ) {
		_renderLock.lock()
		try {
			// Counts frames rather than using a flag, so updateNextFrame makes one updateTexImage
			// call per frame.
			_updatingCount++
			_renderCondvar.signalAll()
		} finally {
			_renderLock.unlock()
		}
	}
}
