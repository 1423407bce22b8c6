/*
 * Wraps a SurfaceTexture bound to a GL texture so a decoder can write frames into surface() while
 * the render side latches them into the texture. The frame-available callback runs on the main
 * looper and only sets a flag; updateImage() checks that flag, latches the newest frame and clears
 * any pending render request.
 */
package kr.co.dordanor.onAirVRClientPlugin;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public class MediaDecoderSurface {
    /**
     * Callbacks go to the main looper, so _invalidated is written there but read by whichever
     * thread calls updateImage(), which is why it is volatile.
     */
    private Handler _handler = new Handler(Looper.getMainLooper());
    private SurfaceTexture _surfaceTexture;
    private Surface _surface;
    private volatile boolean _invalidated;
    private boolean _renderRequested;
    private long _timestamp;

    public Surface surface() {
        return _surface;
    }

    public long timestamp() {
        return _timestamp;
    }

    public MediaDecoderSurface(int textureID, int width, int height) {
        _surfaceTexture = new SurfaceTexture(textureID);
        _surfaceTexture.setDefaultBufferSize(width, height);
        _surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                _invalidated = true;
            }
        }, _handler);
        _surface = new Surface(_surfaceTexture);
        
        _invalidated = false;
        _renderRequested = false;
    }

    public void attachTexture(int textureID) {
        _surfaceTexture.attachToGLContext(textureID);
    }

    public void detachTexture() {
        _surfaceTexture.detachFromGLContext();
    }

    public boolean isInvalidated() {
        return _invalidated;
    }

    public boolean renderRequested() {
        return _renderRequested;
    }

    /**
     * The timestamp and flag stay set until updateImage() actually latches a frame, so a request
     * made before any new frame arrives remains pending.
     */
    public void requestToRender(long timestamp) {
        _timestamp = timestamp;
        _renderRequested = true;
    }

    public void updateImage() {
        if (_invalidated) {
            // Cleared before latching, so a frame arriving meanwhile is latched on the next call.
            _invalidated = false;
            // updateTexImage needs the GL context that owns the texture current on the calling
            // thread, so call this after attachTexture() in that context.
            _surfaceTexture.updateTexImage();
            
            _renderRequested = false;
        }
    }
}
